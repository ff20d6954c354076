/*
 * Finds printers through a business SOAP server. run checks for a network interface, then a
 * LoginThread sends a Login request with the username and password. On success it turns each
 * online printer element of the reply into a Printer with a business transport. The reply's token
 * goes to the callback's refreshToken and into preferences with the user login, the printers go to
 * printerFound, and finish ends each run that gets past the network check with OK or an error
 * result. The extra constructors only derive the server address, preferences or account before
 * delegating to the main one.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.SoapEnvelope;
import com.torrofen.printservice.data.SoapService;
import com.torrofen.printservice.ActionCallback;
import com.torrofen.printservice.util.User;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.transports.TransportTypeBusiness;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DiscoverBusiness extends Discover {

	public final static String defaultConnectionString = "http://server.example/paService.asmx";
	/**
	 * Static, so each constructor overwrites it for all instances; psService is created from it at
	 * construction, and login_ok reads it again when building each printer's transport.
	 */
	public static String connectionString = "";

	IDiscoverBusinessCallback discoverBusinessCallback;
	
	protected SoapService psService;
	
	private Vector<IPrinter> printers;
	private User user;
	
	private String userAgent;
	private SharedPreferences prefs;
	private String token;
	
	private String username;
	private String password;

	public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String username, String password, String server, IDiscoverBusinessCallback discoverBusinessCallback) {
		super(context, timeout, "business", null);
		this.prefs = prefs;
		// Appends the app version name; if that can't be read, getVersion returns the empty string
		// and the agent ends in a space.
		this.userAgent = userAgent + " " + getVersion();
		this.discoverBusinessCallback = discoverBusinessCallback;
		this.printers = new Vector<IPrinter>();

		this.username = username;
		this.password = password;

		DiscoverBusiness.connectionString = server;
		psService = new SoapService(connectionString, "PS4Android 10.6.7");
	}
	
	/** The search as PrintersManager starts it; with protect the server is asked over https. */
	public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String username, String password, String server, boolean protect, ActionCallback callback) {
		this(context, timeout, prefs, userAgent, username, password, protect && server.startsWith("http://") ? "https://" + server.substring(7) : server, callback);
	}

	/** The search for a print spot's server; the print spot's job details are not used by the search. */
	public DiscoverBusiness(Context context, int timeout, SharedPreferences prefs, String userAgent, String username, String password, String server, boolean protect,
			String iid, String pid, String name, String userPrintersSelectionViewTitle, String flcFileName, String slcFileName, String outFileName, String customerName,
			String jobFileName, ActionCallback callback) {
		this(context, timeout, prefs, userAgent, username, password, server, protect, callback);
	}

	/** The search of a server known by its name, with the account saved before. */
	public DiscoverBusiness(Context context, int timeout, String server, boolean protect, ActionCallback callback) {
		// Username and password come from the default preferences keys BusinessUsername and
		// BusinessPassword and are null when never saved.
		this(context, timeout, android.preference.PreferenceManager.getDefaultSharedPreferences(context), "PHb4Android",
				android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("BusinessUsername", null),
				android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("BusinessPassword", null), server, protect, callback);
	}

	@Override
	public void run() {
		// Without a network interface no thread starts, and finish gets an ethernet error at once.
		if (PrintersManager.checkEthernetInterfaces()) {
			// The login runs on its own thread, so this run returns before the callback learns the
			// outcome.
			new LoginThread().start();
		} else {
			Result result = Result.DISCOVER_ERROR;
			result.setType(ResultType.ERROR_ETHERNET);
			discoverBusinessCallback.finish(result);
		}
	}
	
	private String getVersion() {
		String ver = "";
		try {
			ver = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportThrowable(e);
		}
		return ver;
	}
	
	class LoginThread extends Thread {

		@Override
		public void run() {
			// Cleared first so a failed login leaves neither the previous user nor the previous
			// printers behind.
			user = null;
			printers = null;
			Result result = Result.OK;
			String last_error = null;
			try {
				SoapEnvelope rq = new SoapEnvelope("Login", "Param", "data");
				Element dat = rq.getDataRoot();
				dat.setAttribute("echo", "favorites");
				XmlUtils.appendElement(dat, "login", username);
				XmlUtils.appendElement(dat, "password", password);
				SoapEnvelope rs = psService.doAction(rq);
				dat = rs.getDataRoot();
				// Only the exact attribute value "true" counts as success; otherwise the reply's
				// first message node becomes the error text.
				if ("true".equals(dat.getAttribute("success"))) {
					login_ok(dat);
				} else {
					last_error = "Error: " + XmlUtils.getFirstNodeValue(dat, "message");
				}
			} catch (Exception e) {
				e.printStackTrace();
				last_error = e.getMessage();
			}
			
			// An error set above, from the reply or an exception, gives DISCOVER_ERROR with the
			// business printers type carrying the message; printerFound is called only when there
			// was none.
			if (last_error != null) {
				result = Result.DISCOVER_ERROR;
				ResultType resultType = ResultType.ERROR_BUSINESS_PRINTERS;
				resultType.setMessage(last_error);
				result.setType(resultType);
			} else {
				discoverBusinessCallback.printerFound(printers);
			}
			
			discoverBusinessCallback.finish(result);
			
		}
		
		private void login_ok(Element dat) {
			// The token goes to the callback before the printers are built and is also handed to
			// every transport created below.
			token = XmlUtils.getFirstNodeValue(dat, "token");
			
			discoverBusinessCallback.refreshToken(token);

			user = new User();
			user.loadFromElement(XmlUtils.getFirstElement(dat, "user"));

			printers = new Vector<IPrinter>();
			NodeList nl = dat.getElementsByTagName("printer");
			int z = nl.getLength();
			
			for (int i = 0; i < z; i++) {
				Printer printer = new Printer(8);
				Element el = (Element) nl.item(i);
				printer.loadDetails(user, el);
				// Offline printers are skipped; each online one gets a transport keyed by the
				// first id its getIds() returns.
				if (printer.online) {
					printer.addTransportType(new TransportTypeBusiness((String) printer.getIds().toArray()[0], connectionString, userAgent, token, el));
					printers.add(printer);
				}
			}
			
			// commit writes the token and login synchronously on this thread.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("token", token);
			editor.putString("login", user.login);
			editor.commit();

		}

	}

}
