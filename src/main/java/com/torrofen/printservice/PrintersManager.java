/*
 * Keeps one shared set of printer state for the app: it finds printers over several kinds of
 * links, merges what it finds into one list, connects a chosen printer by finding it again and
 * attaching a driver, and remembers the current printer and up to five recent ones through Memory.
 * Each discovery runs on a DiscoverThread and reports to a callback object. For a connect,
 * initPrinter starts the right discovery with the printer's id set as a filter, the callback calls
 * setupPrinterAsync, and that calls setCurrentPrinter on success. The static helpers (license
 * checks, site renewal, feedback, device and campaign ids, advanced settings, error reporting) all
 * read the static context, so a PrintersManager must be constructed before any of them is called.
 * SANE scanner packages are loaded for each combined discovery round and released when every
 * thread in that round reports done.
 */
package com.torrofen.printservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import com.torrofen.printhandutils.FileLocations;
import com.torrofen.printhandutils.LicenseChecker;
import com.torrofen.printhandutils.WifiDirectSupport;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printhandutils.httptransport.HttpTransport;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printhandutils.settings.SettingsManager;
import com.torrofen.printhandutils.settings.SettingsProvider;
import com.torrofen.printingsdk.ISetLicenseCallback;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.backend.DriverPackage;
import com.torrofen.printservice.core.backend.BackendBase;
import com.torrofen.printservice.core.DriverManager;
import com.torrofen.printservice.core.DriverDescription;
import com.torrofen.printservice.core.DiscoverBusiness;
import com.torrofen.printservice.core.DiscoverCloud;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transport.WiFiDirectTransport;
import com.torrofen.printservice.core.driver.DriverPDF;
import com.torrofen.printservice.scan.SaneNative;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypePDF;
import com.torrofen.printservice.discover.BjnpDiscover;
import com.torrofen.printservice.discover.BluetoothDiscover;
import com.torrofen.printservice.discover.BonjourDiscover;
import com.torrofen.printservice.discover.DiscoverThread;
import com.torrofen.printservice.discover.EthernetDiscover;
import com.torrofen.printservice.discover.LpdDiscover;
import com.torrofen.printservice.discover.SaneDiscover;
import com.torrofen.printservice.discover.UsbDiscover;
import com.torrofen.printservice.discover.WifiDirectDiscover;
import com.torrofen.printservice.discover.WifiDiscover;
import com.torrofen.printservice.util.Base64Util;
import com.torrofen.printservice.util.DiscoveredItem;
import com.torrofen.printservice.util.Memory;
import com.torrofen.printservice.util.ServiceMode;
import com.torrofen.printservice.util.User;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.NodeList;

/**
 * Instance fields hold the discovery and connection state, while the static fields are shared by
 * every instance; each constructor call overwrites the statics (context, error reporter, settings
 * provider).
 */
public class PrintersManager {

	/**
	 * Every static helper reads this field, so it stays null until the first constructor call, and
	 * each later instance replaces it for all callers.
	 */
	public static Context context;
	private SharedPreferences preferences;

	/**
	 * Holds the merged results of the current combined discovery round; it is cleared when a round
	 * starts and is locked by onPrinterFound while entries are merged.
	 */
	private List<PrintDevice> discoveredPrinters;
	/**
	 * Most recent first; setCurrentPrinter trims it to five entries and loadSavedPrinter replaces
	 * it with the stored list.
	 */
	private LinkedList<PrintDevice> recentPrinters;

	/**
	 * Holds the last chosen device even before a driver is attached; getCurrentPrinter hides it
	 * until isDriverAttached is true.
	 */
	private PrintDevice currentPrinter;

	DriverManager driverManager;

	private PrinterDiscoveryListener discoverListener;
	/**
	 * Holds the threads of the combined discovery round; it also serves as the lock for starting,
	 * stopping and replacing them, and onDiscoverDone compares its size with the count of threads
	 * that have reported done.
	 */
	private List<DiscoverThread> discoverThreads;
	/**
	 * Holds the threads of single-transport runs so that a new request can check isAlive and the
	 * stop methods can destroy them.
	 */
	private DiscoverThread cloudDiscover;
	private DiscoverThread businessDiscover;
	private DiscoverThread networkDiscover;
	private DiscoverThread ethernetDiscover;
	private DiscoverThread bluetoothDiscover;
	private DiscoverThread wifiDirectDiscover;
	private static WelcomeListener welcomeListener;
	/**
	 * Holds the site ids already handled by renewSls in this process; an id is evaluated only the
	 * first time it is seen, under the class-wide lock of that synchronized method.
	 */
	private static Set<String> pendingSlsIds = new HashSet<String>();

	/**
	 * connectPrinter and loadSavedPrinter clear this flag; the first setup thread that finds it
	 * clear only sets it, while a setup thread that finds it already set calls onStart on its
	 * listener again, and every init callback's onFinished sets it.
	 */
	private boolean busy;

	private static ErrorReporter errorReporter;
	private static SettingsProvider settingsProvider;
	private static SettingsManager advancedSettings;

	/**
	 * initSane fills these two fields before a combined round starts, onPrinterFound reads them to
	 * attach scanners, and clearSaneDrivers sets them back to null once the round ends.
	 */
	List<DriverPackage> saneDrivers = null;
	Map<String, DriverPackage.SaneVendor> saneVendors = null;

	/**
	 * Caches the contents of the INSTALLATION file so that it is read from disk only once.
	 */
	private static String installationId = null;

	/**
	 * Sets the shared statics first, because the preference, driver and migration steps below, and
	 * any later static helper, depend on them.
	 */
	public PrintersManager(Context contextp, ErrorReporter errorReporter, SettingsProvider sp) {
		context = contextp;

		PrintersManager.errorReporter = errorReporter;
		// Without a provider, a fallback that always returns the given default is used, so
		// getAdvancedSettings then falls back to its built-in values.
		if (sp != null) {
			settingsProvider = sp;
		} else {
			settingsProvider = new SettingsProvider() {

				@Override
				public Object getValue(String name, Object defaultValue) {
					return defaultValue;
				}
			};
		}

		// Assigned before the Memory calls that follow in this constructor.
		Memory.context = contextp;

		preferences = PreferenceManager.getDefaultSharedPreferences(contextp);

		driverManager = new DriverManager(contextp, preferences);

		discoverThreads = new ArrayList<DiscoverThread>();
		discoveredPrinters = new ArrayList<PrintDevice>();

		// If a printers.xml file from the older location is still present, Memory.migrateFile
		// migrates it.
		File file = new File(FileLocations.getBaseDir() + "/PrintHand/printers.xml");
		if (file.exists()) {
			Memory.migrateFile(file);
		}

		// Starts empty; loadSavedPrinter later replaces it with the list stored by Memory.
		recentPrinters = new LinkedList<PrintDevice>();

		// ServiceMode is switched on only when the app runs under exactly this package name; any
		// other package leaves the mode as it was.
		if ("com.torrofen.printhand.service".equals(contextp.getPackageName())) {
			ServiceMode.setEnabled(true);
		}

		// Runs on every construction, but does nothing once the legacy key has been removed.
		migrateSmbAuth(contextp);
	}

