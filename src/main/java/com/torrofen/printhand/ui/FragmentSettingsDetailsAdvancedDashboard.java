/*
 * Lists the advanced settings categories as checkable items and opens one either in the nested
 * advanced details frame or in a separate activity. populateCategories builds the items from
 * feature flags and the system-print-service argument, in onActivityCreated and on each
 * configuration change. categoryViews links each category id to its view, so a click turns the
 * tapped view back into its id. selectedCategory is saved under "selCat"; on a pane layout it is
 * reselected after recreation, and on a fresh start the first listed category is used.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import app.printer.ui.PrinterItemView;

import config.FeatureConfig;
import logging.ErrorLogger;

public class FragmentSettingsDetailsAdvancedDashboard extends Fragment {

    /**
     * These ids are the keys of categoryViews and are handed to the details fragment or activity.
     */
    public static int categoryGeneral = 0;
    public static int categoryProtocol = 1;
    public static int categoryRendering = 2;

    private View rootView;
    /**
     * Keys stay sorted, so keyAt(0) is the smallest id listed; with general disabled and protocol
     * enabled, keyAt(0) is 1.
     */
    private final SparseArrayCompat<PrinterItemView> categoryViews = new SparseArrayCompat<>();
    private int selectedCategory = 0;
    private final View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the index of the clicked view, then the category id stored at that index.
            selectCategory(categoryViews.keyAt(categoryViews.indexOfValue((PrinterItemView) v)));
        }
    };
    private boolean hasDetailsPane;

    /**
     * A failure is logged and swallowed, and that category is then left out of the list.
     */
    private void addCategory(LinearLayout holder, int category, int string) {
        try {
            PrinterItemView l = new PrinterItemView(getActivity(), 0, getString(string), "printer_dashboard");
            l.setOnClickListener(categoryClickListener);
            holder.addView(l);
            categoryViews.put(category, l);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
    public static FragmentSettingsDetailsAdvancedDashboard newInstance(boolean isSystemPrintService) {
        FragmentSettingsDetailsAdvancedDashboard instance = new FragmentSettingsDetailsAdvancedDashboard();
        Bundle args = new Bundle();
        args.putBoolean("is_system_print_service", isSystemPrintService);
        instance.setArguments(args);
        return instance;
    }

    private void populateCategories() {
        LinearLayout holder = rootView.findViewById(R.id.categories_holder);
        // Clearing both the map and the holder keeps a rebuild from listing a category twice.
        categoryViews.clear();
        holder.removeAllViews();

        FeatureConfig features = ((App) requireContext()
                .getApplicationContext()).getFeatureConfig();
        if (features.isGeneralSettingsEnabled()) {
            addCategory(holder, categoryGeneral, R.string.general);
        }
        if (features.isProtocolSettingsEnabled()) {
            addCategory(holder, categoryProtocol, R.string.protocol);
        }
        // Rendering is listed only outside the system print service; general and protocol depend
        // only on their flags.
        if (!isSystemPrintService()) {
            addCategory(holder, categoryRendering, R.string.rendering);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard, container, false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated under the same key.
        outState.putInt("selCat", selectedCategory);
    }

    public boolean isSystemPrintService() {
        return getArguments().getBoolean("is_system_print_service", true);
    }

    void selectCategory(int id) {
        // With a pane, only the matching view is checked, and the details are replaced only when
        // another category is shown.
        if (hasDetailsPane) {
            for (int i = 0; i < categoryViews.size(); i++) {
                PrinterItemView l = categoryViews.valueAt(i);
                int key = categoryViews.keyAt(i);
                l.setChecked(key == id);
            }

            FragmentSettingsDetailsAdvancedDetails details = (FragmentSettingsDetailsAdvancedDetails) getParentFragmentManager().findFragmentById(R.id.advanced_settings_details2);
            if (details == null || details.getCategory() != id) {
                details = FragmentSettingsDetailsAdvancedDetails.newInstance(id, isSystemPrintService());
                FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.advanced_settings_details2, details);
                // 4099: fade transition
                transaction.setTransition(4099);
                transaction.commit();
            }
        } else {
            // Without a pane, each selection starts a separate details activity.
            ActivitySettingsAdvancedDetails.start(getActivity(), id, isSystemPrintService());
        }

        // Recorded in both branches, so the saved state holds the last chosen id.
        selectedCategory = id;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // rootView is null when onCreateView returned no view, and then there is nothing to
        // rebuild.
        if (rootView != null) {
            populateCategories();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Tests the activity's main details frame, the same frame FragmentSettingsDashboard
        // checks.
        View detailsFrame = getActivity().findViewById(R.id.details);
        hasDetailsPane = detailsFrame != null &&
                detailsFrame.getVisibility() == View.VISIBLE;

        if (rootView != null) {
            populateCategories();
        }

        if (savedInstanceState != null) {
            selectedCategory = savedInstanceState.getInt("selCat");
        } else {
            selectedCategory = categoryViews.keyAt(0);
        }
        // Only pane layouts fill the details at start; on phones nothing opens until a tap.
        if (hasDetailsPane && rootView != null) {
            selectCategory(selectedCategory);
        }
    }

}
