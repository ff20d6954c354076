/*
 * Shows a web payment form in a WebView and turns its result page into an activity result.
 * onCreate builds a WebPaymentRequest, posts its data to the request URL and starts
 * WebPaymentTracker. When the page navigates to a result URL, handlePaymentUrl sets the result
 * code from the status, reports the order id and status to the tracker, and finishes.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.R;
import com.torrofen.printhand.billing.web.WebPaymentRequest;
import com.torrofen.printhand.billing.web.WebPaymentTracker;

public class ActivityWebPayment extends BaseActivity {

    @SuppressLint("DefaultLocale")
    private void updateProgress(int newProgress, ProgressBar progressBar, TextView loadingText) {
        if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(newProgress);
        loadingText.setText(String.format("%d%%", newProgress));
        if (newProgress == 100) {
            progressBar.setVisibility(ProgressBar.GONE);
            loadingText.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(ProgressBar progressBar, TextView loadingText, WebView webView) {
        webView.requestFocus(View.FOCUS_DOWN);
        // Below API 17, the WebView draws with a software layer instead of hardware acceleration.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Wide viewport and overview mode lay the page out at its full width and zoom out so it
        // fits the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                updateProgress(newProgress, progressBar, loadingText);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handlePaymentUrl(url);
            }
        });
    }

    /**
     * Returning true stops the WebView from loading a result URL, and the activity then finishes.
     * Any other URL returns false and loads normally.
     */
    private boolean handlePaymentUrl(String url) {
        if (WebPaymentRequest.isResultUrl(url)) {
            if (WebPaymentRequest.getStatus(url).equalsIgnoreCase("SUCCESS")) {
                // 2766 is the code the caller receives for a "SUCCESS" status, compared ignoring
                // case; any other status gives RESULT_CANCELED.
                setResult(2766);
            } else {
                setResult(RESULT_CANCELED);
            }
            WebPaymentTracker.complete(
                    WebPaymentRequest.getOrderId(url),
                    WebPaymentRequest.getStatus(url)
            );
            finish();
            return true;
        }
        return false;
    }

    private WebPaymentRequest buildPaymentRequest() {
        return new WebPaymentRequest.Builder().build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        customLayout = true;
        setContentView(R.layout.activity_paypal_payment);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        final TextView loadingText = (TextView) findViewById(R.id.text_web_loading);
        final WebView webView = (WebView) findViewById(R.id.web_view);

        setupWebView(progressBar, loadingText, webView);

        // If building or posting fails, the exception is only printed and nothing is loaded, but
        // the tracker below still starts.
        try {
            final WebPaymentRequest paymentRequest = buildPaymentRequest();
            // The post data string is turned into bytes with the platform default charset.
            webView.postUrl(paymentRequest.getUrl(), paymentRequest.getPostData().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        WebPaymentTracker.start();
    }
}
