/*
 * Shows a payment page in a WebView and turns its return redirect into an activity result. The
 * start URL carries the device id and MAC address, plus a company value when one is set. URL
 * interception decides the outcome and posts 0 for success or 1 for failure to resultHandler,
 * which on the main thread either sets RESULT_OK and finishes, or shows an error dialog that
 * finishes with RESULT_CANCELED.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.util.NetworkState;

public class ActivityAlipayPayment extends BaseActivity {

	private WebView webView;
	private View contentView;
	/**
	 * Status markers searched for in the return URL; either one counts as a completed payment.
	 */
	private static String finishStatus = "TRADE_FINISH";
	private static String successStatus = "TRADE_SUCCESS";

	private Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			synchronized (this) {
				// Any pending progress indicator is dismissed before either outcome is shown.
				dismissProgress();
				switch (msg.what) {
				case 0:
					setResult(RESULT_OK);
					finish();
					break;
				case 1:
					showErrorDialog(R.string.error_alipay_payment, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_CANCELED);
							finish();
						}
					});
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView = getLayoutInflater().inflate(R.layout.activity_paypal_payment, null);
		webView = (WebView) contentView.findViewById(R.id.web_view);
		
		final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
		final TextView loadingText = (TextView) contentView.findViewById(R.id.text_web_loading);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Shows the bar and text again when a new load starts after an earlier one reached
				// 100 and hid them.
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				loadingText.setText(newProgress + "%");
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
			}
		});
		String fullUrl = "https://shop.example/php/makePaymentAlipay.php?devId=" + PrintHand.getDeviceId() + "&mac=" + PrintHand.getMacAddress();
		// The company parameter is added only for a non-empty value.
		if (NetworkState.getCompany().length() > 0)
			fullUrl += "&company=" + NetworkState.getCompany();
		System.out.println("!!! fullUrl " + fullUrl);
		webView.loadUrl(fullUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// The return page is intercepted rather than loaded; its URL is searched for the
            	// status markers and the outcome is sent to resultHandler.
            	if(url.contains("shop.example/paymentAlipay.php")) {
            		System.out.println("!!! RETURN URL " + url);
            		// the handler sets the result and finishes the activity
            		if(url.contains(finishStatus) || url.contains(successStatus)) {
            			resultHandler.sendEmptyMessage(0);
            		} else {
            			resultHandler.sendEmptyMessage(1);
            		}
            		return true;
            	} else if (url.contains("alipay")) {
            		return false;
            	} else {
            		// Any other navigation counts as a failed payment and is not loaded.
            		System.out.println("!!! RETURN URL ALIPAY_ERROR " + url);
            		resultHandler.sendEmptyMessage(1);
            		return true;
            	}
            }
        });
		initialized = true;

		setContentView(contentView);
	}

}
