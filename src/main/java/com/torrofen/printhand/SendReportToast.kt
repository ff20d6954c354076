/*
 * Sends a diagnostics report with the attachment strings parsed as URIs, then shows a long toast
 * whose text, taken through the handler, says whether sending succeeded.
 */
package com.torrofen.printhand

import android.net.Uri
import android.widget.Toast
import res.ResourceIds
import app.diagnostics.DiagnosticsReport

suspend fun sendReportToast(app: App, email: String, text: String, attachments: List<String>, handler: SettingsActivity.ReportHandler) {
    val result = DiagnosticsReport.sendReport(app, email, text, attachments.map(Uri::parse))
    Toast.makeText(
        app,
        handler.text(if (result) ResourceIds.reportSent else ResourceIds.reportFailed),
        Toast.LENGTH_LONG
    ).show()
}
