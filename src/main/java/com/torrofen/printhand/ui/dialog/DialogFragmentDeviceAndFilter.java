/*
 * Shows the devices of FragmentDetailsFiles.devices followed by the file filters from resources,
 * in one check list with the current device and filter ticked. A tap goes to the files fragment
 * found by the target id. A device tap opens that device at its path with filter 0, and a filter
 * tap passes nulls with the filter index. The dialog then dismisses.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentDetailsFiles;

import java.util.ArrayList;
import java.util.List;

import util.StorageDevice;

/**
 * The files screen's one choice of device and filter: the storage devices, then the file
 * filters, the current device and filter marked. A device picked opens at its root; a filter
 * picked keeps the device.
 */
public class DialogFragmentDeviceAndFilter extends DialogFragment {

    /** targetId is the id of the files screen's fragment. */
    public static DialogFragmentDeviceAndFilter newInstance(int targetId, String deviceName, int filterIndex) {
        DialogFragmentDeviceAndFilter dialog = new DialogFragmentDeviceAndFilter();
        Bundle args = new Bundle();
        args.putInt("target", targetId);
        args.putString("device", deviceName);
        args.putInt("filter", filterIndex);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This static list is read once, when the dialog is built.
        final List<StorageDevice> devices = FragmentDetailsFiles.devices;
        String[] filters = getResources().getStringArray(R.array.file_filters);
        List<String> items = new ArrayList<>();
        // The checked array spans both parts: the device indexes first, then the filter indexes.
        boolean[] checked = new boolean[devices.size() + filters.length];
        for (StorageDevice device : devices) {
            // Devices are matched by name, so every device with the stored name is ticked.
            checked[items.size()] = device.name.equals(requireArguments().getString("device"));
            items.add(device.name);
        }
        // Filter ticks are offset by the device count. For example, 2 devices and filter 1 tick
        // entry 3. The filter index must be below the number of filters.
        checked[items.size() + requireArguments().getInt("filter")] = true;
        for (String filter : filters) {
            items.add(filter);
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.choose_device)
                .setMultiChoiceItems(items.toArray(new String[0]), checked, (dialog, which, isChecked) -> {
                    FragmentDetailsFiles files = (FragmentDetailsFiles) getParentFragmentManager().findFragmentById(requireArguments().getInt("target"));
                    if (which < devices.size()) {
                        // The device opens at its own path, with filter 0 and an empty string.
                        files.openExplorer(devices.get(which), devices.get(which).getPath(), 0, "");
                    } else {
                        // For example, with 2 devices, a tap on entry 3 picks filter 1.
                        files.openExplorer(null, null, which - devices.size(), null);
                    }
                    dismiss();
                })
                .create();
    }
}
