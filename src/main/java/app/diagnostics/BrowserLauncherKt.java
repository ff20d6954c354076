/*
 * Opens a URI in a Custom Tab, and falls back to a system chooser for a plain view intent when no
 * handler exists or the launch is refused.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import app.diagnostics.AppLog;

import kotlin.jvm.internal.Intrinsics;

public abstract class BrowserLauncherKt {
    public static final void openInBrowser(Activity activity, Uri uri) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        Intrinsics.checkNotNullParameter(uri, "uri");
        try {
            new CustomTabsIntent.Builder().build().launchUrl(activity, uri);
        } catch (Exception e) {
            // Only these two exception types trigger the fallback; every other exception is
            // rethrown without being logged.
            if (!(e instanceof ActivityNotFoundException) && !(e instanceof SecurityException)) {
                throw e;
            }
            AppLog.logException(e);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
