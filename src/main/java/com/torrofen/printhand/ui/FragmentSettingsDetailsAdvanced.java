/*
 * Advanced settings detail pane: it inflates a layout that fills its parent and hosts the advanced
 * category dashboard as a child fragment, passing on the system-print-service flag from its own
 * arguments.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;

public class FragmentSettingsDetailsAdvanced extends FragmentSettingsDetails {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment is not placed in a view, so no view is built.
        if (container == null) {
            return null;
        }

        View advancedSettings = inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
        // Replaces the inflated layout params so the pane fills its parent.
        advancedSettings.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        handleSavedInstanceState(savedInstanceState);

        return advancedSettings;
    }

    private void handleSavedInstanceState(Bundle savedInstanceState) {
        // After recreation the child fragment manager restores the dashboard itself, so adding it
        // again here would stack a second one.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // no transition
            fragmentTransaction.setTransition(0);
            fragmentTransaction.replace(R.id.advanced_settings_dashboard2, FragmentSettingsDetailsAdvancedDashboard.newInstance(isSystemPrintService()));
            fragmentTransaction.commit();
        }
    }

}
