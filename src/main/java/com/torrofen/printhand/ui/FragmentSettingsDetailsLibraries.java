/*
 * Builds the libraries settings page: it takes the pack keys that getPacks allows, turns each into
 * a LibraryInfo row and hands the rows to a LibrariesAdapter. The version and size of each row
 * come from the application's PackManager. getPacks decides which packs appear by asking
 * SettingsManager about each group, so the list can be empty when no group is available.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.services.SettingsManager;
import com.torrofen.printhand.ui.widget.LibrariesAdapter;
import com.torrofen.printhand.ui.widget.LibraryInfo;

import java.util.ArrayList;
import java.util.List;

import packs.PackManager;

/**
 * The libraries settings page: the rendering, fonts and driver packs that SettingsManager lets the
 * user manage, each installed or removed from its row (LibrariesAdapter over the pack manager).
 */
public class FragmentSettingsDetailsLibraries extends FragmentSettingsDetails {

    /**
     * The keys of the packs this page manages, in the order shown: the pack's id, then, for a
     * rendering pack, its version and the library file that tells it is installed.
     */
    static List<String> getPacks() {
        // Rows appear in the order they are added here, because onCreateView walks this list as it
        // is.
        List<String> packs = new ArrayList<>();
        if (SettingsManager.isRenderingLibraryManageAvailable()) {
            // Splitting a key on a single bar gives three fields here, "lib_modpdfium", an empty
            // string and "libmodpdfium.so", because of the double bar.
            packs.add("lib_modpdfium||libmodpdfium.so");
            packs.add("lib_k2render||libk2renderJNI.so");
        }
        if (SettingsManager.isFontsArchiveManageAvailable()) {
            packs.add("lib_extra_fonts");
        }
        if (SettingsManager.isHplipManageAvailable()) {
            packs.add("drv_hplip");
        }
        if (SettingsManager.isGutenprintManageAvailable()) {
            packs.add("drv_gutenprint");
        }
        if (SettingsManager.isEscrpManageAvailable()) {
            packs.add("drv_escpr");
        }
        return packs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The printers page layout is reused, so it must hold a ListView with the id
        // android.R.id.list, or the setAdapter call below fails on null.
        View result = inflater.inflate(R.layout.fragment_settings_details_printers, container, false);
        // This cast assumes that the application context is the App class.
        PackManager packs = ((App) requireContext().getApplicationContext()).getLibraryLoader();
        List<LibraryInfo> items = new ArrayList<>();
        for (String key : getPacks()) {
            // Index 0 is the pack id both for plain keys such as "drv_hplip" and for rendering
            // keys such as "lib_k2render||libk2renderJNI.so".
            String pack = key.split("\\|")[0];
            // The row keeps the full key, the pack id, its version and the entry code formatted by
            // the platform as a short byte size.
            items.add(new LibraryInfo(key, pack, packs.getVersion(pack),
                    Formatter.formatShortFileSize(requireContext(), packs.getEntryCode(pack))));
        }
        ((ListView) result.findViewById(android.R.id.list)).setAdapter(new LibrariesAdapter((BaseActivity) requireActivity(), items));
        return result;
    }

}
