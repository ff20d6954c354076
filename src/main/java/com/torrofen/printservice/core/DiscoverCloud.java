/*
 * Lists a user's cloud print printers. run authorizes either through an Android Google account,
 * asking AccountManager for a cloudprint token, or through a refresh token the callback exchanges
 * for an access token. authorize_done then sends one search request, turns each printer of the
 * JSON reply into a Printer with a cloud transport, saves the token and reports through
 * printerFound and finish. On a 401, 403 or expired token it renews the token once, guarded by
 * ftoken, and runs the search again. When AccountManager needs the user's consent, authorize hands
 * an Intent to showAuthorization and stops without finishing.
 */
package com.torrofen.printservice.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.torrofen.printservice.IDiscoverCloudCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.CloudCallback;
import com.torrofen.printservice.util.User;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.transports.TransportTypeCloud;

import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class DiscoverCloud extends Discover {

	/**
	 * Given to every cloud transport as its address; the search request itself uses a separate
	 * address.
	 */
	private final static String connectionString = "https://www.google.com/cloudprint/submit";
	
	private Vector<IPrinter> printers;
	IDiscoverCloudCallback discoverCloudCallback;
	
	/**
	 * Slot 0 holds the account name, or null on the refresh-token path, and slot 1 the token sent
	 * in the Authorization header.
	 */
	private String[] credentials;
	private String accountName;
	private String refreshToken;
	/**
	 * 0 while no consent screen is pending and 1 after one was shown; a second consent Intent
	 * while it is 1 is not shown again, and the search goes on without a token.
	 */
	private int requesting_credentials;
	
	private String userAgent;
	private SharedPreferences prefs;
	
	// flag for token refresh attempt
	private boolean ftoken;

	public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, String userAgent, String accountName, String refreshToken, IDiscoverCloudCallback discoverCloudCallback) {
		super(context, timeout, "cloud", null);
		this.prefs = prefs;
		this.userAgent = userAgent;
		this.discoverCloudCallback = discoverCloudCallback;
		printers = new Vector<IPrinter>();
		this.ftoken = false;
		this.accountName = accountName;
		this.refreshToken = refreshToken;
	}

	/** The search as PrintersManager starts it, with the print service's user agent. */
	public DiscoverCloud(Context context, int timeout, SharedPreferences prefs, List<DriverPack> driverConfig, String accountName, String refreshToken, CloudCallback callback) {
		// driverConfig is not used.
		this(context, timeout, prefs, "PH4Android", accountName, refreshToken, callback);
	}

	@Override
	public void run() {
		if (PrintersManager.checkEthernetInterfaces()) {
			// The account takes precedence over the refresh token; with neither set, run ends
			// without calling finish.
			if (accountName != null) {
				authorize(accountName);
			} else if (refreshToken != null) {
				credentials = new String[] { null /* accountName */, null };
				// A null reply from the exchange ends the search with an authorization failure.
				credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);
				if (credentials[1] != null) {
					authorize_done();
				} else {
					Result result = Result.DISCOVER_ERROR;
					result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
					discoverCloudCallback.finish(result);
				}
			}
		} else {
			Result result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_ETHERNET);
			discoverCloudCallback.finish(result);
		}
	}
		
	private void authorize(String accountName) {
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
		}
		credentials = new String[] { accountName, null };
		AccountManager am =(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
		try {
			Account account = null;
			Account[] accounts = am.getAccountsByType("com.google");
			// If several accounts share the name, the last one wins; with no match the token stays
			// null and authorize_done reports an authorization failure.
			for (int i = 0; i < accounts.length; i++) {
				if (accounts[i].name.equals(accountName)) {
					account = accounts[i];
				}
			}
			if (account != null) {
				// getResult blocks this thread until AccountManager answers; with
				// notifyAuthFailure false, a needed consent comes back as an Intent in the bundle
				// rather than as a notification.
				AccountManagerFuture<Bundle> future = am.getAuthToken(account, "cloudprint", false, null, null);
				Bundle bundle = future.getResult();
				Intent intent = (Intent)bundle.getParcelable(AccountManager.KEY_INTENT);
				if (intent != null) {					
					if (requesting_credentials == 0) {
						requesting_credentials = 1;
						// The search pauses here; finish is not called on this path.
						discoverCloudCallback.showAuthorization(intent);
						return;
					}
				} else {
					credentials[1] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					if (requesting_credentials == 1) {
						requesting_credentials = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		// Reached after a token, a failed lookup or an exception; each case continues to
		// authorize_done, which reports a null token as an authorization failure.
		requesting_credentials = 0;
		authorize_done();
	}
	
	private void authorize_done() {
		String last_error = null;
		Result result = Result.OK;
		
		if (credentials[1] != null) {
			HttpTransportBase httpTransport = null;
			try {
				String adress = "https://www.google.com/cloudprint/search?output=json&use_cdd=false";
				String authorization;
				// An account token is sent as a GoogleLogin auth header, and an exchanged access
				// token as a Bearer header.
				if (accountName != null) {
					authorization = "GoogleLogin auth=" + credentials[1]; // AUTH if account provided
				} else {
					authorization = "Bearer " + credentials[1]; // OAuth if refresh token provided
				}

				httpTransport = HttpTransportBase.getTransport(context);
				httpTransport.setTimeout(15000);
				httpTransport.setUserAgent(userAgent);
				httpTransport.addRequestProperty("Authorization", authorization);
				httpTransport.addRequestProperty("X-CloudPrint-Proxy", "PrintService");
				
				httpTransport.get(adress);
				
				httpTransport.getResponse();
				int responseCode = httpTransport.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					// Each entry of the reply's printers list becomes one Printer via loadPrinter;
					// the token is saved under cloud_token only after a 200.
					GPrinterList gpl = (GPrinterList) Json.read(new BufferedInputStream(httpTransport.getInputStream()), GPrinterList.class);
					for (int i = 0; i < gpl.printers.size(); i++) {
						GPrinter gprn = gpl.printers.get(i);
						printers.add(loadPrinter(gprn));
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("cloud_token", credentials[1]);
					editor.commit();
				} else if ((responseCode == HttpURLConnection.HTTP_FORBIDDEN
						|| responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
						|| "Token expired".equalsIgnoreCase(httpTransport.getResponseMessage())) && !ftoken) {	// do not allow to repeat refresh if token renewed
					// Set before any retry, so a second rejection in the nested authorize_done
					// falls through to the error branch instead of renewing again; it is never
					// cleared for this instance.
					ftoken = true;
					if (accountName != null) {
						AccountManager am =(AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
						if (am != null) {
							try {
								// The rejected token is dropped from the AccountManager cache so
								// authorize fetches a fresh one; the nested call reports to the
								// callback itself, hence the return.
								am.invalidateAuthToken("com.google", credentials[1]);
								authorize(credentials[0]);
								return; // printers discover will be continued on 'authorize_done'
							} catch (Exception e) {
								e.printStackTrace();
								PrintersManager.reportThrowable(e);
							}
						} else {
							// Without AccountManager, the saved per-account token key is removed
							// before authorizing again.
							SharedPreferences.Editor editor = prefs.edit();
							editor.remove("cloud_token_" + credentials[0]);
							editor.commit();
							authorize(credentials[0]);
							return; // printers discover will be continued on 'authorize_done'
						}
					} else {
						// If this renewal gives no token, the search ends with the authorization
						// failure.
						credentials[1] = discoverCloudCallback.getAccessToken(refreshToken);
						// A new token repeats the search through a nested authorize_done, which
						// does its own reporting.
						if (credentials[1] != null) {
							authorize_done();
							return;
						}
						result = Result.DISCOVER_ERROR;
						result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
					}
				} else {
					// Any other status becomes the error text, in the form "Error: 500 " followed
					// by the server's message.
					last_error = "Error: " + httpTransport.getResponseCode() + " " + httpTransport.getResponseMessage();
				}
			} catch (Exception e) {
				e.printStackTrace();
				last_error = e.getMessage();
				PrintersManager.reportThrowable(e);
			} finally {
				if (httpTransport != null) {
					// Also runs after a nested retry returns, closing this call's own connection.
					httpTransport.disconnect();
				}
			}
		} else {
			result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
		}
		
		// printerFound is called whenever no error text was set, including the
		// authorization-failure branches, so the callback may receive an empty list before an
		// error result.
		if (last_error == null) {
			discoverCloudCallback.printerFound(printers);
		} else {
			result = Result.DISCOVER_ERROR;
			ResultType resultType = ResultType.ERROR_CLOUD;
			resultType.setMessage(last_error);
			result.setType(resultType);
		}

		discoverCloudCallback.finish(result);
		
	}

	public IPrinter loadPrinter(GPrinter gprn) {
		Printer prn = new Printer(2);
		// The suffixed id is the same string given to this printer's transport below.
		prn.id.add(gprn.id + "@cloudprint.google.");
		// A missing, empty or "0" status counts as online.
		prn.online = gprn.status == null || "".equals(gprn.status) || "0".equals(gprn.status);
		
		prn.title = fixEncoding(gprn.displayName != null ? gprn.displayName : gprn.name);
		prn.model = fixEncoding(gprn.name);
		prn.owner = new User();
		prn.owner.name = "Google Cloud";
		
		// The last argument is true on the account path, where no refresh token was given.
		prn.addTransportType(new TransportTypeCloud(gprn.id + "@cloudprint.google.", connectionString, userAgent, prefs, refreshToken == null));
		
		return prn;
	}

	private String fixEncoding(String dat) {
		// Each char's low eight bits become one byte, and the bytes are read as UTF-8. This undoes
		// text whose UTF-8 bytes were read one char per byte: chars 0xC3 0xA9 become bytes C3 A9
		// and then "é". ASCII text comes back unchanged, and any higher bits of a char are lost.
		if (dat != null) {
			try {
				char[] chars = new char[dat.length()];
				dat.getChars(0, dat.length(), chars, 0);
				byte[] bytes = new byte[chars.length];
				for (int k = 0; k < bytes.length; k++) {
					bytes[k] = (byte) (chars[k] & 0xff);
				}
				dat = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return dat;
	}
	
	
	/**
	 * Target types for Json.read over the search reply; this class reads only printers, id, name,
	 * displayName and status from them.
	 */
	public static class GPrinterList {
		public ArrayList<GPrinter> printers;
		public String success;
	}

	public static class GPrinter {
		public ArrayList<GCapability> capabilities;
		public String capsFormat;
		public String description;
		public String displayName;
		public String id;
		public String name;
		public String proxy;
		public String type;
		public String status;
	}

	public static class GCapability {
		public Hashtable<String, String> $other;
		public String name;
		public ArrayList<GOption> options;
		public String type;
		public String value;
	}

	public static class GOption {
		public Hashtable<String, String> $other;
		public String default_;
		public String name;
		public GProperties scoredProperties;
	}

	public static class GProperties {
		public Hashtable<String, String> $other;
	}


}
