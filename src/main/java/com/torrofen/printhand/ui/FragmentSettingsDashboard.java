/*
 * Builds the settings category list as a column of checkable buttons and sends a tap either to a
 * side details pane or to a separate details screen. populateItems builds the list from feature
 * flags and from whether the activity runs as a system print service. onActivityCreated then
 * decides whether the details pane exists and, on a fresh start, opens printers. The chosen key is
 * kept in selectedType, saved across recreation and re-highlighted after a configuration change,
 * while "about" always launches its own activity and is never stored as selected.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.SettingsActivity;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import app.printer.ui.PrinterItemView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import config.FeatureConfig;
import util.LaunchGuard;

public class FragmentSettingsDashboard extends Fragment {

    /**
     * Maps each category key to its title string, and every key passed to addItem needs an entry
     * here because the title is looked up from it.
     */
    public static final Map<String, Integer> titleResIds;

    static {

        titleResIds = new HashMap<>();
        titleResIds.put("printers", R.string.manage_printers);
        titleResIds.put("menu", R.string.menu_customize);
        titleResIds.put("cloud", R.string.cloud_services);
        titleResIds.put("buttonsList", R.string.libraries);
        titleResIds.put("dialog", R.string.dialogs);
        titleResIds.put("advanced", R.string.advanced);
        titleResIds.put("about", R.string.about);

    }

    private SettingsActivity activity;
    private ViewGroup rootView;
    /**
     * The buttons from the latest populateItems, in display order; highlightItem walks it to
     * uncheck every button but the chosen one.
     */
    private ArrayList<PrinterItemView> items;
    /**
     * Set in onActivityCreated from the activity's details frame; chooses between replacing the
     * pane and starting ActivitySettingsDetails.
     */
    private boolean hasDetailsPane;
    private boolean isTablet;
    /**
     * Last category opened other than "about"; stays null until one is opened.
     */
    private String selectedType;

    /**
     * Finds the button by its tag, which is the category key, checks it and unchecks the rest; a
     * null type leaves every check as it was.
     */
    private void highlightItem(String type) {

        if (type == null) {
            return;
        }
        PrinterItemView item = rootView.findViewWithTag(type);
        item.setChecked(true);
        for (PrinterItemView i: items) {
            if (item != i) {
                i.setChecked(false);
            }
        }

    }

    private void addItem(String type, ViewGroup holder, int iconId) {

        PrinterItemView button = new PrinterItemView(activity, iconId, getString(titleResIds.get(type)), "settings");
        // The key stored as the tag lets onItemClick and highlightItem map a view back to its
        // category.
        button.setTag(type);
        // On phones each button gets weight 1, so all buttons share the holder's space equally.
        if (!isTablet) {
            button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        holder.addView(button);
        items.add(button);

    }

    private void onItemClick(View view) {

        openCategory((String) view.getTag());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_dashboard, container, false);
        // The host must be a SettingsActivity, since isSystemPrintService is read from it.
        activity = (SettingsActivity) getActivity();
        isTablet = LaunchGuard.isTablet(activity);
        populateItems();
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // May be null when nothing was opened; read back under the same key in onActivityCreated.
        outState.putString("curType", selectedType);

    }

    public void populateItems() {

        // A new list and a cleared holder on each call keep buttons from an earlier build out of
        // the list after a configuration change.
        items = new ArrayList<>();

        ViewGroup holder = rootView.findViewById(R.id.btn_holder);
        holder.removeAllViews();
        FeatureConfig features = ((App) requireContext().getApplicationContext()).getFeatureConfig();

        addItem("printers", holder, R.drawable.icon_settings_printer);
        // Menu, cloud and dialog entries are hidden for the system print service; printers,
        // advanced and about always appear, and libraries depends only on its flag.
        if (!activity.isSystemPrintService && features.isMenuCustomizationEnabled()) {
            addItem("menu", holder, R.drawable.icon_settings_menu);
        }
        if (features.isLibrariesEnabled()) {
            addItem("buttonsList", holder, R.drawable.icon_settings_libs);
        }
        // Cloud appears when any one of the five cloud flags is on.
        if (!activity.isSystemPrintService && (features.isCloudStorageEnabled() || features.isCloudDocsEnabled() || features.isCloudPhotosEnabled() ||
                features.isCloudMailEnabled() || features.isCloudPrintEnabled())){
            addItem("cloud", holder, R.drawable.icon_settings_cloud);
        }
        if (!activity.isSystemPrintService && features.isDialogsSettingsEnabled()) {
            addItem("dialog", holder, R.drawable.icon_settings_dialogs);
        }
        addItem("advanced", holder, R.drawable.icon_settings_advanced);
        addItem("about", holder, R.drawable.icon_settings_about);

        for (View item : items) {
            item.setOnClickListener(this::onItemClick);
        }

    }

    void openCategory(String type) {

        // About opens as its own activity and does not change selectedType or the highlight.
        if (type.equals("about")) {
            activity.startActivity(new Intent(activity, ActivityAbout.class));
            return;
        }
        selectedType = type;

        if (hasDetailsPane) {
            highlightItem(type);
            Fragment currentDetails = getParentFragmentManager().findFragmentById(R.id.details);
            // When the pane holds some other fragment, lastType stays "printers", so choosing
            // printers then leaves that fragment in place.
            String lastType = "printers";
            if (currentDetails instanceof FragmentSettingsDetails) {
                lastType = ((FragmentSettingsDetails) currentDetails).getType();
            }
            // The pane is replaced only when empty or showing another category, so tapping the
            // shown category keeps its current state.
            if (currentDetails == null || !lastType.equals(selectedType)) {
                Fragment details = FragmentSettingsDetails.createDetailsFragment(selectedType,
                                activity.isSystemPrintService);
                // 4099: fade transition
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.details, details)
                        .setTransition(4099)
                        .commit();
            }
        } else {

            // Without a pane, every tap starts a new details activity, repeat taps included.
            ActivitySettingsDetails.start(activity, type, activity.isSystemPrintService);

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        // The rebuilt buttons are new views, so the highlight is applied again on tablets.
        populateItems();
        if (isTablet) {
            highlightItem(selectedType);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // The details frame belongs to the activity's layout, so the check happens here rather
        // than in onCreateView.
        View detailsFrame = activity.findViewById(R.id.details);
        hasDetailsPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (hasDetailsPane) {
            // A fresh start fills the pane with printers. After recreation only the highlight is
            // restored, from the key written in onSaveInstanceState.
            if (savedInstanceState == null) {
                openCategory("printers");
            } else {
                selectedType = savedInstanceState.getString("curType");
                highlightItem(selectedType);
            }
        }

    }

}
