/*
 * Opens an email draft to the support address and leaves the rest to whatever mail app handles
 * mailto. The body starts with two blank lines, so the user writes above a "--" separator. Below
 * it come the app name and build, the device maker, model and Android release, and the purchase
 * summary. The subject repeats the app name and build.
 */
package app.diagnostics

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import app.menu.ResourceIds
import com.torrofen.printhand.App

/**
 * Opens an email draft to support with the app version and device details
 * already filled in.
 */
fun Activity.sendSupportEmail() {
    val supportEmail = getString(ResourceIds.supportEmail)
    // Assumes the application object is App; any other Application class would throw
    // ClassCastException here.
    val purchaseInfo = (application as App).purchaseManager.summary()

    val body = buildString {
        appendLine()
        appendLine()
        appendLine("--")
        appendLine("${getString(ResourceIds.appName)} 14.9.7 (6301.1), printhandFreemiumGoogleRetail")
        appendLine("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
        appendLine("${getString(ResourceIds.purchaseInfoLabel)}: $purchaseInfo")
    }

    // ACTION_SENDTO with a bare mailto: URI limits matching apps to mail handlers. The recipient
    // goes in EXTRA_EMAIL as an array, as that extra requires.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        .putExtra(Intent.EXTRA_EMAIL, arrayOf(supportEmail))
        .putExtra(
            Intent.EXTRA_SUBJECT,
            "${getString(ResourceIds.appName)} 14.9.7 (6301.1)"
        )
        .putExtra(Intent.EXTRA_TEXT, body)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // no email app on the device — at least show the address
        AppLog.warn("Support", "no email app")
        Toast.makeText(applicationContext, supportEmail, Toast.LENGTH_LONG).show()
    }
}
