/*
 * Runs an express checkout in a WebView. onCreate loads the hosted checkout page with the
 * "checkoutToken" extra. shouldOverrideUrlLoading ends the activity on a cancel URL and calls
 * completeCheckout on a continue URL. completeCheckout asks the shop server, on a background
 * thread, to finish the transaction and starts activation with the returned id. It reports through
 * resultHandler, which finishes with RESULT_OK or shows an error dialog and then finishes with
 * RESULT_CANCELED.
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

import com.torrofen.net.http.HttpRequest;
import com.torrofen.printhand.AppManager;
import com.torrofen.printhand.R;

import java.io.IOException;

public class ActivityPayPalPayment extends BaseActivity {
	
	private View rootView;
	private WebView webView;

	/**
	 * The handler is created with the activity on the main thread, so it may hide progress and
	 * finish the activity even though completeCheckout's worker thread sends the messages.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			synchronized (this) {
				hideProgress();
				switch (msg.what) {
				case 0: //payment_successful
					setResult(RESULT_OK);
					finish();
					break;
				case 1: //something went wrong
					showErrorDialog(R.string.error_paypal_payment, new DialogInterface.OnClickListener() {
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

	public void completeCheckout(final String token){

		showProgressMessage(getResources().getString(R.string.label_processing));
		new Thread(){

			@Override
			public void run() {
				// String.replace works literally here: it removes the two characters backslash and
				// n, not newline characters.
				String link="https://www.shop.example/php/ECDoExpressCheckout.php?token="+token.replace("\\n", "");
				String result = null;
				HttpRequest http = new HttpRequest(ActivityPayPalPayment.this);
				try {
					http.open(link);
					http.execute();


					result = http.readResponse();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// close runs even after an IOException; result then stays null, which leads to
					// message 1.
					http.close();
				}
				// The id is everything after the first '=' in the response, and it must be at
				// least two characters long. For "transaction_id=AB", '=' is at 14, 16 < 17
				// passes, and "AB" is used; "transaction_id=A" fails the check.
				if (result!=null && result.contains("transaction_id=")&&result.indexOf("=")+2<result.length()){
					AppManager.ActivationThread activationThread = new AppManager.ActivationThread(result.substring(result.indexOf("=")+1), null, null);
					activationThread.start();
					// Success is reported right after the activation thread starts, without
					// waiting for it to finish.
					resultHandler.sendEmptyMessage(0);
				}
				else{
					resultHandler.sendEmptyMessage(1);
				}
			}
		}.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		rootView = getLayoutInflater().inflate(R.layout.activity_paypal_payment, null);
		webView = (WebView) rootView.findViewById(R.id.web_view);

		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		final TextView loadingText = (TextView) rootView.findViewById(R.id.text_web_loading);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar reappears when a new load is below 100% and hides again once loading
				// reaches 100%.
				if (newProgress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
					progressBar.setVisibility(ProgressBar.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
				loadingText.setText(newProgress + "%");
				if (newProgress == 100) {
					progressBar.setVisibility(ProgressBar.GONE);
					loadingText.setVisibility(View.GONE);
				}
			}
		});

		final String stringExtra = getIntent().getStringExtra("checkoutToken");
		webView.loadUrl("https://www.paypal.com/cgi-bin/webscr?cmd=_express-checkout-mobile&useraction=commit&token=" +stringExtra);
		webView.requestFocus(View.FOCUS_DOWN);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// "cancel" is tested first, so a URL that contains both words cancels.
				if (url.contains("cancel")) {
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
				else if(url.contains("continue")){
					completeCheckout(stringExtra);
					return true;
				}
				return false;
			}
		});
		customLayout = true;

		setContentView(rootView);
	}
}
