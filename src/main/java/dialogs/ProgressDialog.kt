/*
 * Builds a vertical layout of a message and a horizontal progress bar once, then wraps it in an
 * AppCompat AlertDialog the first time show() runs. The message and progress go straight to the
 * views, so they also update a dialog that is already showing. setCancelable reaches a live dialog
 * too. The single button is read only when the dialog is built.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * A modal progress dialog: a message and a progress bar that is indeterminate while the progress is
 * null and shows 0..100 otherwise. Settings made before show() are kept and applied when shown.
 */
class ProgressDialog(private val context: Context) {
    /**
     * 24 dp in pixels, used on every side except the bottom, which gets half.
     */
    private val padding = (24 * context.resources.displayMetrics.density).toInt()
    private val messageView = TextView(context)
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        max = 100
    }
    private val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding, padding, padding / 2)
        addView(messageView)
        addView(progressBar)
    }
    private var cancelable = true
    /**
     * 0 matches none of the DialogInterface button constants, so an unset position falls to the
     * neutral branch in show(). It only matters once setButton has given a text.
     */
    private var buttonWhich = 0
    private var buttonText: CharSequence? = null
    private var buttonListener: DialogInterface.OnClickListener? = null
    private var dialog: AlertDialog? = null

    fun setCancelable(cancelable: Boolean) {
        this.cancelable = cancelable
        dialog?.setCancelable(cancelable)
    }

    fun setMessage(message: CharSequence?) {
        messageView.text = message
        // Hiding an empty message lets the bar sit at the top with no blank line above it.
        messageView.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** Null shows an endless bar; a value shows that percentage. */
    fun setProgress(progress: Int?) {
        // With a max of 100, a value reads as a percentage: 45 fills 45 of the 100 steps.
        progressBar.isIndeterminate = progress == null
        if (progress != null) progressBar.progress = progress
    }

    /**
     * Only one button is kept, so a second call replaces the first. A call made after the dialog
     * is built does not change it.
     */
    fun setButton(whichButton: Int, text: CharSequence, listener: DialogInterface.OnClickListener) {
        buttonWhich = whichButton
        buttonText = text
        buttonListener = listener
    }

    fun show() {
        // The dialog is built once and reused, so content never gets a second parent.
        if (dialog == null) {
            val builder = AlertDialog.Builder(context).setView(content).setCancelable(cancelable)
            val text = buttonText
            if (text != null) {
                when (buttonWhich) {
                    DialogInterface.BUTTON_POSITIVE -> builder.setPositiveButton(text, buttonListener)
                    DialogInterface.BUTTON_NEGATIVE -> builder.setNegativeButton(text, buttonListener)
                    else -> builder.setNeutralButton(text, buttonListener)
                }
            }
            dialog = builder.create()
        }
        dialog?.show()
    }

    fun dismiss() {
        // Dismissing keeps the built dialog, so a later show() brings back the same one.
        dialog?.dismiss()
    }

    val isShowing: Boolean
        get() = dialog?.isShowing == true
}
