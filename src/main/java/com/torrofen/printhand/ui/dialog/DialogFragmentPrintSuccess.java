/*
 * Shows the outcome of a print or scan job. newInstance stores the canceled flag, the page total
 * and the pages done in the arguments. newInstanceForScan also sets a scanning field that switches
 * the wording to scan texts. A canceled job gets a summary built from the page counts, and its
 * don't-ask checkbox is hidden. A finished job keeps the checkbox and saves its state under
 * "dontshowprintsuccess" when OK is pressed.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.BaseActivity;

public class DialogFragmentPrintSuccess extends DialogFragment {

    /**
     * Chooses scan wording over print wording; it is false unless newInstanceForScan sets it.
     */
    private boolean scanning;
    private BaseActivity activity;
    private SharedPreferences prefs;
    private CheckBox dontAskCheck;

    public static DialogFragmentPrintSuccess newInstance(boolean canceled, int npages, int pagesPrinted) {
        DialogFragmentPrintSuccess f = new DialogFragmentPrintSuccess();

        Bundle args = new Bundle();
        args.putBoolean("canceled", canceled);
        args.putInt("pagesCount", npages);
        args.putInt("pagesPrinted", pagesPrinted);
        f.setArguments(args);
        f.scanning = false;

        return f;
    }

    public static DialogFragmentPrintSuccess newInstanceForScan(boolean canceled, int npages, int pagesScanned, boolean scanning) {
        // Reuses newInstance to build the arguments bundle, then overrides the scanning flag that
        // newInstance set to false.
        DialogFragmentPrintSuccess f = newInstance(canceled, npages, pagesScanned);
        f.scanning = scanning;
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = (BaseActivity) getActivity();
        Bundle args = getArguments();
        boolean canceled = args.getBoolean("canceled");
        int pagesCount = args.getInt("pagesCount");
        int pagesPrinted = args.getInt("pagesPrinted");

        AlertDialog.Builder builder;
        View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_printsuccess, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        dontAskCheck = (CheckBox) rootView.findViewById(R.id.check_dontask);
        // The checkbox starts from the saved preference, which defaults to false.
        dontAskCheck.setChecked(prefs.getBoolean("dontshowprintsuccess", false));

        builder = new AlertDialog.Builder(activity)
                .setView(rootView)
                .setTitle(getString(R.string.app_name));

        TextView message = (TextView) rootView.findViewById(R.id.printsuccess_message);
        if (canceled) {
            // The checkbox is hidden on cancel, and the cancel OK button writes no preference, so
            // a canceled job never changes it.
            dontAskCheck.setVisibility(View.GONE);
            String msg = scanning ? getString(R.string.scanning_canceled) : getString(R.string.printing_canceled);
            // For example, canceling after 3 of 10 pages gives the canceled text, a space, and the
            // format string filled with 3 and 10. Zero pages done uses the nothing-printed or
            // nothing-scanned text instead.
            if (pagesPrinted != 0) {
                msg += " "
                        + String.format(getString(R.string.__of__pages_were_printed), pagesPrinted, pagesCount);
            } else {
                msg += " " + (scanning ? getString(R.string.nothing_was_scanned) : getString(R.string.nothing_was_printed));
            }

            message.setText(msg);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            // The preference is saved only through this button; closing the dialog any other way
            // leaves it unchanged.
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit()
                            .putBoolean("dontshowprintsuccess", dontAskCheck.isChecked())
                            .apply();
                    dialog.cancel();
                }
            });

            // A finished print keeps the message text from the layout; only a scan replaces it.
            if (scanning) {
                message.setText(getString(R.string.scanning_completed_successfully));
            }
        }

        Dialog dialog = builder.create();

        return dialog;
    }
}
