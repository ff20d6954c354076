/*
 * Holds app-wide statics: the screen density, lazily created preview and image services, and
 * memory-release helpers called when bitmap allocation fails. It also holds a background thread
 * that checks a transaction id against the licence server. The constructor needs a Context and
 * records density. The getters recreate a service whenever its field is null.
 * TransactionDetailsThread reports progress through an optional ISetLicenseCallback, calling
 * start, then serverCheck, then finish. It reports the outcome as Handler messages. For one
 * campaign it first runs an offline activation path whose state lives in default
 * SharedPreferences.
 */
package com.torrofen.printhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torrofen.UEH;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.billing.Billing;
import com.torrofen.printhand.services.ImageService;
import com.torrofen.printhand.services.PreviewService;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Kernel {
	
	/**
	 * Compile-time false, so the offline activation path below depends only on the campaign ID
	 * check.
	 */
	static final boolean IS_SOUTHERNCAREINC = false;
	
	static final String FREE_PAGES = "free_pages";
	
	/**
	 * Set only by the constructor in this code, so it reads 0 until a Kernel has been created.
	 */
	public static float density;
	
	public static PreviewService previewService;
	public static ImageService imageService;
	public static Billing billing;
	
	/**
	 * Replaces any existing services with new instances, so state held by earlier ones is dropped.
	 */
	public Kernel (Context context) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    d.getMetrics(metrics);
	    density = metrics.density;

		Kernel.previewService = new PreviewService();
		Kernel.imageService = new ImageService();
	}
	
	public static PreviewService getPreviewService() {
		if (previewService==null) previewService = new PreviewService();
		return previewService;
	}
	
	public static ImageService getImageService() {
		if (imageService==null) imageService = new ImageService();
		return imageService;
	}
	
	/** The licence server's address: the licensing_server setting, else the licensing_server string. */
	public static String licensingServer() {
		return PrintHand.getAppPreferences().getString("licensing_server", PrintHand.getContext().getString(R.string.licensing_server));
	}

	/**
	 * Looks up the Dalvik VMRuntime by reflection. If the class exists, it clears soft references
	 * and runs finalization synchronously. A reflective failure is reported but does not stop the
	 * standard collection that follows. The two 100 ms sleeps block the caller for at least about
	 * 200 ms. RenderTask calls this after every failed bitmap allocation.
	 */
	public static void freeMem() {
    	Class<?> rc = null; 
		try {
			rc = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
			// Do nothing
		}
    	// rc stays null when the class is absent, and the method goes straight to the standard GC
    	// calls.
    	if (rc != null) {
        	try {
				Method m = rc.getMethod("getRuntime");
				Object ro = m.invoke(null);
				m = rc.getMethod("gcSoftReferences");
				m.invoke(ro);
				m = rc.getMethod("runFinalizationSync");
				m.invoke(ro);
			} catch (Exception exx) {
				exx.printStackTrace();
				PrintHand.reports.reportThrowable(exx);
			}
    	}
    	
    	Runtime.getRuntime().gc();
    	Runtime.getRuntime().runFinalization();
    	try { Thread.sleep(100); } catch (Throwable t) { t.printStackTrace(); }
    	System.gc();
    	try { Thread.sleep(100); } catch (Throwable t) { t.printStackTrace(); }
    	System.gc();
	}

	/**
	 * Reads the runtime's current external byte count and passes that same value to
	 * trackExternalFree, so the whole tracked amount is released at once. Like freeMem, any
	 * reflective failure is only reported.
	 */
	public static void clearExternalBytesAllocated() {
    	Class<?> rc = null; 
		try {
			rc = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
			// Do nothing
		}
    	if (rc != null) {
        	try {
				Method m = rc.getMethod("getRuntime");
				Object ro = m.invoke(null);
				m = rc.getMethod("getExternalBytesAllocated");
				Object em = m.invoke(ro);
				m = rc.getMethod("trackExternalFree", long.class);
				m.invoke(ro, em);
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintHand.reports.reportThrowable(ex);
			}
    	}
	}
	
	/**
	 * Checks one transaction id on its own thread. The callback and handler may each be null, and
	 * every use of them is guarded.
	 */
	public static class TransactionDetailsThread extends Thread {
		
		/**
		 * The handler receives what=0 on success and what=1 on failure. On failure, arg1 carries
		 * the server's parsed code when one is available.
		 */
		private static final int MESSAGE_RESTORE_OK 	= 0;
		private static final int MESSAGE_RESTORE_FAIL 	= 1;
		
		public static final int MESSAGE_PREMIUM_CONFIRMED = 20;
		public static final int MESSAGE_PREMIUM_FAILED = 21;
		public static final int MESSAGE_REVOKE_PREMIUM = 30;
		
		private String id;
		private ISetLicenseCallback licenseCallback;
		private Handler handler;

		public TransactionDetailsThread(String id, ISetLicenseCallback licenseCallback, Handler handler) {
			super();
			this.id = id;
			this.licenseCallback = licenseCallback;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			// Remote exceptions from the callback are reported and swallowed, so a dead caller
			// never stops the check.
			if (licenseCallback != null) {
				try { licenseCallback.start(); } catch (RemoteException e1) { UEH.reportThrowable(e1); e1.printStackTrace(); }
			}
			// The offline activation path runs only for the matching campaign; the server check
			// below runs in every case.
			if (Kernel.IS_SOUTHERNCAREINC 
					|| PrintHand.getCampaignID().equals("denovix")
					) {
				// Special offline validation case for this campaign
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Enters when the id equals the stored offline transaction id, ignoring case, and
				// the stored state is neither "online" nor "reactivate". A missing key reads as ""
				// and so enters.
				if (PrintHand.getOfflineTransactionID().equalsIgnoreCase(id) 
						&& !sharedPreferences.getString("denovix", "").equals("online")
						&& !sharedPreferences.getString("denovix", "").equals("reactivate")) {
					boolean isConnected = true;
					HttpTransportBase httpTransport = null;
					// Probes reachability with a GET to the licence server and a 15 s timeout. An
					// IOException marks the device offline. A MalformedURLException leaves
					// isConnected true.
					try {
						String adress = licensingServer();
						httpTransport = HttpTransportBase.getTransport(PrintHand.getContext());
						httpTransport.setTimeout(15000);
						httpTransport.setUserAgent("Test");
						httpTransport.addRequestProperty("Connection", "close");
						httpTransport.get(adress); 
						httpTransport.getResponse();
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						isConnected = false;
					} finally {
						if (httpTransport != null) httpTransport.disconnect();
					}
					if (isConnected) {
						editor.putString("denovix", "online");
					} else {
						editor.putString("denovix", "offline");
					}
					// Premium is granted whatever the probe found. The callback and handler are
					// then nulled, so the server check below still runs but reports to neither.
					PrintHand.setPremium(true);
					Result resSDK = Result.OK; resSDK.setType(ResultType.OK);
					if (licenseCallback != null) {
						try { licenseCallback.finish(resSDK); } catch (RemoteException e) { e.printStackTrace(); }
					}
					licenseCallback = null;
					
					if (handler != null) { 
						if (isConnected) {
							handler.sendEmptyMessage(MESSAGE_RESTORE_FAIL);
						} else {
							handler.sendEmptyMessage(MESSAGE_RESTORE_OK);
						}
					}
					handler = null;
				} else {
					// The premium preference is removed unless the state is "reactivate". An
					// "offline" state moves to "reactivate".
					if (!sharedPreferences.getString("denovix", "").equals("reactivate")) {
						editor.remove("premium" + PrintHand.getContext().getPackageName());
					}
					if (sharedPreferences.getString("denovix", "").equals("offline")) {
						editor.remove("denovix");
						editor.putString("denovix", "reactivate");
					}
				}
				// commit writes synchronously, which is acceptable here because this runs off the
				// main thread.
				editor.commit();
			}
			String adress = licensingServer() + "/php/GetLicense.php";
			HttpTransportBase httpTransport = HttpTransportBase.getTransport(PrintHand.getContext());
			httpTransport.setTimeout(15000);
			try {
				// The request sends three parameters: id, devId and company.
				httpTransport.addParam("id", id);
				httpTransport.addParam("devId", PrintHand.getDeviceID());
				httpTransport.addParam("company", PrintHand.getCampaignID());
				if (licenseCallback != null) {
					try { licenseCallback.serverCheck(); } catch (RemoteException e) { UEH.reportThrowable(e); e.printStackTrace(); }
				}
				httpTransport.post(adress);
				httpTransport.getResponse();
				String result = "";
				// A non-OK HTTP status leaves result as "". The callback then gets a licence error
				// with an empty message, and the handler gets code -1.
				if (httpTransport.isHttpOk()) result = httpTransport.getResponseData();
				if (licenseCallback != null) {
					try {
						Result resSDK;
						// Only the exact body "0" counts as success for the callback.
						if (result.equals("0")) {
							resSDK = Result.OK; resSDK.setType(ResultType.OK);
						} else {
							resSDK = Result.LICENSE_ERROR;  ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK; 
							resSDKType.setMessage(result); resSDK.setType(resSDKType);
						}
						licenseCallback.finish(resSDK);
					} catch (RemoteException e2) { 
						Result resSDK = Result.LICENSE_ERROR; ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK;
						// If this second finish also throws RemoteException, it escapes to the
						// outer catch below.
						resSDKType.setMessage(String.valueOf(httpTransport.getResponseCode())); resSDK.setType(ResultType.ERROR_LICENSE_CHECK);
						licenseCallback.finish(resSDK);
						UEH.reportThrowable(e2);
						e2.printStackTrace();
					}
				}
				// The handler is driven by the first integer in the body, not the exact text. "0"
				// gives 0 and success. "-3 expired" gives failure with arg1 -3. "0 ok" reaches the
				// handler as success but the callback as an error.
				Matcher m = Pattern.compile("-?\\d+").matcher(result);
				int code;
			    if (m.find()) {
			    	code = Integer.parseInt(m.group());
			    } else {
			    	code = -1;
			    }
				if (code == 0) {
					if (handler != null) { handler.sendEmptyMessage(MESSAGE_RESTORE_OK); }
				} else {
					Message msg = new Message();
					msg.what = MESSAGE_RESTORE_FAIL;
					msg.arg1 = code;
					if (handler != null) { handler.sendMessage(msg); }
				}
			} catch (Exception e) {
				// A fresh Message has arg1 0, so on an exception the handler sees failure with
				// code 0.
				e.printStackTrace(); UEH.reportThrowable(e); Message msg = new Message(); msg.what = MESSAGE_RESTORE_FAIL; if (handler != null) handler.sendMessage(msg);
				if (licenseCallback != null) {
					Result resSDK = Result.LICENSE_ERROR; ResultType resSDKType = ResultType.ERROR_LICENSE_CHECK; resSDKType.setMessage(""); resSDK.setType(resSDKType);
					try { licenseCallback.finish(resSDK); } catch (RemoteException e1) { e1.printStackTrace(); }
				}
			} finally {
				// Runs on every path, so the connection is always closed.
				if (httpTransport != null) httpTransport.disconnect();
			}
		}
		
	}
	
}
