/*
 * Shows a policy web page in a WebView, with a progress bar while it loads, an inline error page
 * when loading fails, and every clicked link opened outside the app.
 */
package com.torrofen.printhand.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrofen.printhand.R;

public class FragmentDetailsGooglePolices extends FragmentDetails {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_details_google_polices, container, false);

        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
        WebView webView = (WebView)view.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with a small HTML page showing the error description.
                view.loadDataWithBaseURL(null, "<html><body><b>Error:</b> " + description + "</body></html>", "text/html", "UTF-8", null);
            }

            // Returning true stops the WebView from navigating itself. The link goes to an
            // external ACTION_VIEW activity instead, and if no app can open it, it is dropped.
            // Only the first page is ever shown here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link; ignore it.
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar stays visible below 100 percent and hides once loading is complete.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.loadUrl("https://vendor.example/no-sms-n-call.php?app=viewer");

        return view;
    }

}
