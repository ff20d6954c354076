/*
 * Base for the settings detail panes: a factory maps a category key to a concrete subclass and
 * stores the key and the system-print-service flag as arguments, which the two getters read back.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class FragmentSettingsDetails extends Fragment {

    public static Fragment createDetailsFragment(String type, boolean isSystemPrintService) {

        Fragment result = null;

        // The keys match the tags used by FragmentSettingsDashboard.
        if ("printers".equals(type)) {
            result = new FragmentSettingsDetailsPrinters();
        } else if ("menu".equals(type)) {
            result = new FragmentSettingsDetailsMenu();
        } else if ("buttonsList".equals(type)) {
            result = new FragmentSettingsDetailsLibraries();
        } else if ("cloud".equals(type)) {
            result = new FragmentSettingsDetailsCloud();
        } else if ("dialog".equals(type)) {
            result = new FragmentSettingsDetailsDialogs();
        } else if ("advanced".equals(type)) {
            result = new FragmentSettingsDetailsAdvanced();
        }

        // Passing both values as arguments lets them survive fragment recreation.
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_system_print_service", isSystemPrintService);
        result.setArguments(args);

        return result;

    }

    public String getType() {

        return getArguments().getString("type");

    }

    public boolean isSystemPrintService() {

        // Without the flag the fragment is treated as running under the system print service.
        return getArguments().getBoolean("is_system_print_service", true);

    }

}
