/*
 * Signs the user in to a cloud storage service and keeps its tokens in the "CLOUD" shared
 * preferences. Sign in posts the login and password on a background thread and stores the refresh
 * token taken from the Location header. It reports through the Handler from setHandler: what 1 on
 * success, 2 with an error string id and message on failure, 0 on cancel. SugarSyncTokens later
 * reads those preferences and, once the stored expiration has passed, trades the refresh token for
 * a new access token, saving both. setHandler must be called before the dialog can be cancelled or
 * a sign-in can finish.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.DetailsHost;

import app.diagnostics.AppLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DialogFragmentSugarSyncAuth extends DialogFragment {
	
	private DetailsHost activity;
	private EditText loginField;
	private EditText passwordField;
	private Handler handler;

	/**
	 * Together with errorMessage, written by requestRefreshToken on the worker thread and read
	 * right after into the failure message. They are not reset between attempts.
	 */
	private int errorResId = 0;
	private String errorMessage = null;
	
	/**
	 * Loads the tokens once at construction. The expiration defaults to 0, so a token that was
	 * never fetched counts as expired and the first getAccessToken call requests one.
	 */
	public static class SugarSyncTokens {
		final Context context;
		SharedPreferences prefs;
		String refreshToken;
		String accessToken;
		Long expiration;
		/**
		 * These three fields are set by requestAccessToken so the caller can inspect them after
		 * getAccessToken.
		 */
		public boolean authFailed = false;
		public int errorResId = 0;
		public String errorMessage = null;
		
		public SugarSyncTokens(DetailsHost activity) {
			context = activity.getApplicationContext();
			prefs = activity.getSharedPreferences("CLOUD", 0);
			refreshToken = prefs.getString("SugarSyncRefreshToken", null);
			accessToken = prefs.getString("SugarSyncAccessToken", null);
			expiration = prefs.getLong("SugarSyncExpiration", 0l);
		}
		
		/**
		 * Posts the refresh token and returns the Location header of a 2xx reply as the new access
		 * token. It also sets expiration from the first expiration element in the XML body. Any
		 * other status returns null.
		 */
		private String requestAccessToken(String refreshToken) {
			String location = null;
			HttpURLConnection conn = null;
			try {
				URL url = new URL(server(context) + "/authorization");
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setDoOutput(true);
				conn.setUseCaches (false);
				conn.setAllowUserInteraction(false);
				conn.setRequestMethod( "POST" );
				conn.setRequestProperty("Content-Type", "application/xml");
				
				String data = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
						"<tokenAuthRequest>" +
						"<accessKeyId>%s</accessKeyId>" +
						"<privateAccessKey>%s</privateAccessKey>" +
						"<refreshToken>%s</refreshToken>" +
						"</tokenAuthRequest>",
						"YOUR_SUGARSYNC_ACCESS_KEY_ID", "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY", refreshToken);
				
				conn.getOutputStream().write(data.getBytes("UTF-8"));
				
				int code = conn.getResponseCode();
				// The 4xx and 5xx ranges pick different error strings, each paired with the
				// server's reason phrase. Statuses outside all three ranges return null without
				// setting authFailed.
				if (code >= 200 && code <= 299) {
					location = conn.getHeaderField("Location");
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					Document doc = builder.parse(new BufferedInputStream(conn.getInputStream()));
					NodeList expirationList = doc.getElementsByTagName("expiration");
					String expirationString = expirationList.item(0).getFirstChild().getNodeValue();
					// The timestamp must carry milliseconds and a numeric zone offset. getTime
					// turns it into epoch milliseconds, the unit compared with currentTimeMillis
					// in getAccessToken.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
					expiration = df.parse(expirationString).getTime();
				} else if (code >= 400 && code <= 499) {
					authFailed = true;
					errorResId = R.string.http_error;
					errorMessage = conn.getResponseMessage();
				} else if (code >= 500 && code <= 599) {
					authFailed = true;
					errorResId = R.string.sugarsync_error;
					errorMessage = conn.getResponseMessage();
				}
				
			} catch (IOException e) {
				// a token whose response could not be read is not returned
				location = null;
				authFailed = true;
				e.printStackTrace();
				errorResId = R.string.authorization_failed_or_network_error;
				errorMessage = null;
			} catch (Exception e) {
				location = null;
				e.printStackTrace();
				AppLog.exception("", "", e);				
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return location;
		}
		
		public String getAccessToken() {
			// Requests only when the expiration has passed and a refresh token exists; otherwise
			// it returns the cached token, possibly null. A failed request stores null but leaves
			// expiration as it was, so the next call tries again.
			if (expiration < System.currentTimeMillis() && refreshToken != null) {
				accessToken = requestAccessToken(refreshToken);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("SugarSyncAccessToken", accessToken);
				editor.putLong("SugarSyncExpiration", expiration);
				editor.apply();
			}
			return accessToken;
		}
	}
	
	/**
	 * Runs on the worker thread, since Android forbids network I/O on the main thread. It returns
	 * the Location header of a 2xx reply as the refresh token, or null otherwise.
	 */
	private String requestRefreshToken(String username, String password) {
		String location = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(server(activity) + "/app-authorization");
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setUseCaches (false);
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod( "POST" );
			conn.setRequestProperty("Content-Type", "application/xml");
			
			// credentials are escaped so they cannot alter the XML body
			String data = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" +
					"<appAuthorization><username>%s</username><password>%s</password>" +
					"<application>%s</application>" +
					"<accessKeyId>%s</accessKeyId>" +
					"<privateAccessKey>%s</privateAccessKey></appAuthorization>",
					TextUtils.htmlEncode(username), TextUtils.htmlEncode(password), "YOUR_SUGARSYNC_APP_ID",
					"YOUR_SUGARSYNC_ACCESS_KEY_ID", "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY");
			
			conn.getOutputStream().write(data.getBytes("UTF-8"));
			
			int code = conn.getResponseCode();
			// Only the header is used; the response body is not read.
			if (code >= 200 && code <= 299) {
				location = conn.getHeaderField("Location");
			} else if (code >= 400 && code <= 499) {
				errorResId= R.string.http_error;
				errorMessage = conn.getResponseMessage();
			} else if (code >= 500 && code <= 599) {
				errorResId = R.string.sugarsync_error;
				errorMessage = conn.getResponseMessage();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			errorResId = R.string.authorization_failed_or_network_error;
			errorMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.exception("", "", e);				
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return location;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = (DetailsHost) getActivity();
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = activity.getLayoutInflater();
		
		View view = inflater.inflate(R.layout.dialog_fragment_auth, null);
		loginField = (EditText) view.findViewById(R.id.auth_login);
		passwordField = (EditText) view.findViewById(R.id.auth_password);

		builder.setView(view)
		.setTitle(getResources().getString(R.string.app_name))
		.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

			public void onClick(final DialogInterface dialog, int which) {
				// The progress indicator is shown on the UI thread before the network work starts.
				activity.showProgress(getResources().getString(R.string.processing));
				Thread thread = new Thread() {
					public void run() {
						try {
							String location = requestRefreshToken(loginField.getText().toString(), passwordField.getText().toString());
							if (location != null) {
								SharedPreferences prefs = activity.getSharedPreferences("CLOUD", 0);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("SugarSyncRefreshToken", location);
								editor.apply();
								handler.sendEmptyMessage(1);
							} else {
								// The message carries what 2, the error string id in arg1 and the
								// server message in obj. After a non-2xx status outside 4xx and
								// 5xx, the id is still 0 or is left over from an earlier failure.
								Message msg = handler.obtainMessage(2, errorResId, 0, errorMessage);
								handler.sendMessage(msg);
							}
							dialog.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Cancelling, unlike dismissing, triggers onCancel, which sends message 0.
				dialog.cancel();
			}
		});
		return builder.create();
	}
	
	/** The service's address: the sugarsync_server setting, else that string. */
	public static String server(Context context) {
		// A stored sugarsync_server preference overrides the built-in string resource.
		String server = app.diagnostics.AppPreferences.get(context).getString("sugarsync_server", null);
		return server != null ? server : context.getString(R.string.sugarsync_server);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Message 0 tells the handler the sign-in was abandoned; setHandler must have been called
		// before this.
		handler.sendEmptyMessage(0);
	}

}
