/*
 * Offers an upgrade when a print test or scan needs one, with a neutral button that prints a test
 * page or runs a scan preview instead. onCreateDialog reads "isScan" from the arguments, which
 * must be set, and picks the message and the neutral label from it. The hosting activity must be a
 * PrintTestActivity, whose runTest or finishTest the neutral button calls. The positive button
 * checks the purchase manager's isPremium to choose between the payment dialog and the try-again
 * flow. Each button cancels the dialog before doing anything else.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.ui.PrintTestActivity;

public class DialogFragmentPrintTest extends DialogFragment {

    public static String TAG = "DialogFragmentPrintTest";

    /**
     * Refreshed from the arguments on every onCreateDialog, so it follows the bundle rather than
     * any earlier value.
     */
    boolean isScan;

    private View contentView;
    private boolean retryAvailable;
    private String neutralLabel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Hosting this dialog in any other activity fails the cast with a ClassCastException. The
        // variable is final so the neutral button's listener can use it.
        final PrintTestActivity activity = (PrintTestActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        contentView = inflater.inflate(R.layout.dialog_fragment_print_test, null);

        isScan = getArguments().getBoolean("isScan", false);

        TextView message = (TextView) contentView.findViewById(R.id.label_message);
        if (isScan) {
            message.setText(activity.getResources().getString(R.string.need_upgrade_for_scan_text));
        } else {
            message.setText(activity.getResources().getString(R.string.need_upgrade_or_print_test_page_text));
        }
        neutralLabel = activity.getResources().getString(isScan ? R.string.scan_preview : R.string.print_test_page_now);
        retryAvailable = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.upgrade_required))
                .setView(contentView)
                .setPositiveButton(getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();

                        // The activity is looked up again at click time with requireActivity,
                        // which throws if the fragment has been detached by then.
                        if (((App) requireActivity().getApplication()).getPurchaseManager().isPremium()) {
                            // Shown through the parent fragment manager under the tag "payment".
                            new DialogFragmentPayment().show(getParentFragmentManager(), "payment");
                        } else {
                            DialogFragmentTryAgain.showTryAgain((BaseActivity) requireActivity());
                        }
                    }
                })
                .setNeutralButton(neutralLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        dialogInterface.cancel();
                        if (retryAvailable) {
                            activity.runTest(false);
                        } else {
                            activity.finishTest();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

}
