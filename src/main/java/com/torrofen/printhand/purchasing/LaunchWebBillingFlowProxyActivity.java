/*
 * Links a suspended coroutine to a checkout page opened in the browser. Launcher.launch stores the
 * URL and the continuation in static fields, starts this activity and suspends the caller. The
 * first onResume takes the URL and opens it. When the browser returns through an intent, its
 * license_code query parameter is read, and the next onResume resumes the stored continuation with
 * that code, or with null. A code that arrives with no waiting continuation is passed on to
 * PurchaseActivity. Both fields are static, so a second launch overwrites the first flow's
 * continuation.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.diagnostics.BrowserLauncherKt;

import com.torrofen.printhand.PurchaseActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LaunchWebBillingFlowProxyActivity extends Activity {

    public static final class Launcher {
        public Launcher(DefaultConstructorMarker marker) {
            this();
        }

        private Launcher() {}

        /**
         * Suspends the caller until the flow completes; it resumes with the license code, or null.
         */
        public final Object launch(Activity activity, String url, Continuation billingCompletedContinuation) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(billingCompletedContinuation, "billingCompletedContinuation");
            // Both fields must be set before startActivity, because onResume reads them to decide
            // what to do.
            setPendingUrl(url);
            // Intercepting makes the later resumeWith dispatch through the caller's own coroutine
            // dispatcher.
            setBillingContinuation(IntrinsicsKt.intercepted(billingCompletedContinuation));
            activity.startActivity(new Intent(activity, LaunchWebBillingFlowProxyActivity.class));
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
    }

    private static String pendingUrl;
    private static Continuation billingContinuation;
    public static final Launcher COMPANION = new Launcher(null);
    private String licenseCode;

    public static final void setBillingContinuation(Continuation continuation) {
        billingContinuation = continuation;
    }

    public static final void setPendingUrl(String url) {
        pendingUrl = url;
    }

    private final void readLicenseCode(Intent intent) {
        Uri uri = intent.getData();
        // For example, a data URI ending in "?license_code=ABC" gives "ABC"; an intent with no
        // data, or without that parameter, gives null.
        this.licenseCode = uri != null ? uri.getQueryParameter("license_code") : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        readLicenseCode(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Handles the browser returning to this activity while it is still running, before
        // onResume runs again.
        readLicenseCode(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume opens the checkout page; the next one completes the pending flow.
        String launchUrl = pendingUrl;
        if (launchUrl != null) {
            // Cleared before the browser opens, so the resume after returning takes the completion
            // branch instead of opening the page again.
            pendingUrl = null;
            BrowserLauncherKt.openInBrowser(this, Uri.parse(launchUrl));
            return;
        }

        Continuation billingContinuation2 = billingContinuation;
        if (billingContinuation2 != null) {
            // Cleared before resuming, so the continuation is resumed only once even if the
            // activity resumes again.
            billingContinuation = null;
            PremiumManager.Companion.setBillingFlowActive(false);
            billingContinuation2.resumeWith(this.licenseCode);
            finish();
            return;
        }

        String licenseCode = this.licenseCode;
        if (licenseCode != null) {
            PremiumManager.Companion.setBillingFlowActive(false);
            // When this activity is the task root, nothing below it can receive the code, so
            // PurchaseActivity is started with it; otherwise the code is stored for the
            // PurchaseActivity already in the task.
            if (isTaskRoot()) {
                PurchaseActivity.Companion.launchWithCode(this, licenseCode);
            } else {
                PurchaseActivity.Companion.setPendingText(licenseCode);
            }
            finish();
        }

        // With no URL, no continuation and no code there is nothing to do, so the activity simply
        // closes.
        if (licenseCode == null) {
            finish();
        }
    }
}
