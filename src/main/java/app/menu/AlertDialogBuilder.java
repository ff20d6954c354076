/*
 * Builds AppCompat alert dialogs that an outside tap cannot cancel and that get a default positive
 * button whenever no button setter was called. Each of the six button setters records that a
 * button was chosen, and create() checks that record before building.
 */
package app.menu;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public final class AlertDialogBuilder extends AlertDialog.Builder {
    // set once any button is configured explicitly
    private boolean customButtons;
    public AlertDialogBuilder(Context context) {
        super(context);
    }
    /**
     * All six overrides call the base setter first and then set the flag. The base setter returns
     * this same builder, so chained calls keep reaching these overrides.
     */
    @Override
    public AlertDialog.Builder setPositiveButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setPositiveButton(textId,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialog.Builder setNegativeButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setNegativeButton(textId,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialog.Builder setNeutralButton(final int textId,final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setNeutralButton(textId,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialog.Builder setPositiveButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setPositiveButton(text,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialog.Builder setNegativeButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setNegativeButton(text,listener);
        customButtons = true;
        return builder;
    }
    @Override
    public AlertDialog.Builder setNeutralButton(final CharSequence text, final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = super.setNeutralButton(text,listener);
        customButtons = true;
        return builder;
    }

    /**
     * Other builder methods, such as setItems or setView, leave the flag false, so those dialogs
     * still get the default button.
     */
    @Override
    public AlertDialog create() {
        if (! customButtons) {
            // Calling super directly keeps the flag false. The null listener keeps the stock
            // behavior of dismissing the dialog on click.
            super.setPositiveButton(ResourceIds.defaultButtonLabel,null);
        }
        AlertDialog dialog = super.create();
        // The back key can still cancel the dialog; only touches outside the window stop
        // cancelling it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
