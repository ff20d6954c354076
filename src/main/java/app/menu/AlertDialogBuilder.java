package app.menu;

import android.content.Context;
import android.content.DialogInterface;

import app.dialog.AlertDialogBase;

/**
 * Adds a default positive button when no button was configured, and stops outside taps from
 * cancelling the built dialog.
 */
public final class AlertDialogBuilder extends AlertDialogBase {
    // set once any button is configured explicitly
    private boolean customButtons;
    public AlertDialogBuilder(Context context) {
        super(context);
    }
    @Override
    public AlertDialogBase setPositiveButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialogBase builder = super.setPositiveButton(textId,listener);
        // Flag is set only after the super call returns, so an exception there leaves the default
        // button in force.
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialogBase setNegativeButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialogBase builder = super.setNegativeButton(textId,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialogBase setNeutralButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialogBase builder = super.setNeutralButton(textId,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialogBase setPositiveButtonText(final CharSequence text, final DialogInterface.OnClickListener listener) {
        AlertDialogBase builder = super.setPositiveButtonText(text,listener);
        customButtons = true;
        return builder;
    }

    @Override
    public androidx.appcompat.app.b_2 create() {
        // Runs before super.create() so the default button is already on the builder when the
        // dialog is built.
        if (! customButtons) {
            super.setPositiveButton(ResourceIds.defaultButtonLabel,null);
        }
        androidx.appcompat.app.b_2 dialog = super.create();
        // Only touches outside are affected; back presses still follow the dialog's cancelable
        // setting.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
