/*
 * Adds a padded "Don't show again" check box as a dialog builder's custom view and passes its
 * checked state to a listener.
 */
package dialogs;

import android.app.AlertDialog;
import android.widget.CheckBox;

import com.torrofen.printhand.R;

/** Additions to the app's dialogs. */
public final class DialogHelper {

    /** Hears the "Don't show again" check box of a dialog: true while it is ticked. */
    public interface OnDoNotShowAgainListener {
        void onChanged(boolean doNotShowAgain);
    }

    private DialogHelper() {
    }

    /** Puts a "Don't show again" check box in the dialog; each tick or untick goes to the listener. */
    public static void addDoNotShowAgain(AlertDialog.Builder builder, OnDoNotShowAgainListener listener) {
        CheckBox checkBox = new CheckBox(builder.getContext());
        checkBox.setText(R.string.dont_show_again);
        // 16 dp converted to pixels with the screen density, so 48 px at a density of 3.0. The
        // bottom gets no padding.
        int padding = (int) (16 * builder.getContext().getResources().getDisplayMetrics().density);
        checkBox.setPadding(padding, padding, padding, 0);
        checkBox.setOnCheckedChangeListener((view, checked) -> listener.onChanged(checked));
        // setView replaces any custom view set earlier on the builder, so the check box cannot be
        // added alongside another view.
        builder.setView(checkBox);
    }
}
