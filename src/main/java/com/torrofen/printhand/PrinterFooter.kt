/*
 * Shows the current printer in a footer view and lets the user pick another one through a dialog.
 * The constructor wires the tap handler and the inset padding, then calls refresh, which reads the
 * current printer from the app's document engine. showChooser lists the engine's printers; a pick
 * either goes straight to selectPrinter or first through connectPrinter, whose result returns to
 * the UI thread before the printer is selected. selectPrinter stores the choice in the engine and
 * notifies the activity if it implements PrinterChangeListener.
 */
package com.torrofen.printhand

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.core.Printer
import app.diagnostics.PrintOptionLabels
import app.diagnostics.PrinterStyler
import app.menu.AlertDialogBuilder
import menu.ResourceIds
import menu.drawableIds
import menu.viewIds
import app.printer.ui.PrinterListAdapter
import app.printing.PrintStatus
import com.torrofen.printhand.ui.ActivityPrinter
import com.torrofen.printhand.ui.PrintPreviewActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.UUID

/**
 * Footer showing the current printer; tapping it opens the printer chooser.
 *
 * Its padding is extended by the system-bar and display-cutout insets.
 */
class PrinterFooter(
    private val activity: BaseActivity,
    private val footer: ViewGroup
) {

    /**
     * Implemented by an activity to hear about selections; selectPrinter checks for it with a safe
     * cast, so other activities simply get no callback.
     */
    interface PrinterChangeListener {
        fun onPrinterChanged()
    }

    /**
     * Footer taps pass fromPreview = false, so a tap on the footer never takes the connect-first
     * path.
     */
    init {
        footer.setOnClickListener {
            showChooser(activity, false)
        }

        // Keep the original padding and add the system-bar and cutout insets to it.
        val baseLeft = footer.paddingLeft
        val baseRight = footer.paddingRight
        val baseBottom = footer.paddingBottom
        // The base padding is read once, outside the listener, so repeated inset dispatches
        // replace the added amount rather than stacking it.
        ViewCompat.setOnApplyWindowInsetsListener(footer) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // The larger inset per side wins instead of the sum, e.g. bars.left 0 and cutout.left
            // 80 add 80; top padding is left as is.
            val left = maxOf(bars.left, cutout.left)
            val right = maxOf(bars.right, cutout.right)
            v.setPadding(
                baseLeft + left,
                v.paddingTop,
                baseRight + right,
                baseBottom + bars.bottom
            )
            // Returning the insets unchanged leaves them available to the footer's children.
            insets
        }

        refresh()
    }

    fun refresh() {
        // Skips view work once the activity is going away.
        if (activity.isFinishing || activity.isDestroyed) return
        val title = footer.findViewById<TextView>(viewIds.viewTitle)
        val subtitle = footer.findViewById<TextView>(viewIds.viewSubtitle)
        val icon = footer.findViewById<ImageView>(viewIds.viewIcon)
        val printer = (activity.application as App).documentEngine.currentPrinter

        if (printer != null) {
            title.isAllCaps = false
            val desc = PrintOptionLabels.describeJob(printer, activity)
            title.text = desc.first
            subtitle.text = desc.second
            // A job description with an empty second part hides the subtitle instead of leaving a
            // blank line.
            subtitle.visibility =
                if (desc.second.isNotEmpty()) android.view.View.VISIBLE else android.view.View.GONE
            icon.setImageDrawable(PrintOptionLabels.iconFor(printer, activity))
        } else {
            title.isAllCaps = true
            title.setText(ResourceIds.noPrinterTitle)
            subtitle.visibility = android.view.View.GONE
            icon.setImageResource(drawableIds.noPrinterIcon)
        }
        // Runs in both branches, so the styler also receives a null printer.
        PrinterStyler.style(title, printer)
    }

    companion object {
        @JvmStatic
        fun showChooser(activity: BaseActivity, fromPreview: Boolean) {
            // Copying the list keeps the dialog's indexes tied to this snapshot even if the
            // engine's list changes while it is open.
            val printers = ArrayList((activity.application as App).documentEngine.getPrinters())
            // With no printers there is nothing to choose, so the printer list opens directly.
            if (printers.isEmpty()) {
                openPrinterList(activity)
                return
            }
            val dialog = AlertDialogBuilder(activity)
                .setTitle(ResourceIds.choosePrinterTitle)
                .setAdapter(PrinterListAdapter(activity, printers)) { _, index ->
                    // A printer that is not ready is connected first when requested;
                    // otherwise it is selected right away.
                    val picked = printers[index]
                    // Inside PrintPreviewActivity a not-ready printer is selected without
                    // connecting.
                    if (fromPreview && !picked.isReady && activity !is PrintPreviewActivity) {
                        connectPrinter(activity, picked)
                    } else {
                        selectPrinter(activity, picked)
                    }
                }
                .setNeutralButton(ResourceIds.closeLabel, null)
                .setPositiveButton(ResourceIds.printersLabel, null)
                .show()
            // The positive button opens the printer list.
            BaseActivity.bindDialogButton(
                activity,
                dialog,
                DialogInterface.BUTTON_POSITIVE
            ) { openPrinterList(activity) }
        }

        private fun openPrinterList(activity: BaseActivity) {
            ActivityPrinter.launch(activity)
        }

        fun connectPrinter(activity: BaseActivity, printer: Printer) {
            // The random id pairs this progress dialog with the dismissProgress call in
            // finishPrint.
            val requestId = UUID.randomUUID().toString()
            activity.showProgressDialog(requestId, activity.getString(ResourceIds.connectingMessage))
            (activity.application as App).documentEngine.connectPrinter(printer) { status ->
                postResult(activity, requestId, printer, status)
            }
        }

        private fun postResult(
            activity: BaseActivity,
            requestId: String,
            printer: Printer,
            status: PrintStatus
        ) {
            // Checked here and again in finishPrint because the activity may finish between
            // posting and running on the UI thread.
            if (activity.isFinishing || activity.isDestroyed) return
            activity.runOnUiThread { finishPrint(activity, requestId, status, printer) }
        }

        private fun finishPrint(
            activity: BaseActivity,
            requestId: String,
            status: PrintStatus,
            printer: Printer
        ) {
            if (activity.isFinishing || activity.isDestroyed) return
            activity.dismissProgress(requestId)
            if (status.succeeded) {
                selectPrinter(activity, printer)
            } else {
                // On failure the printer is not selected and the previous choice stays current.
                activity.showErrorByCode(1, status)
            }
        }

        /**
         * The footer is not refreshed here; updating the display is left to the listener.
         */
        private fun selectPrinter(activity: BaseActivity, printer: Printer) {
            (activity.application as App).documentEngine.setCurrentPrinter(printer)
            (activity as? PrinterChangeListener)?.onPrinterChanged()
        }
    }
}
