/*
 * Fills an AlertDialog builder with a message and two buttons, so that callers only add extras and
 * call show.
 */
package dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** A question with a confirm button that runs the listener and a cancel button that closes. */
public class ConfirmDialogBuilder extends AlertDialog.Builder {
    public ConfirmDialogBuilder(Context context, String message, int confirmResId,
                                DialogInterface.OnClickListener listener, int cancelResId) {
        super(context);
        setMessage(message);
        setPositiveButton(confirmResId, listener);
        // The null listener still shows the cancel button; tapping it just dismisses the dialog.
        setNegativeButton(cancelResId, null);
    }
}
