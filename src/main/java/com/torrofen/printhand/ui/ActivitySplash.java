/*
 * Shows a splash screen while the application's initializer runs, then finishes with a result for
 * the caller. onCreate records the start time and passes onInitResult to the initializer. When a
 * non-null result arrives, the screen stays up for at least 500 milliseconds, and then
 * finishWithResult runs through the handler. The view is rebuilt on configuration changes, so
 * setupView must recreate it completely.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrofen.printhand.App;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import util.MenuConstants;

import init.InitResult;

public class ActivitySplash extends FragmentActivity {

    /**
     * The handler is created along with the activity, so it posts to the main thread's looper.
     */
    private final Handler handler = new Handler();
    private long startTime;

    private void setupView() {
        setContentView(LayoutIds.activitySplash);

        TextView version = findViewById(IdRes.versionText);
        boolean showVersion = ((App) getApplication()).getAppSettings().isShowVersion();
        if (showVersion) {
            version.setText(getString(StringIds.versionFormat, getString(StringIds.versionName)));
            // The formatted text goes to applySpan with the [b] marker and a bold style span, and
            // is set as spannable so the span is shown.
            version.setText(MenuConstants.applySpan(version.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
        } else {
            version.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        setupView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
        startTime = System.currentTimeMillis();
        ((App) getApplication()).getInitializer().init(this::onInitResult);
    }

    private void finishWithResult(InitResult data) {
        Intent result = new Intent();
        if (data.hasError) {
            result.putExtra("errorType", data.errorType).putExtra("errorMessage", data.errorMessage);
        }

        // The result code is always RESULT_OK, and errors travel only in the errorType and
        // errorMessage extras.
        setResult(RESULT_OK, result);
        finish();
    }

    private void onInitResult(Integer requestCode, InitResult data) {
        if (data != null) {
            // Keep the splash screen visible for at least splashDuration milliseconds
            final long splashDuration = 500;
            final long elapsedTime = System.currentTimeMillis() - startTime;
            if (elapsedTime < splashDuration) {
                try {
                    // A result after 200 ms sleeps for the remaining 300 ms, while a result after
                    // 600 ms does not wait.
                    Thread.sleep(splashDuration - elapsedTime);
                } catch (InterruptedException ignored) {
                }
            }

            handler.post(() -> this.finishWithResult(data));
        }
    }
}
