/*
 * Builds a multi-choice dialog for the contacts fragment's display options from its arguments. An
 * order marked -1 cuts the offered items short, and on OK the ticked states are sent to the target
 * fragment's applyDisplayOptions.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentDetailsContacts;

/**
 * The older contacts screen's display options: only contacts with a phone number, sorted by last
 * name, names last name first. An order the contacts provider lacks (-1) is not offered.
 */
public class DialogFragmentDisplayOptions extends DialogFragment {

    /** targetId is the id of the contacts screen's fragment. */
    public static DialogFragmentDisplayOptions newInstance(int targetId, boolean withPhones, int sortOrder, int displayOrder) {
        DialogFragmentDisplayOptions dialog = new DialogFragmentDisplayOptions();
        Bundle args = new Bundle();
        args.putInt("target", targetId);
        args.putBoolean("with_phones", withPhones);
        args.putInt("sort_order", sortOrder);
        args.putInt("display_order", displayOrder);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final int sortOrder = args.getInt("sort_order");
        final int displayOrder = args.getInt("display_order");
        String[] options = getResources().getStringArray(R.array.contacts_display_options);
        // Each order is ticked when its stored value is 1, in the same slots as the resource
        // items.
        final boolean[] checked = {args.getBoolean("with_phones"), sortOrder == 1, displayOrder == 1};
        // A sort order of -1 offers only the first item, and a display order of -1 offers two. A
        // display-only -1 still offers the sort item.
        int count = sortOrder == -1 ? 1 : displayOrder == -1 ? 2 : 3;
        String[] offered = new String[count];
        System.arraycopy(options, 0, offered, 0, count);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.display_options)
                .setMultiChoiceItems(offered, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    FragmentDetailsContacts contacts = (FragmentDetailsContacts) getParentFragmentManager().findFragmentById(args.getInt("target"));
                    // An order that arrived as -1 is sent back as -1, whatever its slot in the
                    // array holds.
                    contacts.applyDisplayOptions(checked[0], sortOrder == -1 ? -1 : checked[1] ? 1 : 0, displayOrder == -1 ? -1 : checked[2] ? 1 : 0);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