	/**
	 * For every vendor in the package, the vendor's .conf file is copied from the package folder
	 * under the parent directory into the package's sane.d folder, and the vendor name is appended
	 * as a line to dll.conf. The file is opened in append mode, so each call adds the names again.
	 * IOExceptions from the copy loop turn the result into SETUP_ERROR, but an exception from
	 * close still propagates.
	 */
	public static Result writeSaneConfig(DriverPackage sanePack) throws IOException {
		Result res = Result.OK;
		Iterator<DriverPackage.SaneVendor> vIter = sanePack.getVendors();
		FileWriter fw = null;
		try {
			String path = sanePack.getPath();
			// Creates the parent directories and an empty dll.conf on first use, so the append
			// below always has a file to write to.
			File f = new File(path + "/sane/etc/sane.d/dll.conf");
			if (!f.getParentFile().exists())
				f.getParentFile().mkdirs();
			if (!f.exists())
				f.createNewFile();
			fw = new FileWriter(f, true);
			// Keeps the path up to its last '/', for example "/data/drv/pack" gives "/data/drv". A
			// path with no '/' makes lastIndexOf return -1, and substring then throws an exception
			// that the IOException handler does not catch.
			String srcDir = path.substring(0, path.lastIndexOf('/'));
			while (vIter.hasNext()) {
				DriverPackage.SaneVendor vendor = vIter.next();
				String confName = vendor + ".conf";
				FileLocations.copyFile(srcDir + "/" + sanePack.getName() + "/sane/etc/sane.d/" + confName, path + "/sane/etc/sane.d/" + confName);
				fw.append(vendor + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = Result.SETUP_ERROR;
		} finally {
			if (fw != null)
				fw.close();
		}
		return res;
	}

	/**
	 * Uses the fixed timeout of 15000 rather than an advanced setting.
	 */
	private DiscoverHandle startNetworkDiscover(DiscoverCallbacks listener, Set<String> filter) {
		return startNetworkDiscover(listener, filter, 15000);
	}

	/**
	 * Replaces networkDiscover with a new SaneDiscover thread and starts it at once; the cast
	 * works only because that thread is also a DiscoverHandle.
	 */
	private DiscoverHandle startNetworkDiscover(DiscoverCallbacks listener, Set<String> filter, int timeout) {
		networkDiscover = new SaneDiscover(context, timeout, listener, filter);
		networkDiscover.start();
		return (DiscoverHandle) networkDiscover;
	}

	// Converts the legacy "domain;login:password" entry into separate preferences
	private void migrateSmbAuth(Context context) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String domain = null;
			String auth = prefs.getString("smb_auth", null);
			if (auth != null) {
				// The decoded value is split at its first ':' into login and password, then the
				// login is split at its first ';' into domain and login. For example
				// "CORP;user:p:w" gives domain "CORP", login "user" and password "p:w". A value
				// with no ':' makes substring(0, -1) throw, and the catch then leaves the legacy
				// key in place.
				String decoded = URLDecoder.decode(auth, "UTF-8");
				int colon = decoded.indexOf(':');
				String login = decoded.substring(0, colon);
				String password = decoded.substring(colon + 1, decoded.length());
				int semicolon = login.indexOf(';');
				if (semicolon != -1) {
					domain = login.substring(0, semicolon);
					semicolon++;
					login = login.substring(semicolon, login.length());
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("smb_login", login);
				editor.putString("smb_password", password);
				// When the value had no ';' the domain is null, and putString with null removes
				// the smb_domain key instead of storing an empty value.
				editor.putString("smb_domain", domain);
				// Removing the legacy key in the same edit makes the migration run only once.
				editor.remove("smb_auth");
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports through the optional callback: start first, then finish with OK or LICENSE_ERROR. A
	 * cached result that matches this mode finishes right away on the calling thread. Otherwise a
	 * background thread asks LicenseChecker, stores the numeric answer under "result" and reports
	 * it. The ltid is read before the thread starts, so saveLicenseTid must store it first.
	 */
	private static void checkLicense(final ISetLicenseCallback callback, final boolean full) {
		final String ltid = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);
		if (callback != null) {
			try {
				callback.start();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		String license = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		// The cached code 255 skips the server only in subscription mode, 0 only in full mode, and
		// 100 in both modes; any other stored value leads to a new check.
		if ((license.equals(String.valueOf(255)) && !full) || (license.equals(String.valueOf(0)) && full) || (license.equals(String.valueOf(100)))) {
			final com.torrofen.printingsdk.Result result = com.torrofen.printingsdk.Result.OK;
			result.setType(com.torrofen.printingsdk.ResultType.OK);
			if (callback != null) {
				try {
					callback.finish(result);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			new Thread() {
				@Override
				public void run() {
					try {
						if (callback != null)
							callback.serverCheck();
					} catch (RemoteException e) {
						e.printStackTrace();
						reportError(e);
					}
					LicenseChecker lc = new LicenseChecker(context);
					Pair<Integer, String> result = null;
					// Full mode calls checkLicense and subscription mode calls checkSubscription,
					// both with the ltid captured above.
					if (full) {
						result = lc.checkLicense(ltid);
					} else {
						result = lc.checkSubscription(ltid);
					}

					// The numeric result is stored whatever its value, so the next call may skip
					// the server check if the value matches the cached codes above.
					if (result != null) {
						int licenseResult = result.first;
						String licenseStatus = result.second;
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						editor.putString("result", String.valueOf(licenseResult));
						editor.apply();
						// A result of 100 also stores the second value of the pair as device_id,
						// and in full mode writes two more entries keyed from the package name;
						// substring(4, 19) needs a package name at least 19 characters long.
						if (licenseResult == 100) {
							PreferenceManager.getDefaultSharedPreferences(context).edit().putString("device_id", licenseStatus).apply();
							if (full) {
								editor.putString("dynamixsofware", context.getPackageName().substring(4, 19));
								editor.putBoolean("premium" + context.getPackageName(), true);
								editor.apply();
							}
							final com.torrofen.printingsdk.Result result2 = com.torrofen.printingsdk.Result.OK;
							result2.setType(com.torrofen.printingsdk.ResultType.OK);
							try {
								if (callback != null)
									callback.finish(result2);
							} catch (RemoteException e) {
								reportError(e);
								e.printStackTrace();
							}
						} else {
							// Any other code is reported as LICENSE_ERROR, with the code as the
							// message of ERROR_LICENSE_CHECK.
							final com.torrofen.printingsdk.Result result2 = com.torrofen.printingsdk.Result.LICENSE_ERROR;
							com.torrofen.printingsdk.ResultType type = com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK;
							type.setMessage(String.valueOf(licenseResult));
							result2.setType(type);
							try {
								if (callback != null)
									callback.finish(result2);
							} catch (RemoteException e) {
								e.printStackTrace();
								reportError(e);
							}
						}
					} else {
						// When the checker returns no pair, LICENSE_ERROR is reported with no
						// message.
						final com.torrofen.printingsdk.Result result2 = com.torrofen.printingsdk.Result.LICENSE_ERROR;
						result2.setType(com.torrofen.printingsdk.ResultType.ERROR_LICENSE_CHECK);
						try {
							if (callback != null)
								callback.finish(result2);
						} catch (RemoteException e) {
							e.printStackTrace();
							reportError(e);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * '&' is replaced first so that the entities added by the later replacements are not escaped
	 * again; for example a<b&c becomes a&lt;b&amp;c, and null becomes the text "null" through
	 * String.valueOf.
	 */
	private static String escapeXml(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Only the first call for a given site id does anything. It reads SLSRenewTime and sets
	 * renewal when more than 3600 seconds have passed; otherwise it stores the current time. When
	 * renewal is set, a background thread posts the id and device id, appends the response to the
	 * stored list, and copies pages_available and welcome_text into the SLS preferences. When
	 * renewing, the stored time is left unchanged.
	 */
	public static synchronized void renewSls(final String site_id) {
		boolean renewal = false;
		if (pendingSlsIds.isEmpty() || !pendingSlsIds.contains(site_id)) {
			pendingSlsIds.add(site_id);
			SharedPreferences preferences = context.getSharedPreferences("SLS", 0);
			// The default is 61 minutes ago, so a device with no stored time counts as elapsed:
			// 3660 s is greater than 3600 s. If the time was stored 30 minutes ago, 1800 s is not
			// greater than 3600 s, so renewal stays false and the time is reset to now.
			long time = preferences.getLong("SLSRenewTime", System.currentTimeMillis() - 1000 * 60 * 61);
			long timeCurrent = System.currentTimeMillis();
			if ((timeCurrent - time) / 1000 > 60 * 60) {
				renewal = true;
			} else {
				renewal = false;
			}
			if (!renewal) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong("SLSRenewTime", timeCurrent);
				editor.commit();
			}
		}

		if (!pendingSlsIds.isEmpty() && renewal) {
			new Thread(() -> {
				HttpTransport traffic = new HttpTransport(context);
				traffic.setTimeout(15000);
				try {
					// The body carries the escaped site id and the value of getDeviceId2; getBytes
					// uses the platform default charset.
					String request = "<data xmlns=\"\"><id>" + escapeXml(site_id) + "</id><dev_id>" + escapeXml(getDeviceId2()) + "</dev_id></data>";
					traffic.setBody(request.getBytes());
					traffic.post("http://vendor.example/php/CheckSls.php");
					traffic.readResponse();
					if (traffic.isSuccess()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(traffic.getInputStream()));
						StringBuilder responseText = new StringBuilder();
						String line;
						while ((line = in.readLine()) != null) {
							responseText.append(line);
						}
						// Line breaks are lost by readLine, and tabs are removed here, so the
						// stored copy and the parsed copy are the same single-line string.
						String replaced = responseText.toString().replace("\n", "").replace("\t", "");
						SharedPreferences sharedPreferences = context.getSharedPreferences("SLS", 0);
						// Responses are kept as a list in preferences: the count goes under "xml"
						// and the items under "xml0" to "xml<count-1>". For example, with a stored
						// count of 2 the response becomes xml2 and the count becomes 3.
						int files_count = sharedPreferences.getInt("xml", 0);
						List<String> filesList = new ArrayList<String>();
						for (int i = 0; i < files_count; i++) {
							filesList.add(sharedPreferences.getString("xml" + i, ""));
						}
						filesList.add(replaced);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putInt("xml", filesList.size());
						for (int i = 0; i < filesList.size(); i++) {
							editor.putString("xml" + i, filesList.get(i));
						}
						editor.commit();

						InputStream in1;
						in1 = new ByteArrayInputStream(replaced.getBytes("UTF-8"));

						// Only top-level elements named response are examined, and their direct
						// children are matched by name.
						NodeList propertys = XmlUtils.parse(in1).getChildNodes();
						for (int j = 0; j < propertys.getLength(); j++) {
							if (propertys.item(j).getNodeName().equals("response")) {
								NodeList responses = propertys.item(j).getChildNodes();
								for (int k = 0; k < responses.getLength(); k++) {
									// An error child ends the thread at once, so later children
									// and the welcome callback are skipped; the response appended
									// above has already been committed.
									if (responses.item(k).getNodeName().equals("error")) {
										return;
									}
									// The text is parsed with Integer.valueOf, so a non-numeric
									// value throws, and the catch below reports it.
									if (responses.item(k).getNodeName().equals("pages_available")) {
										editor.putInt("pages_allowed", Integer.valueOf(responses.item(k).getTextContent()));
										editor.commit();
									}
									if (responses.item(k).getNodeName().equals("welcome_text")) {
										editor.putString("welcome_text", responses.item(k).getTextContent());
										editor.commit();
									}
								}
								// Called once for each response element that has no error child.
								// welcomeListener is static and set only through
								// setWelcomeListener; if it was never set this call throws, and
								// the catch below reports the exception.
								welcomeListener.onWelcome();
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportError(e);
				} finally {
					// Runs on success, on failure and on the early return after an error element.
					traffic.disconnect();
				}
			}).start();
		}
	}

	/**
	 * apply updates the in-memory preferences at once, so checkLicense reads the new ltid even
	 * before the write reaches disk.
	 */
	private void saveLicenseTid(final String tid, final ISetLicenseCallback callback, final boolean full) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("ltid", tid);
		editor.apply();
		checkLicense(callback, full);
	}

	/**
	 * Exactly one of account and token is expected to be non-null. The account is committed before
	 * the thread starts; a null account, as in the token branch of initPrinter, removes the saved
	 * account, so the next initPrinter call falls back to the refresh token.
	 */
	private void discoverCloud(String account, String cloudprint_refresh_token, CloudCallback listener, int timeout) {
		listener.resetState();
		cloudDiscover = new DiscoverCloud(context, timeout, preferences, driverManager.getDriverConfig(), account, cloudprint_refresh_token, listener);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("googleCloudAccount", account);
		editor.commit();

		cloudDiscover.start();
	}

	/**
	 * The connection details are committed before the thread starts so that initPrinter can read
	 * them back later for saved printers of type 8.
	 */
	private void discoverBusinessServer(String username, String password, String server, boolean protect, ActionCallback callback, int timeout) {
		callback.resetState();
		businessDiscover = new DiscoverBusiness(context, timeout, preferences, "PHb4Android", username, password, server, protect, callback);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("BusinessUsername", username);
		editor.putString("BusinessPassword", password);
		editor.putString("BusinessServer", server);
		editor.putBoolean("BusinessUseSSL", protect);
		editor.commit();

		businessDiscover.start();
	}

	/**
	 * Does nothing until a constructor has supplied a reporter, or when a constructor was given
	 * null.
	 */
	public static void reportError(Throwable tr) {
		if (errorReporter != null)
			errorReporter.reportError(tr);
	}

	public static void reportErrorWithNote(Throwable tr, String note) {
		if (errorReporter != null)
			errorReporter.reportErrorWithNote(tr, note);
	}

	/**
	 * Both overloads only forward to the matching report methods.
	 */
	public static void reportThrowable(Throwable tr) {
		reportError(tr);
	}

	public static void reportThrowable(Throwable tr, String note) {
		reportErrorWithNote(tr, note);
	}

	/**
	 * A background thread posts the device model, OS release and app version, plus each caller
	 * entry; every value is cut to 255 characters and the outcome is only logged. A null value in
	 * the map makes truncate throw, and the catch reports it.
	 */
	public static void sendFeedback(final Map<String, String> feedbackParams) {
		new Thread() {
			@Override
			public void run() {
				HttpTransport http_transport = new HttpTransport(context);
				http_transport.setTimeout(15000);
				try {
					String appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
					http_transport.addParam("phone_model", truncate(Build.MODEL));
					http_transport.addParam("android_version", truncate(Build.VERSION.RELEASE));
					http_transport.addParam("printhand_version", truncate(appVersionName));
					for (Map.Entry<String, String> entry : feedbackParams.entrySet()) {
						http_transport.addParam(entry.getKey(), truncate(entry.getValue()));
					}
					http_transport.post("http://www.vendor.example/php/ScanProblem.php");
					http_transport.readResponse();
					if (http_transport.isSuccess()) {
						String result = http_transport.getResponseText();
						Memory.log("PrintersManager", "Feedback sended succeussfully. Status line:" + http_transport.getResponseCode() + " " + http_transport.getResponseMessage());
						Memory.log("PrintersManager", "Feedback Result:" + result);
					} else {
						Memory.log("PrintersManager", "Feedback send error");
					}
				} catch (Exception e) {
					e.printStackTrace();
					reportError(e);
				} finally {
					http_transport.disconnect();
				}
			}
		}.start();
	}

	/**
	 * The timeout comes from the timeout_bluetooth_discover advanced setting.
	 */
	private boolean discoverBluetooth(PrinterDiscoverCallback listener, Set<String> filter) {
		return startBluetoothDiscover(listener, filter, getAdvancedSettings().getInt("timeout_bluetooth_discover"));
	}

	/**
	 * Returns false, and starts nothing, while the previous Bluetooth thread is still alive. It
	 * returns true even when Bluetooth is unavailable, because that error is delivered through
	 * onFinished on the caller's thread. bluetoothDiscover is assigned on a helper thread, so
	 * right after this method returns it may still hold the previous thread or null.
	 */
	private boolean startBluetoothDiscover(PrinterDiscoverCallback listener, Set<String> filter, int timeout) {

		boolean startDiscover = true;

		if (bluetoothDiscover != null) {
			startDiscover = !bluetoothDiscover.isAlive();
		}

		if (startDiscover) {

			if (BluetoothDiscover.isAvailable(context)) {
				listener.resetState();
				new Thread() {
					@Override
					public void run() {
						bluetoothDiscover = new BluetoothDiscover(context, timeout, listener, filter, null);
						bluetoothDiscover.start();
					}
				}.start();
			} else {
				// Result.DISCOVER_ERROR is a shared constant whose type is set to ERROR_BLUETOOTH
				// just before it is delivered.
				Result result = Result.DISCOVER_ERROR;
				result.setType(ResultType.ERROR_BLUETOOTH);
				listener.onFinished(result);
			}

		}

		return startDiscover;
	}

	/**
	 * Starts the combined network round. If any earlier thread is alive, an unfiltered call
	 * refuses and returns false. A filtered call (the connect path from initPrinter) destroys the
	 * alive threads and starts a new round. The round runs on a helper thread that checks the
	 * network, rebuilds the thread list, prepares SANE and starts every thread.
	 */
	private boolean startDiscover(PrinterDiscoverCallback listener, Set<String> filter, int timeout, DiscoverScanMode startScanMode) {

		boolean discoverIsDone = true;
		synchronized (discoverThreads) {
			for (DiscoverThread discoverThread : discoverThreads) {
				if (discoverThread.isAlive()) {
					if (filter == null || filter.isEmpty())
						discoverIsDone = false;
					else
						discoverThread.destroy();
				}
			}
		}

		if (discoverIsDone) {

			// A new aggregating listener replaces the previous one. A timeout of exactly 1000, as
			// used by discoverDirect, later makes onPrinterFound stop the round once more than one
			// printer is known.
			discoverListener = new PrinterDiscoveryListener(listener, timeout);
			new Thread() {
				@Override
				public void run() {
					// A null thread name marks the start of a round and resets the caller's
					// callback before any thread reports.
					discoverListener.onDiscoverStart((String) null);

					// Without a network the error reaches the original callback on this helper
					// thread, and discoverThreads keeps the previous list.
					if (hasNetwork()) {
						discoveredPrinters.clear();
						// The list is rebuilt under its lock, so stopDiscovery and the alive check
						// wait until all five threads have been created and started.
						synchronized (discoverThreads) {
							discoverThreads.clear();

							WifiDiscover wifiDiscover = new WifiDiscover(context, timeout, driverManager.getDriverConfig(), discoverListener, filter);
							discoverThreads.add(wifiDiscover);

							UsbDiscover usbDiscover = new UsbDiscover(context, timeout, discoverListener, filter);
							discoverThreads.add(usbDiscover);

							boolean windowsUsb = false;
							BjnpDiscover bjnpDiscover = new BjnpDiscover(context, timeout, driverManager.getDriverConfig(), discoverListener, filter, windowsUsb);
							discoverThreads.add(bjnpDiscover);

							BonjourDiscover bonjourDiscover = new BonjourDiscover(context, timeout, discoverListener, filter);
							discoverThreads.add(bonjourDiscover);

							LpdDiscover lpdDiscover = new LpdDiscover(context, timeout, discoverListener, filter);
							discoverThreads.add(lpdDiscover);

							// initSane runs before any thread starts, so that saneVendors and
							// saneDrivers are ready when the first onPrinterFound arrives; if the
							// native library fails to link, the error is reported with the library
							// name and discovery goes on without scanner matching.
							try {
								initSane();
							} catch (UnsatisfiedLinkError e) {
								e.printStackTrace();
								reportErrorWithNote(e, "lib name = " + getSaneLibName());
							}

							for (DiscoverThread thread : discoverThreads) {
								thread.start();
							}

						}
					} else {
						Result result = Result.DISCOVER_ERROR;
						result.setType(ResultType.ERROR_ETHERNET);
						listener.onFinished(result);
					}
				}
			}.start();
		}

		// true means a new round was started; false means an unfiltered round is still running.
		return discoverIsDone;
	}

	private enum DiscoverScanMode {
		NO_DISCOVER, ONLY_SCAN, SCAN_PLUS_WIFI, NORMAL_MODE;
	}

	/**
	 * Groups the advanced settings; each title is read from resources through the static context,
	 * and getName returns the constant name, for example "GENERAL".
	 */
	enum SettingCategory implements ISettingsManager.SettingGroup {
		GENERAL {
			@Override
			public String getTitle() {
				return context.getString(R.string.advanced_category_general);
			}
		},
		DRIVER {
			@Override
			public String getTitle() {
				return context.getString(R.string.advanced_category_driver);
			}
		},
		TRANSPORT {
			@Override
			public String getTitle() {
				return context.getString(R.string.advanced_category_transport);
			}
		},
		SCAN {
			@Override
			public String getTitle() {
				return context.getString(R.string.advanced_category_scan);
			}
		};

		@Override
		public String getName() {
			return toString();
		}
	}

	/**
	 * Built once per process and cached in a static field, backed by advancedsettings.xml in the
	 * files directory. Each default comes from settingsProvider, or from the built-in value when
	 * the provider returns the default it was given. Because the instance is cached, a provider
	 * passed to a later constructor does not change the defaults.
	 */
	public static ISettingsManager getAdvancedSettings() {

		if (advancedSettings == null) {
			advancedSettings = new SettingsManager(new File(context.getFilesDir(), "advancedsettings.xml").getPath(), context.getResources(), SettingCategory.values());

			advancedSettings.addSetting("timeout_wifi_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_wifi_discover_title,
					R.string.advanced_parameter_timeout_wifi_discover_description, settingsProvider.getValue("timeout_wifi_discover", 15000));
			advancedSettings.addSetting("timeout_bluetooth_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_bluetooth_discover_title,
					R.string.advanced_parameter_timeout_bluetooth_discover_description, settingsProvider.getValue("timeout_bluetooth_discover", 15000));
			advancedSettings.addSetting("timeout_wifidirect_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_wifidirect_discover_title,
					R.string.advanced_parameter_timeout_wifidirect_discover_description, settingsProvider.getValue("timeout_wifidirect_discover", 5000));
			advancedSettings.addSetting("timeout_init_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_init_discover_title,
					R.string.advanced_parameter_timeout_init_discover_description, settingsProvider.getValue("timeout_init_discover", 4000));
			advancedSettings.addSetting("timeout_init_bluetooth_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_init_bluetooth_discover_title,
					R.string.advanced_parameter_timeout_init_bluetooth_discover_description, settingsProvider.getValue("timeout_init_bluetooth_discover", 10000));
			advancedSettings.addSetting("timeout_init_wifidirect_discover", SettingCategory.GENERAL, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_init_wifidirect_discover_title,
					R.string.advanced_parameter_timeout_init_wifidirect_discover_description, settingsProvider.getValue("timeout_init_wifidirect_discover", 5000));
			// A choice setting: the value is one of the listed labels, "None" by default.
			advancedSettings.addSetting("default_paper", Arrays.asList(new String[] { "None", "A4", "Letter", "4\"x6\" (10x15 cm)" }), SettingCategory.GENERAL,
					R.string.advanced_parameter_default_paper, R.string.advanced_parameter_default_paper_description, settingsProvider.getValue("default_paper", "None"));
			advancedSettings.addSetting("timeout_bjnp_connect", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_bjnp_connect_title,
					R.string.advanced_parameter_timeout_bjnp_connect_description, settingsProvider.getValue("timeout_bjnp_connect", 180000));
			advancedSettings.addSetting("timeout_bjnp_check", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_bjnp_check_title,
					R.string.advanced_parameter_timeout_bjnp_check_description, settingsProvider.getValue("timeout_bjnp_check", 15000));
			advancedSettings.addSetting("timeout_ipp", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_ipp_title,
					R.string.advanced_parameter_timeout_ipp_description, settingsProvider.getValue("timeout_ipp", 2000));
			advancedSettings.addSetting("timeout_lpd", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_lpd_title,
					R.string.advanced_parameter_timeout_lpd_description, settingsProvider.getValue("timeout_lpd", 15000));
			advancedSettings.addSetting("timeout_raw", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_raw_title,
					R.string.advanced_parameter_timeout_raw_description, settingsProvider.getValue("timeout_raw", 15000));
			advancedSettings.addSetting("timeout_tpl", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_tpl_title,
					R.string.advanced_parameter_timeout_tpl_description, settingsProvider.getValue("timeout_tpl", 15000));
			advancedSettings.addSetting("timeout_wrpt", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_timeout_wrpt_title,
					R.string.advanced_parameter_timeout_wrpt_description, settingsProvider.getValue("timeout_wrpt", 15000));
			advancedSettings.addSetting("delay_usb", SettingCategory.TRANSPORT, ISettingsManager.SettingType.INTEGER, R.string.advanced_parameter_delay_usb_title, R.string.advanced_parameter_delay_usb_description,
					settingsProvider.getValue("delay_usb", 0));

			// Called once, after every setting has been registered.
			advancedSettings.init();
		}

		return advancedSettings;
	}

	/**
	 * The previous current printer moves to the front of the recent list, with any earlier copy
	 * removed first so that equal devices are not listed twice. The list is then cut to five and
	 * both values are saved. For example, recent [A,B,C,D,E] with current F and new printer G
	 * becomes [F,A,B,C,D,E] and then [F,A,B,C,D]. Passing null clears the current printer but
	 * still moves the old one into the list.
	 */
	private void setCurrentPrinter(PrintDevice printer) {
		if (currentPrinter != null) {

			// Adding current printer to recent list
			if (recentPrinters.contains(currentPrinter)) {
				recentPrinters.remove(currentPrinter);
				recentPrinters.addFirst(currentPrinter);
			} else {
				recentPrinters.addFirst(currentPrinter);
			}

		}

		// Removing printer if last (only 5 recent printers)
		if (recentPrinters.size() > 5)
			recentPrinters.removeLast();

		// Saving current printer
		currentPrinter = printer;
		// Both values are saved on every call, including when the printer is null.
		Memory.saveCurrentPrinter(currentPrinter);
		Memory.saveRecentPrinters(recentPrinters);
	}

	/**
	 * Chooses how to find a saved printer again from its numeric type: most types run a discovery
	 * with the printer's id set as the filter and a callback that goes on to setupPrinterAsync.
	 * Types 6, 7 and 11 set up directly without discovery. Type codes not listed start nothing, so
	 * the listener never gets onFinished.
	 */
	private void initPrinter(PrintDevice printer, boolean firstConnect, InstallListener listener) {
		if (printer != null) {
			switch (printer.getType()) {
				case 0:
				case 5:
				case 9:
				case 10: {
					// These types share the combined network round; because a filter is given, any
					// round still running is destroyed instead of refusing the request.
					startDiscover(new PrinterInitCallback(printer, firstConnect, listener), ((Printer) printer).id, getAdvancedSettings().getInt("timeout_init_discover"), DiscoverScanMode.NORMAL_MODE);
					break;
				}
				case 1: { // Bluetooth
					startBluetoothDiscover(new PrinterInitCallback(printer, firstConnect, listener), ((Printer) printer).id, getAdvancedSettings().getInt("timeout_init_bluetooth_discover"));
					break;
				}
				case 2: { // Cloud Print
					// A saved account takes priority over a saved refresh token; when neither
					// exists no discovery starts and the listener gets no result.
					String account = preferences.getString("googleCloudAccount", null);
					String refresh_token = preferences.getString("cloudprint_refresh_token", null);
					CloudDiscoveryCallback callback = new CloudDiscoveryCallback(printer, listener);
					if (account != null) {
						discoverCloud(account, null, callback, getAdvancedSettings().getInt("timeout_init_discover"));
					} else if (refresh_token != null) {
						discoverCloud(null, refresh_token, callback, getAdvancedSettings().getInt("timeout_init_discover"));
					}
					break;
				}
				case 3: {
					// Type 3 uses the scanner network discovery with PrinterSetupCallback, which
					// sets up on the first matching transport rather than on the last one used.
					startNetworkDiscover(new PrinterSetupCallback(printer, firstConnect, listener), ((Printer) printer).id, getAdvancedSettings().getInt("timeout_init_discover"));
					break;
				}
				case 4: {
					startEthernetDiscover(new PrinterInitCallback(printer, firstConnect, listener), ((Printer) printer).id, getAdvancedSettings().getInt("timeout_init_discover"));
					break;
				}
				case 6: {
					// Sets up directly on the first stored transport; an empty transport list
					// throws on the caller's thread.
					setupPrinterAsync((TransportType) printer.getTransportTypes().get(0), (Printer) printer, firstConnect, listener);
					break;
				}
				case 7: {
					// Uses the first driver option for the first transport, with the installer
					// disabled; when there are no options nothing runs and the listener is not
					// finished.
					DriverManager dm = driverManager;
					TransportType transport = (TransportType) printer.getTransportTypes().get(0);
					List<DriverOption> options = dm.getDriverOptions(transport, (Printer) printer);
					if (options.size() > 0) {
						DriverOption option = options.get(0);
						addPrinterWithTransport((Printer) printer, option, (TransportType) printer.getTransportTypes().get(0), true, listener);
					}
					break;
				}
				case 8: { // Business Server
					String account = preferences.getString("BusinessUsername", null);
					String password = preferences.getString("BusinessPassword", null);
					String server = preferences.getString("BusinessServer", null);
					boolean useSsl = preferences.getBoolean("BusinessUseSSL", false);
					BusinessDiscoveryCallback callback = new BusinessDiscoveryCallback(printer, listener);
					// Reads back the details saved by discoverBusinessServer; they are saved again
					// when the discovery starts.
					discoverBusinessServer(account, password, server, useSsl, callback, getAdvancedSettings().getInt("timeout_init_discover"));
					break;
				}
				case 11: { // PDF
					// Builds a new virtual PDF printer and reports OK on the caller's thread.
					addPdfPrinter();
					listener.onFinished(Result.OK);
					break;
				}
				case 12: { // Wireless Direct
					startWifiDirectDiscover(new PrinterInitCallback(printer, firstConnect, listener), ((Printer) printer).id, getAdvancedSettings().getInt("timeout_init_wifidirect_discover"));
					break;
				}
				default:
					break;
			}
		} else {
			// A null printer (nothing saved) still finishes on a separate thread, so the listener
			// is called asynchronously as on the other paths.
			new Thread() {
				@Override
				public void run() {
					listener.onFinished(Result.OK);
				}
			}.start();
		}
	}

	private void discoverEthernet(PrinterDiscoverCallback listener, Set<String> filter) {
		startEthernetDiscover(listener, filter, 15000);
	}

	/**
	 * Clears the shared discoveredPrinters list, although EthernetDiscover reports straight to the
	 * given listener and not through PrinterDiscoveryListener. Without a network the error is
	 * delivered on the caller's thread.
	 */
	private void startEthernetDiscover(PrinterDiscoverCallback listener, Set<String> filter, int timeout) {

		listener.resetState();

		if (hasNetwork()) {
			discoveredPrinters.clear();

			ethernetDiscover = new EthernetDiscover(context, timeout, listener, filter);
			ethernetDiscover.start();
		} else {
			Result result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_ETHERNET);
			listener.onFinished(result);
		}

	}

	/**
	 * Collects events from every thread in a combined round. It merges duplicate devices, attaches
	 * SANE scanners to new printers, records each thread as running (0) or done (2), and reports
	 * onFinished to the wrapped callback once all are done.
	 */
	private class PrinterDiscoveryListener implements DiscoverListener {

		private PrinterDiscoverCallback callback;
		private HashMap<String, Integer> discoverStates;
		private int timeout;

		public PrinterDiscoveryListener(PrinterDiscoverCallback listener, int timeout) {
			callback = listener;
			this.timeout = timeout;

			discoverStates = new HashMap<String, Integer>();
		}

		@Override
		public void onPrinterFound(PrintDevice punter) {

			synchronized (discoveredPrinters) {
				boolean changeCheck = false;
				boolean unique = true;
				Iterator<PrintDevice> currentIterator = discoveredPrinters.iterator();
				while (currentIterator.hasNext()) {
					PrintDevice currentPrinter = currentIterator.next();
					if (punter.equals(currentPrinter)) {
						if ((((Printer) currentPrinter).mergeFrom(punter))) {
							callback.onPrintersUpdated(discoveredPrinters);
						}
						unique = false;
					}
				}
				// Merging can make two existing entries equal, so every pair is compared again.
				// After a removal j is decremented so that the entry shifted into slot j is also
				// checked; for example [A,B,A'] merges A' into A, and the list becomes [A,B].
				if (!unique) {
					for (int i = 0; i < discoveredPrinters.size(); i++) {
						for (int j = i + 1; j < discoveredPrinters.size(); j++) {
							if (discoveredPrinters.get(i).equals(discoveredPrinters.get(j))) {
								((Printer) discoveredPrinters.get(i)).mergeFrom(discoveredPrinters.get(j));
								discoveredPrinters.remove(j);
								j--;
								changeCheck = true;
							}
						}
					}
					if (changeCheck)
						callback.onPrintersUpdated(discoveredPrinters);
				}
				if (unique) {
					discoveredPrinters.add(punter);
					callback.onPrintersUpdated(discoveredPrinters);
					// A status of 0 means the native SANE library is loaded, the same test
					// initSane uses; the vendor data must also be loaded for this round.
					if (SaneNative.libStatus() == 0 && saneVendors != null && saneDrivers != null) {
						if (punter.getType() == 0) {
							Printer printer = (Printer) punter;
							String modelLower = printer.model.toLowerCase();
							String titleLower = printer.getTitle().toLowerCase();
							DriverPackage.SaneVendor vendor = null;
							for (Map.Entry<String, DriverPackage.SaneVendor> svItem : saneVendors.entrySet()) {
								// The first vendor whose key occurs in the lowercased title or
								// model wins, in the iteration order of the map.
								if (titleLower.contains(svItem.getKey()) || modelLower.contains(svItem.getKey())) {
									vendor = svItem.getValue();
									break;
								}
							}
							if (vendor != null) {
								try {
									// The vendor maps the printer's primary address to a scanner
									// address; a null address is only logged.
									String saneAddress = vendor.getScannerAddress(printer.getPrimaryAddress());
									if (saneAddress != null) {
										if (!printer.hasSaneScanner())
											Memory.log("TAG", "PrinterReceived scan saneopen, " + saneAddress);
										if (!printer.hasSaneScanner() && !vendor.isExcluded(modelLower)
												&& printer.mergeFrom(SaneNative.printerFromPID(new String("sane://" + saneAddress + "|TITLE:" + printer.title + "|VENDOR:" + vendor.getName() + "|MODEL:" + printer.model + "|.scanner")))) {
											callback.onPrintersUpdated(discoveredPrinters);
										}
									} else
										Memory.log("TAG", "!!! PrintersManager PrinterReceived: name is NULL");
								} catch (Exception e1) {
									e1.printStackTrace();
								} catch (Throwable t) {
									t.printStackTrace();
								}
							}
						}
					}
				}
				// With the timeout of 1000 used by discoverDirect, the round stops once two
				// printers are known, and timeout becomes -1 so that the stop runs only once.
				if (timeout == 1000 && discoveredPrinters.size() > 1) {
					stopDiscovery();
					timeout = -1;
				}
			}
		}

		@Override
		public void onDiscoverStart(String thread) {
			synchronized (discoverStates) {
				if (thread != null)
					discoverStates.put(thread, 0);
				else {
					callback.resetState();
				}
			}
		}

		@Override
		public void onDiscoverDone(String thread) {
			synchronized (discoverStates) {
				discoverStates.put(thread, 2);

				boolean done = true;
				if (discoverStates.containsValue(0)) {
					done = false;
				}
				if (done) {
					if (discoverThreads.size() == discoverStates.size()) {
						clearSaneDrivers();
						callback.onFinished(Result.OK);
					}
				}
			}
		}

	}

	/**
	 * Follows a cloud discovery for one saved printer: the first sighting marks it online and
	 * ready, and later sightings merge new data. On finish, the first transport whose id is in the
	 * printer's id set is set up; in every other case the current printer is cleared and OK is
	 * still reported.
	 */
	private class CloudDiscoveryCallback implements CloudCallback {

		private PrintDevice printer;
		private boolean ready;
		private boolean online;
		private InstallListener listener;

		public CloudDiscoveryCallback(PrintDevice p, InstallListener l) {
			printer = p;
			listener = l;
		}

		/**
		 * Account names are passed on Base64-encoded.
		 */
		@Override
		public String encodeAccount(String account) {
			return Base64Util.encode(account);
		}

		@Override
		public void resetState() {
			ready = false;
			online = false;
		}

		@Override
		public void onIntent(Intent intent) {
			// Clearing ready while online stays set means onFinished neither sets up nor reports
			// for this round.
			ready = false;
		}

		@Override
		public void onPrintersUpdated(List<PrintDevice> printers) {
			if (printers.contains(printer)) {
				if (!ready) {
					((Printer) printer).online = true;
					ready = true;
					online = true;
				}
				((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
			}
		}

		@Override
		public void onFinished(Result result) {
			// A failed discovery is still reported to the listener as OK, after the current
			// printer has been cleared.
			if (result == Result.OK) {
				if (online) {
					if (ready) {
						if (printer != null) {
							for (TransportEntry transport : printer.getTransportTypes()) {
								if (((Printer) printer).id.contains(((TransportType) transport).getId())) {
									setupPrinterAsync((TransportType) transport, (Printer) printer, false, listener);
									return;
								}
							}

							setCurrentPrinter(null);
							listener.onFinished(Result.OK);
						}
					}
				} else {
					setCurrentPrinter(null);
					listener.onFinished(Result.OK);
				}
			} else {

				setCurrentPrinter(null);
				listener.onFinished(Result.OK);
			}
			busy = true;
		}

	}

	/**
	 * Same flow as CloudDiscoveryCallback, except that the printer is not marked online and
	 * messages and data events are ignored.
	 */
	private class BusinessDiscoveryCallback implements ActionCallback {

		private PrintDevice printer;
		private boolean ready;
		private boolean online;
		private InstallListener listener;

		public BusinessDiscoveryCallback(PrintDevice p, InstallListener l) {
			printer = p;
			listener = l;
		}

		@Override
		public void onMessage(String message) {
		}

		@Override
		public void resetState() {
			ready = false;
			online = false;
		}

		@Override
		public void onPrintersUpdated(List<PrintDevice> printers) {
			if (printers.contains(printer)) {
				if (!ready) {
					ready = true;
					online = true;
				}
				((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));
			}
		}

		@Override
		public void onFinished(Result result) {
			if (result == Result.OK) {
				if (online) {
					if (ready) {
						if (printer != null) {
							for (TransportEntry transport : printer.getTransportTypes()) {
								if (((Printer) printer).id.contains(((TransportType) transport).getId())) {
									setupPrinterAsync((TransportType) transport, (Printer) printer, false, listener);
									return;
								}
							}

							setCurrentPrinter(null);
							listener.onFinished(Result.OK);
						}
					}
				} else {
					setCurrentPrinter(null);
					listener.onFinished(Result.OK);
				}
			} else {

				setCurrentPrinter(null);
				listener.onFinished(Result.OK);
			}
			busy = true;
		}

		@Override
		public void onDataReceived(Map data) {
		}
	}

	/**
	 * Used for printers found again over the combined, Bluetooth, Ethernet and Wi-Fi Direct
	 * discoveries. onPrintersUpdated can set up early, once enough transports are known, on the
	 * last used transport. onFinished otherwise tries the last used transport first and then any
	 * transport that matches. Setting up early clears ready, so onFinished does not set up a
	 * second time.
	 */
	private class PrinterInitCallback implements PrinterDiscoverCallback {
		private PrintDevice printer;
		private boolean ready;
		private boolean online;
		private InstallListener listener;
		private boolean force;

		public PrinterInitCallback(PrintDevice p, boolean force, InstallListener l) {
			printer = p;
			listener = l;
			this.force = force;
		}

		@Override
		public void resetState() {
			ready = false;
			online = false;
		}

		@Override
		public void onPrintersUpdated(List<PrintDevice> printers) {
			if (printers.contains(printer)) {
				if (!ready) {
					((Printer) printer).online = true;
					ready = true;
					online = true;
				}
				((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));

				List<TransportEntry> transports = printer.getTransportTypes();

				// Waits for as many transports as the printer has ids, capped at 12; for example 3
				// ids wait for 3 transports, and 20 ids wait for 12.
				int maxTransports = 12;
				if (((Printer) printer).id.size() <= 12) {
					maxTransports = ((Printer) printer).id.size();
				}

				boolean hasSaneScan = ((Printer) printer).hasSaneScanner();

				if (transports.size() >= maxTransports) {
					boolean complete = false;
					for (TransportEntry transport : transports) {
						// A transport qualifies only if its id belongs to the saved printer and
						// its name equals the transport used last time.
						if (((Printer) printer).id.contains(((TransportType) transport).getId()) && transport.getName().equals(printer.getCurrentTransportTypeName())) {
							ready = false;
							setupPrinterAsync((TransportType) transport, (Printer) printer, force, listener);
							complete = true;
						}
						if (hasSaneScan) {
							if (((TransportType) transport).getId().startsWith("sane://")) {
								ready = false;
							}
						}
						// Once setup has started on a printer without a scanner, every discovery
						// kind is stopped so that no further updates arrive.
						if (complete && !hasSaneScan) {
							stopDiscovery();
							stopBluetoothDiscover();
							stopWifiDirectDiscover();
							return;
						}
					}
				}
			}
		}

		@Override
		public void onFinished(Result result) {
			// Makes at most two passes: the first accepts only the last used transport name, and
			// the second accepts any transport whose id is in the printer's set. For example, with
			// transports [ipp, raw], raw last used and both ids saved, raw is chosen. If neither
			// pass matches, the current printer is cleared and OK is reported.
			if (result == Result.OK) {
				if (online) {
					if (ready) {
						if (printer != null) {
							List<TransportEntry> transports = printer.getTransportTypes();
							boolean complete = false;
							while (true) {
								// first pass only accepts the last used transport, second pass any
								for (TransportEntry transport : transports) {
									int match = 1;
									if (!complete && !transport.getName().equals(printer.getCurrentTransportTypeName())) {
										match = 0;
									}
									if (((Printer) printer).id.contains(((TransportType) transport).getId()) && match == 1) {
										setupPrinterAsync((TransportType) transport, (Printer) printer, force, listener);
										return;
									}
								}
								if (complete) {
									setCurrentPrinter(null);
									listener.onFinished(Result.OK);
									break;
								}
								complete = true;
							}
						}
					}
				} else {
					// The printer never appeared, so the listener receives DISCOVER_ERROR with
					// ERROR_PRINTER_OFF_NETWORK_UNREACHABLE.
					setCurrentPrinter(null);
					Result r = Result.DISCOVER_ERROR;
					r.setType(ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE);
					listener.onFinished(r);
				}
			} else {

				// A failed discovery result is passed on unchanged, after the current printer has
				// been cleared.
				setCurrentPrinter(null);
				listener.onFinished(result);
			}
			busy = true;
		}
	}

	/**
	 * Used for type-3 printers over the scanner network discovery. The first update that contains
	 * the printer sets up the first transport whose id matches, with no preference for the last
	 * one used. onFailure clears the current printer and reports OK.
	 */
	private class PrinterSetupCallback implements DiscoverCallbacks {
		private PrintDevice printer;
		private boolean ready;
		private boolean online;
		private InstallListener listener;
		private boolean force;

		public PrinterSetupCallback(PrintDevice p, boolean force, InstallListener l) {
			printer = p;
			listener = l;
			this.force = force;
		}

		@Override
		public void resetState() {
			ready = false;
			online = false;
		}

		@Override
		public void onServicesFound(List<DiscoveredService> services) {
		}

		@Override
		public void onPrintersUpdated(List<PrintDevice> printers) {
			if (printers.contains(printer)) {
				if (!ready) {
					((Printer) printer).online = true;
					ready = true;
					online = true;
				}
				((Printer) printer).mergeFrom(printers.get(printers.indexOf(printer)));

				List<TransportEntry> transports = printer.getTransportTypes();
				// Clearing ready before setup keeps onFinished from starting a second setup.
				for (TransportEntry transport : transports) {
					if (((Printer) printer).id.contains(transport.getId())) {
						ready = false;
						setupPrinterAsync((TransportType) transport, (Printer) printer, force, listener);
						return;
					}
				}
			}
		}

		@Override
		public void onFinished(Result result) {
			if (result == Result.OK) {
				if (online) {
					if (ready) {
						if (printer != null) {
							for (TransportEntry transport : printer.getTransportTypes()) {
								if (((Printer) printer).id.contains(transport.getId())) {
									setupPrinterAsync((TransportType) transport, (Printer) printer, force, listener);
									return;
								}
							}

							setCurrentPrinter(null);
							listener.onFinished(Result.OK);
						}
					}
				} else {
					setCurrentPrinter(null);
					listener.onFinished(Result.OK);
				}
			} else {

				setCurrentPrinter(null);
				listener.onFinished(Result.OK);
			}
			busy = true;
		}

		/**
		 * Returns null after the listener has been told OK and the current printer cleared.
		 */
		@Override
		public String onFailure() {
			setCurrentPrinter(null);
			listener.onFinished(Result.OK);
			return null;
		}
	}

	/**
	 * Prepares the first transport of a Wi-Fi Direct printer; any exception, including a wrong
	 * transport class or an empty list, is printed and ignored.
	 */
	private void initTransport(Printer printer) {

		try {
			TransportType transport = (TransportType) printer.getTransportTypes().get(0);
			WiFiDirectTransport trans = (WiFiDirectTransport) transport.getTransport();
			trans.init(printer);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * On a new thread it connects the transport in blocking mode (type 12 skips the connect),
	 * creates a driver through DriverManager with a listener that ignores progress, and attaches
	 * it. Success records the transport name and makes the printer current. A driver that fails to
	 * attach gives ERROR_LIBRARY_PACK_NOT_INSTALLED and leaves the current printer unchanged. Any
	 * exception gives ERROR_TRANSPORT with the exception message and then clears the current
	 * printer.
	 */
	private void setupPrinterAsync(final TransportType transport, final Printer printer, final boolean firstConnect, final InstallListener listener) {
		new Thread() {
			@Override
			public void run() {

				// Only the first setup after connectPrinter or loadSavedPrinter sets the flag
				// without a callback; any later one calls onStart again.
				if (busy) {
					listener.onStart();
				} else {
					busy = true;
				}

				Transport printerTrans = transport.getTransport();
				try {
					if (printer.getType() != 12) {
						printerTrans.setBlocking(true);
						printerTrans.connect();
					}

					// The transport name is saved with the printer so that the next initPrinter
					// can prefer the same transport.
					if (printer.attachDriver(driverManager.createDriver(transport, printer, new InstallListener() {
						@Override
						public void onStart() {
						}

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onFinished(Result result) {
						}
					}))) {
						printer.setCurrentTransportTypeName(transport.getName());
						setCurrentPrinter(printer);
						listener.onFinished(Result.OK);
					} else {
						Result result = Result.SETUP_ERROR;
						result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
						listener.onFinished(result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Result result = Result.SETUP_ERROR;
					ResultType type = ResultType.ERROR_TRANSPORT;
					type.setMessage(e.getMessage());
					result.setType(type);
					listener.onFinished(result);
					setCurrentPrinter(null);
				}
			}
		}.start();
	}

	/**
	 * Returns null while no driver is attached, for example after loadSavedPrinter and before its
	 * setup thread has finished.
	 */
	public PrintDevice getCurrentPrinter() {
		if (currentPrinter != null && ((Printer) currentPrinter).isDriverAttached()) {
			return currentPrinter;
		} else {
			return null;
		}
	}

	/** The current printer when it has a scanner (the device the older scan screens work on), else null. */
	public Printer getScanner() {
		Printer printer = (Printer) getCurrentPrinter();
		return printer != null && !printer.hasNoScanner() ? printer : null;
	}

	/**
	 * Returns a copy without the current printer, so changes to it do not reach the stored list.
	 */
	public List<PrintDevice> getRecentPrinters() {
		List<PrintDevice> recentList = new LinkedList<PrintDevice>();
		recentList.addAll(recentPrinters);
		if (currentPrinter != null)
			recentList.remove(currentPrinter);
		return recentList;
	}

	/**
	 * Stored in a static field, so the listener is shared by all instances and is the one renewSls
	 * calls.
	 */
	public void setWelcomeListener(WelcomeListener listener) {
		welcomeListener = listener;
	}

	/**
	 * Reads the whole file into a buffer sized from the file length and decodes it with the
	 * platform default charset.
	 */
	private static String readFileText(File file) throws IOException {
		RandomAccessFile rf = new RandomAccessFile(file, "r");
		byte[] buffer = new byte[(int) rf.length()];
		rf.readFully(buffer);
		rf.close();
		return new String(buffer);
	}

	/**
	 * Writes a random UUID as text, so the id stays the same until the app's files directory is
	 * cleared.
	 */
	private static void createInstallationId(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	private boolean discoverWifiDirect(PrinterDiscoverCallback listener, Set<String> filter) {
		return startWifiDirectDiscover(listener, filter, getAdvancedSettings().getInt("timeout_wifidirect_discover"));
	}

	/**
	 * Same rules as startBluetoothDiscover: false while the previous thread is alive, true
	 * otherwise, with the unsupported case reported through onFinished on the caller's thread.
	 */
	private boolean startWifiDirectDiscover(PrinterDiscoverCallback listener, Set<String> filter, int timeout) {

		boolean startDiscover = true;

		if (wifiDirectDiscover != null) {
			startDiscover = !wifiDirectDiscover.isAlive();
		}

		if (startDiscover) {

			if (WifiDirectSupport.isSupported()) {
				listener.resetState();
				new Thread() {
					@Override
					public void run() {
						wifiDirectDiscover = new WifiDirectDiscover(context, timeout, listener, filter);
						wifiDirectDiscover.start();
					}
				}.start();
			} else {
				Result result = Result.DISCOVER_ERROR;
				result.setType(ResultType.ERROR_WIFIDIRECT);
				listener.onFinished(result);
			}

		}

		return startDiscover;
	}

	/**
	 * Keeps the first 255 characters, so a 300-character value is cut to 255; shorter values are
	 * copied unchanged, and null throws.
	 */
	private static String truncate(String value) {
		if (value.length() > 255) {
			String result = new String(value.substring(0, 255));
			return result;
		}
		return new String(value);
	}


	/**
	 * A printer whose driver is already attached becomes current and finishes on the caller's
	 * thread; any other printer resets busy, gets onStart, and is found again through initPrinter.
	 */
	public void connectPrinter(PrintDevice printer, boolean firstConnect, InstallListener listener) {

		if (((Printer) printer).isDriverAttached()) {
			setCurrentPrinter(printer);
			listener.onFinished(Result.OK);
		} else {

			busy = false;
			listener.onStart();

			initPrinter(printer, firstConnect, listener);

		}

	}

	/**
	 * Counts the network interfaces; any exception, including one from an empty result, is
	 * reported and treated as having a network, and zero interfaces also count as having one.
	 */
	public static boolean hasNetwork() {
		try {
			int ifCount = 0;

			for (Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces(); eni.hasMoreElements(); ifCount++) {
				eni.nextElement();
			}
			if (ifCount == 1) // a single interface counts as no network
				return false;
		} catch (Exception e) {
			reportError(e);
		}
		return true;
	}

	/**
	 * Returns the same answer as hasNetwork.
	 */
	public static boolean checkEthernetInterfaces() {
		return hasNetwork();
	}

	/** "gd" when the campaign runs the app in a Good Dynamics container (see SecureWrapper). */
	public static String getSecureMode() {
		return getCampaignId();
	}

	public static String getDeviceID() {
		return getDeviceId2();
	}

	/**
	 * Synchronized, so concurrent first calls create the file only once; any failure to create or
	 * read it is rethrown as a RuntimeException.
	 */
	public static synchronized String getInstallationId() {
		if (installationId == null) {
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			try {
				if (!installation.exists()) {
					createInstallationId(installation);
				}
				installationId = readFileText(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return installationId;
	}

	/**
	 * Joins the telephony device id, Build.SERIAL and "**" plus ANDROID_ID, removing spaces and
	 * backslashes after each step. Each step has its own catch, so one failure only drops that
	 * part; a null telephony id adds the text "null". For example, a failed telephony step, serial
	 * ABC and id x1 give "ABC**x1".
	 */
	public static String getDeviceId2() {
		String uniqueID = "";
		try {
			uniqueID = uniqueID + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			uniqueID = uniqueID.replace(" ", "");
			uniqueID = uniqueID.replace("\\", "");
			uniqueID = uniqueID.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		try {
			uniqueID = uniqueID + Build.SERIAL;
			uniqueID = uniqueID.replace(" ", "");
			uniqueID = uniqueID.replace("\\", "");
			uniqueID = uniqueID.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}
		try {
			uniqueID = uniqueID + "**" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			uniqueID = uniqueID.replace(" ", "");
			uniqueID = uniqueID.replace("\\", "");
			uniqueID = uniqueID.replace("\\\\", "");
		} catch (Throwable e) {
			e.printStackTrace();
			reportError(e);
		}

		// The installation id is used only when every step has failed, because the third step
		// always adds "**".
		if (uniqueID.equals("")) {
			try {
				uniqueID = uniqueID + PrintersManager.getInstallationId();
			} catch (Throwable t) {
				t.printStackTrace();
				reportError(t);
			}
		}

		return uniqueID;
	}

	/**
	 * Tries, in order: the stored campaign_id, the first line of the CID asset, and a CID entry
	 * inside the first /system/app file whose lowercased name contains the fixed fragment.
	 * Whatever is found, including "", is stored, and since "" is not null later calls return it
	 * without searching again.
	 */
	public static String getCampaignId() {
		String cid = PreferenceManager.getDefaultSharedPreferences(context).getString("campaign_id", null);
		if (cid == null) {
			try {
				// A missing asset is expected and is skipped without a report; other read errors
				// are reported.
				DataInputStream in = new DataInputStream(context.getAssets().open("CID"));
				String line = in.readLine();
				in.close();
				if ((line != null) && (line.length() > 0))
					cid = line;
			} catch (FileNotFoundException e) {
			} catch (Exception e) {
				e.printStackTrace();
				reportError(e);
			}
		}
		if (cid == null) {
			try {
				File path = new File("/system/app");
				File[] fileList = path.listFiles();
				if (fileList != null) {
					for (int x = 0; x < fileList.length; x++) {
						// Only the first file that matches is opened, and the search ends after it
						// whether or not it holds a CID entry.
						if (fileList[x].getName().toLowerCase().indexOf("printhand") >= 0) {
							FileInputStream fin = new FileInputStream(fileList[x]);
							ZipInputStream zin = new ZipInputStream(fin);
							ZipEntry zipEntry;
							while ((zipEntry = zin.getNextEntry()) != null) {
								if (zipEntry.getName().endsWith("CID")) {
									DataInputStream in = new DataInputStream(zin);
									String line = in.readLine();
									in.close();
									if ((line != null) && (line.length() > 0))
										cid = line;
									break;
								}
							}
							fin.close();
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				reportError(e);
			}
		}
		if (cid == null) {
			cid = "";
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("campaign_id", cid);
		editor.commit();
		return cid;
	}

	/**
	 * Keeps only the packages that install successfully and whose category is not "SANE", then
	 * builds the vendor map from those. An IOException from the vendor step leaves saneVendors
	 * null, so onPrinterFound skips scanner matching for the round.
	 */
	private void loadSaneDrivers() {
		try {
			saneDrivers = DriverPackage.list(context);
			Iterator<DriverPackage> iterator = saneDrivers.iterator();
			while (iterator.hasNext()) {
				final DriverPackage driver = iterator.next();
				if (!installDriver((BackendBase) driver) || driver.getCategory().equals("SANE"))
					iterator.remove();
			}
			saneVendors = DriverPackage.listSaneVendors(context, saneDrivers);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when a combined round finishes, so each round loads a fresh set through initSane.
	 */
	private void clearSaneDrivers() {
		if (saneVendors != null) {
			saneVendors.clear();
			saneVendors = null;
		}
		if (saneDrivers != null) {
			saneDrivers.clear();
			saneDrivers = null;
		}
	}

	/**
	 * Runs the scanner discovery without a filter and with the default timeout, and returns the
	 * handle of the started thread.
	 */
	public DiscoverHandle discoverScan(DiscoverCallbacks listener) {
		return startNetworkDiscover(listener, null);
	}

	/**
	 * Unlike discoverScan, the thread is configured with the remote server parameters but is not
	 * started here.
	 */
	public DiscoverHandle discoverSaneScanner(DiscoverCallbacks listener, String saneserverAddress, String saneserverPort, String saneAuth, String saneDomain) {
		networkDiscover = new SaneDiscover(context, 15000, listener, null);
		((SaneDiscover) networkDiscover).setRemoteParams(saneserverAddress, saneserverPort, saneAuth, saneDomain);
		return (DiscoverHandle) networkDiscover;
	}

	/**
	 * For each asset named drv_* under printservice, adds its first line, a '|' and its size as
	 * given by available(), for example "1.2.3|40960". Any IOException stops the scan and returns
	 * the entries gathered so far.
	 */
	public List<String> listDriverAssets() {
		List<String> result = new ArrayList<String>();
		try {
			AssetManager assets = context.getAssets();
			String fileList[] = assets.list("printservice");
			for (String fileName : fileList) {
				if (fileName.startsWith("drv_")) {
					InputStream in = assets.open("printservice/" + fileName);
					int fileSize = in.available();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					String fileVer = br.readLine();
					result.add(fileVer + "|" + fileSize);
					br.close();
					in.close();
				}
			}
		} catch (IOException e) {
			reportError(e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Saves the list only when an entry was actually removed.
	 */
	public void removeRecentPrinter(PrintDevice printer) {
		if (printer != null) {
			if (recentPrinters != null) {
				if (recentPrinters.contains(printer)) {
					if (recentPrinters.remove(printer)) {
						Memory.saveRecentPrinters(recentPrinters);
					}
				}
			}
		}
	}

	/**
	 * On a new thread it connects the transport (type 12 skips the connect), installs the driver
	 * package through setupDriver, then creates and attaches the driver. Every outcome is reported
	 * to the optional listener. OK is reported even when attachDriver returns false, and in that
	 * case the current printer is left unchanged.
	 */
	public void addPrinterWithTransport(final PrintDevice pd, final DriverOption option, final TransportEntry transportEntry, final boolean disable_installer, final InstallListener listener) {
		new Thread() {
			@Override
			public void run() {

				// Same busy rule as in setupPrinterAsync, except that a null listener is allowed.
				if (busy) {
					if (listener != null) {
						listener.onStart();
					}
				} else {
					busy = true;
				}

				try {
					Transport transport = null;
					transport = ((TransportType) transportEntry).getTransport();

					if (pd.getType() != 12) {
						transport.setBlocking(true);
						transport.connect();
					}

					try {
						// setupDriver may install a package and reports to the caller's listener;
						// when it returns false, ERROR_LIBRARY_PACK_NOT_INSTALLED is reported.
						if (driverManager.setupDriver((DriverDescription) option, disable_installer, listener)) {
							try {
								if (((Printer) pd).attachDriver(driverManager.createDriver((DriverDescription) option, transport))) {
									((Printer) pd).setCurrentTransportTypeName(transportEntry.getName());
									setCurrentPrinter(pd);
								}

								if (listener != null)
									listener.onFinished(Result.OK);
							} catch (Exception e) {
								e.printStackTrace();
								// The current printer is cleared only when the installer was
								// disabled; otherwise it keeps its previous value.
								if (disable_installer)
									setCurrentPrinter(null);
								final Result result = Result.SETUP_ERROR;
								ResultType type = ResultType.ERROR_DRIVER;
								type.setMessage(e.getMessage());
								result.setType(type);
								if (listener != null)
									listener.onFinished(result);
							}
						} else {
							final Result result = Result.SETUP_ERROR;
							result.setType(ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED);
							if (listener != null)
								listener.onFinished(result);
						}
					} catch (Exception e) {
						e.printStackTrace();
						final Result result = Result.SETUP_ERROR;
						// An exception from setupDriver whose message is exactly "no connection"
						// becomes ERROR_NO_CONNECTION; every other message becomes
						// ERROR_LIBRARY_PACK_INSTALLATION.
						if ("no connection".equals(e.getMessage())) {
							result.setType(ResultType.ERROR_NO_CONNECTION);
						} else {
							result.setType(ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
						}
						if (listener != null)
							listener.onFinished(result);
					}

				} catch (Exception e) {
					// Errors from connecting the transport clear the current printer, carry the
					// exception message in ERROR_TRANSPORT, and are also sent to the error
					// reporter.
					e.printStackTrace();
					setCurrentPrinter(null);
					final Result result = Result.SETUP_ERROR;
					ResultType type = ResultType.ERROR_TRANSPORT;
					type.setMessage(e.getMessage());
					result.setType(type);
					if (listener != null) {
						listener.onFinished(result);
					}
					reportError(e);
				}
			}

		}.start();
	}

	/**
	 * On a new thread it maps each transport of the printer to its driver options and always calls
	 * onTransportsLoaded, with a partial map if an exception or OutOfMemoryError stops the loop.
	 */
	public void loadTransports(final PrintDevice pd, final TransportListCallback callback) {
		new Thread() {
			@Override
			public void run() {
				callback.resetState();
				// Insertion order (accessOrder false) keeps the transports in the printer's own
				// order.
				LinkedHashMap<TransportEntry, List<DriverOption>> transports = new LinkedHashMap<TransportEntry, List<DriverOption>>(10, 0.75f, false);
				try {
					// Wi-Fi Direct transports are prepared before their driver options are
					// requested.
					if (12 == pd.getType()) {
						initTransport((Printer) pd);
					}
					for (TransportEntry transportEntry : pd.getTransportTypes()) {
						List<DriverOption> driverOptions = driverManager.getDriverOptions((TransportType) transportEntry, (Printer) pd);
						// Transports whose options are null are left out of the map, while empty
						// lists are kept.
						if (driverOptions != null) {
							transports.put(transportEntry, driverOptions);
						}
					}
				} catch (Exception e1) {
					reportError(e1);
				} catch (OutOfMemoryError t) {
					reportError(t);
				}

				callback.onTransportsLoaded(transports);
			}
		}.start();
	}

	/**
	 * Restores the recent and current printers from Memory, then finds the saved printer again;
	 * with nothing saved the listener still gets OK, on a separate thread.
	 */
	public void loadSavedPrinter(InstallListener listener) {
		busy = false;
		listener.onStart();
		recentPrinters = Memory.loadRecentPrinters();
		currentPrinter = Memory.loadCurrentPrinter();
		initPrinter(currentPrinter, false, listener);
	}

	/**
	 * On failure, an empty list is delivered, so the callback always receives onPrintersUpdated
	 * exactly once after resetState.
	 */
	public void loadDrivers(final TransportEntry transportEntry, final DriverListCallback driverListCallback) {
		new Thread() {
			@Override
			public void run() {
				driverListCallback.resetState();
				try {
					driverListCallback.onPrintersUpdated(driverManager.listDrivers((TransportType) transportEntry));
				} catch (Exception e) {
					e.printStackTrace();
					reportError(e);
					Vector<DiscoveredItem> result = new Vector<DiscoveredItem>();
					driverListCallback.onPrintersUpdated(result);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					reportError(e);
					Vector<DiscoveredItem> result = new Vector<DiscoveredItem>();
					driverListCallback.onPrintersUpdated(result);
				}
			}
		}.start();
	}

	/**
	 * Affects only the combined round; Bluetooth, Wi-Fi Direct, Ethernet, cloud and scanner
	 * threads keep running.
	 */
	public void stopDiscovery() {
		synchronized (discoverThreads) {
			for (DiscoverThread discoverThread : discoverThreads) {
				if (discoverThread.isAlive()) {
					discoverThread.destroy();
				}
			}
		}
	}

	/**
	 * Calls destroy on the last Bluetooth thread even if it has already finished.
	 */
	public void stopBluetoothDiscover() {
		if (bluetoothDiscover != null) {
			bluetoothDiscover.destroy();
		}
	}

	public void stopWifiDirectDiscover() {
		if (wifiDirectDiscover != null) {
			wifiDirectDiscover.destroy();
		}
	}

	/**
	 * Saves the id and runs the subscription check, which is the non-full mode of checkLicense.
	 */
	public void setLicense(String tid, ISetLicenseCallback callback) {
		saveLicenseTid(tid, callback, false);
	}

	/**
	 * Saves the id and runs the full license check.
	 */
	public void setLicenseAndCheck(String tid, ISetLicenseCallback callback) {
		saveLicenseTid(tid, callback, true);
	}

	public void discoverCloudWithToken(String account, String token, CloudCallback callback) {
		discoverCloud(account, token, callback, 15000);
	}

	public void discoverBusinessWithSsl(String username, String password, String server, boolean protect, ActionCallback callback) {
		discoverBusinessServer(username, password, server, protect, callback, 15000);
	}

	/**
	 * Unlike discoverBusinessServer, this neither saves the connection details nor keeps the
	 * thread in businessDiscover.
	 */
	public void discoverBusinessFull(String username, String password, String server, boolean protect, String iid, String pid, String name, String userPrintersSelectionViewTitle, String flcFileName,
			String slcFileName, String outFileName, String customerName, String jobFileName, ActionCallback callback) {
		callback.resetState();
		new DiscoverBusiness(context, 15000, preferences, "PHb4Android", username, password, server, protect, iid, pid, name, userPrintersSelectionViewTitle, flcFileName,
				slcFileName, outFileName, customerName, jobFileName, callback).start();
	}

	/**
	 * The thread is not kept, so the stop methods cannot reach it.
	 */
	public void discoverBusinessByName(String name, boolean protect, ActionCallback callback) {
		new DiscoverBusiness(context, 15000, name, protect, callback).start();
	}

	/**
	 * Runs an unfiltered combined round with the configured timeout; returns false while an
	 * earlier round is still running.
	 */
	public boolean discoverWifi(PrinterDiscoverCallback listener) {
		return startDiscover(listener, null, getAdvancedSettings().getInt("timeout_wifi_discover"), DiscoverScanMode.NORMAL_MODE);
	}

	/**
	 * Sets up the backend with the installer enabled and ignores progress.
	 */
	public boolean installDriver(BackendBase backend) {
		return driverManager.setupBackend(backend, false, new InstallListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onFinished(Result result) {
			}
		});
	}

	/**
	 * The cast requires a DriverPackage; its own requirements are checked, and queryUpdate is
	 * passed through.
	 */
	public boolean installDriverChecked(BackendBase driver, boolean queryUpdate) throws Exception {
		return driverManager.setupBackendChecked(driver, ((DriverPackage) driver).getRequirements(), false, null, queryUpdate);
	}

	/**
	 * Once the backend is set up the SANE configuration is written; an IOException from that step
	 * is only printed, and true is still returned.
	 */
	public boolean installSaneDriver(DriverPackage sanePack, boolean disable_installer, InstallListener listener) {
		if (driverManager.setupBackend(sanePack, disable_installer, listener)) {
			try {
				setupSaneDriver(sanePack);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * For a base package, every non-base package found is set up and gets its configuration
	 * written first; then the configuration of the given package is written. Errors set
	 * SETUP_ERROR but do not stop the loop, so the result is OK only if every step succeeded.
	 */
	public Result setupSaneDriver(DriverPackage pack) throws IOException {
		Result result = Result.OK;
		if (pack.isBase()) {
			List<DriverPackage> dependencies = DriverPackage.list(context, null, false);
			for (DriverPackage dep : dependencies) {
				if (dep.isBase())
					continue;
				boolean done = false;
				try {
					done = driverManager.setupBackendChecked(dep, dep.getRequirements(), false, new InstallListener() {

						@Override
						public void onStart() {
						}

						@Override
						public void onProgress(int progress) {
						}

						@Override
						public void onFinished(Result result) {
						}
					}, true);
				} catch (Exception e) {
					result = Result.SETUP_ERROR;
					e.printStackTrace();
					continue;
				}
				if (done) {
					Result res = writeSaneConfig(dep);
					if (res != Result.OK) {
						result = Result.SETUP_ERROR;
					}
				}
			}
		}
		Result res = writeSaneConfig(pack);
		if (res != Result.OK) {
			result = Result.SETUP_ERROR;
		}
		return result;
	}

	/**
	 * The timeout of 1000 makes PrinterDiscoveryListener stop the round once more than one printer
	 * has been found.
	 */
	public boolean discoverDirect(PrinterDiscoverCallback listener) {
		return startDiscover(listener, null, 1000, DiscoverScanMode.NO_DISCOVER);
	}

	/**
	 * Runs the Bluetooth discovery without a filter, returning false while a previous Bluetooth
	 * thread is alive.
	 */
	public boolean discoverEthernetOnly(PrinterDiscoverCallback listener) {
		return discoverBluetooth(listener, null);
	}

	public boolean discoverWifiDirectOnly(PrinterDiscoverCallback listener) {
		return discoverWifiDirect(listener, null);
	}

	public void discoverEthernetWithCallback(PrinterDiscoverCallback listener) {
		discoverEthernet(listener, null);
	}

	/**
	 * Each call builds a new type-11 printer with the PDF driver and one PDF transport, connects
	 * transport 0 with a listener that ignores progress, and makes it current, which moves the
	 * previous current printer into the recent list.
	 */
	public void addPdfPrinter() {
		Printer printer = new Printer(11);
		printer.model = "PDF Printer";
		printer.title = "PDF Printer";
		printer.description = "PDF Printer";
		printer.id.add("printer_pdf");
		printer.online = true;
		printer.owner = new User();
		printer.attachDriver(new DriverPDF(context));
		TransportType tt = new TransportTypePDF("pdf", "file.pdf");
		printer.addTransportType(tt);
		tt.getTransport();
		printer.connectTransport(0, new InstallListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onFinished(Result result) {
			}
		});

		// The transport name is saved so that getCurrentTransportTypeName matches the PDF
		// transport.
		printer.setCurrentTransportTypeName(tt.getName());
		setCurrentPrinter(printer);
	}

	/**
	 * Finds and installs the SANE package, asking for updates, and loads the native library only
	 * when its status is not already 0. When the status is 0 the driver list and vendor map are
	 * loaded and true is returned. Exceptions are printed and give false, but an
	 * UnsatisfiedLinkError reaches the caller, which startDiscover catches.
	 */
	public boolean initSane() throws UnsatisfiedLinkError {
		boolean libOk = false;
		try {
			DriverPackage sanePack = DriverPackage.findSane(context);
			if (installDriverChecked(sanePack, true)) {
				if (SaneNative.libStatus() != 0)
					SaneNative.saneInit(sanePack.getPath(), context);
				if (SaneNative.libStatus() == 0) {
					loadSaneDrivers();
					libOk = true;
				} else {
					Memory.log("PrintersManager", "discover SANE error: library not loaded");
				}
			}
		} catch (SaneNative.SaneException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return libOk;
	}

	public DriverManager getDriverManager() {
		return driverManager;
	}

	/**
	 * Only the name is given; startDiscover includes it in its error report when the native
	 * library fails to link.
	 */
	public String getSaneLibName() {
		return driverManager.getLibName();
	}

	public Pair<List<String>, List<String>> getDriverNames() {
		return driverManager.getDriverNames();
	}
}
