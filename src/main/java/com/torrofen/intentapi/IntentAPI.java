/*
 * Wraps a bound remote printing service and the activities of the printing app for a client app.
 * runService binds by explicit component, trying one package and then a second, and the connection
 * stores the binder proxy in mService and hands the caller's IServiceCallback to the service. Most
 * query and print methods forward straight to mService, so they need a connected service first.
 * The UI methods instead start activities for result and need the context to be an Activity.
 * print(IDocument) combines both: it stores the document in the service before opening the print
 * screen.
 */
package com.torrofen.intentapi;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * This class provides access to PH service and document printing functiuonality. At first You HAVE to create the instance of the IntentAPI class passing the current context as parameter.
 * To start PH service, execute runService(IServiceCallback serviceCallback) method. IServiceCallback contains method which will be invoked when PH service will be started.
 *
 */
public class IntentAPI {
	
/**
 * Used to bind and unbind the service and, when it is an Activity, to start the printing screens;
 * the constructor stores it as given.
 */
protected Context context;

/**
 * Binder proxy, set on connect and cleared on disconnect; it stays null until the first
 * onServiceConnected, so the forwarding methods need a connection before they are called.
 */
private IIntentAPI mService = null;

/**
 * Kept locally so it can be told of connect, disconnect and non-Activity errors, and passed on to
 * the service once connected.
 */
private IServiceCallback serviceCallback;

private ServiceConnection mConnection = new ServiceConnection() {

	public void onServiceConnected(ComponentName className, IBinder service) {
		// The caller is notified before the callback is registered with the service; a
		// RemoteException from the caller's callback is only logged, so registration still runs.
		mService = IIntentAPI.Stub.asInterface(service);
		if (serviceCallback!=null) {
			try {
				serviceCallback.onServiceConnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		try {
			// Registers whatever was stored, including null, since runService and
			// setServiceCallback store their argument as given.
			mService.setServiceCallback(serviceCallback);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void onServiceDisconnected(ComponentName className) {
		// Cleared first so that code run from the caller's callback already sees the service as
		// gone.
		mService = null;
		if (serviceCallback!=null) {
			try {
				serviceCallback.onServiceDisconnected();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

};

// Request codes
/**
 * Request code for Your onActivityResult() method.
 */
private final static int REQUEST_CODE_PRINT_OBJECT = 123;

/**
 * Request code for Your onActivityResult() method.
 */
private final static int REQUEST_CODE_PRINT_DOCUMENT = 1234;

private final static int REQUEST_CODE_PRINTERS_SETUP = 12345;

private final static int REQUEST_CODE_PRINTER_SETTINGS = 12456;

// Actions
/**
 * Action for Intent.
 * Required extras: Uri.
 * Optional extras: description.
 */
public static final String ACTION_PRINT_OBJECT = "com.torrofen.printhand.action.printobject";

/**
 * Action for Intent.
 * Required extras: Uri.
 * Optional extras: pageNumber.
 */
public static final String ACTION_PREVIEW_FILES = "com.torrofen.printhand.action.preview.files";

public static final String ACTION_PRINT_DOCUMENT = "com.torrofen.printhand.action.printdocument";

public static final String ACTION_PRINTER_SETTINGS = "com.torrofen.printhand.action.printersettings";
public static final String ACTION_PRINTERS_SETUP = "com.torrofen.printhand.action.printersetup";
public static final String ACTION_PRINTER_LAUCNH_SERVICE = "com.torrofen.printhand.LAUNCH";

public IntentAPI(Context context) {
	this.context = context;
}

/**
 * Reports ERROR_NOT_ACTIVITY through the service callback, when one is set, and returns false so
 * the activity-launching methods return without doing anything, because startActivityForResult
 * needs an Activity.
 */
private boolean checkContextIsActivity() {
	if (!(context instanceof Activity)) {
		if (serviceCallback!=null) {
			Result result = Result.CANCEL;
			result.setType(ResultType.ERROR_NOT_ACTIVITY);
			try {
				serviceCallback.onError(result);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	} else {
		return true;
	}
}

public void changePrinterOptions() {
	if (!checkContextIsActivity()) return;
	Intent intent = new Intent();
	intent.setAction(ACTION_PRINTER_SETTINGS);
	((Activity) context).startActivityForResult(intent, REQUEST_CODE_PRINTER_SETTINGS);
}

public boolean checkPremium() {
	try {
		// A RemoteException yields false, the same answer as a non-premium result.
		return mService.checkPremium();
	} catch (RemoteException e) {
		e.printStackTrace();
	}
	return false;
}

public IPrinterInfo getCurrentPrinter() throws RemoteException {
	IPrinterInfo printerInfo = mService.getCurrentPrinter();
	// A printer record with no name is treated as no current printer and returned as null.
	if (printerInfo.getName()==null)
		return null;
	else
		return printerInfo;
}

public List<PrintHandOption> getFilesOptions() throws RemoteException {
	return mService.getFilesOptions();
}

public List<PrintHandOption> getImagesOptions() throws RemoteException {
	return mService.getImagesOptions();
}

public List<String> getPrintJobs() throws RemoteException {
	return mService.getPrintJobs();
}

/**
 * @deprecated
 * Is service running
 */
@Deprecated
public boolean isServiceRunning() {
	// Scans all running services for the fixed service class name, without checking which of the
	// two packages runs it.
	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		if ("com.torrofen.printhand.PrintingService".equals(service.service.getClassName())) {
			return true;
		}
	}
	return false;
}

/**
 * Add an object to the print queue
 * @param uri
 * @param mime mime type
 * @param description
 */
public void print(Uri uri, String mime, String description) {
	// The description goes as an extra and may be null; the result comes back to the Activity
	// under REQUEST_CODE_PRINT_OBJECT.
	if (!checkContextIsActivity()) return;
	Intent intent = new Intent();
	intent.setAction(ACTION_PRINT_OBJECT);
	intent.setDataAndType(uri, mime);
	intent.putExtra("description", description);
	((Activity) context).startActivityForResult(intent, REQUEST_CODE_PRINT_OBJECT);
}

/**
 * Print document
 * @param document
 * @throws RemoteException
 */
public void print(IDocument document) throws RemoteException {
	if (!checkContextIsActivity()) return;
	Intent intent = new Intent();
	intent.setAction(ACTION_PRINT_DOCUMENT);
	
	// The document is handed to the service before the print screen opens, so the screen can
	// obtain it from the service; this step needs a connected service.
	mService.setDocument(document);
	
	((Activity) context).startActivityForResult(intent, REQUEST_CODE_PRINT_DOCUMENT);
}

public void print(String title, String description, Uri uri) throws RemoteException {
	mService.printPHrendering(title, description, uri);
}

public boolean print(IJob job, int printerID) throws RemoteException {
	// An empty printer name is passed when the caller gives none.
	return mService.print("", job, printerID);
}

public boolean print(String printerName, IJob job, int printerID) throws RemoteException {
	return mService.print(printerName, job, printerID);
}

public void removePrintJob(String jobID) throws RemoteException {
	mService.removePrintJob(jobID);
}

/**
 * Binds to service. Service will be launched, if not available.
 * After service has been started, serviceCallback.onServiceConnected() method will be invoked.
 * @return Service is available
 */
public boolean runService(IServiceCallback serviceCallback) throws RemoteException {
	// Stored before binding so onServiceConnected, which runs later and asynchronously, can use
	// it.
	this.serviceCallback = serviceCallback;

	Intent intent = new Intent(ACTION_PRINTER_LAUCNH_SERVICE);
	intent.setClassName("com.torrofen.printhand", "com.torrofen.printhand.PrintingService");
	// BIND_AUTO_CREATE starts the service if needed. If the first package can't be bound, the same
	// action and class name are tried in the second package. The returned value tells whether
	// either bind was accepted, not that the connection is already up.
	boolean result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	if (!result) {
		intent.setClassName("com.torrofen.printhand.premium", "com.torrofen.printhand.PrintingService");
		result = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	return result;
}

/**
 * @deprecated
 * @param callback
 * @throws RemoteException
 */
@Deprecated
public boolean setCallback(IPrintCallback callback) throws RemoteException {
	return setPrintCallback(callback);
}

public void setFilesOptions(List<PrintHandOption> options) throws RemoteException {
	mService.setFilesOptions(options);	
}

public void setImagesOptions(List<PrintHandOption> options) throws RemoteException {
	mService.setImagesOptions(options);
}

public void setLicense(String license, ISetLicenseCallback callback) {
	try {
		mService.setLicense(license, callback);
	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Set a callback which will be executed when print job has been processed
 * @param callback
 * @return service started yes/no
 */
public boolean setPrintCallback(IPrintCallback callback) throws RemoteException {
	// Returns false and registers nothing when not connected, so the caller can retry after
	// onServiceConnected.
	if (mService!=null) {
		mService.setPrintCallback(callback);
		return true;
	}
	return false;
}

public void setServiceCallback(IServiceCallback callback) throws RemoteException {
	// Before connection only the local field changes; onServiceConnected later passes it to the
	// service.
	if (mService!=null) {
		mService.setServiceCallback(callback);
	}
	this.serviceCallback = callback;
}

public void setupCurrentPrinter() {
	if (!checkContextIsActivity()) return;
	Intent intent = new Intent();
	intent.setAction(ACTION_PRINTERS_SETUP);

	((Activity) context).startActivityForResult(intent, REQUEST_CODE_PRINTERS_SETUP);
}

public void showFilePreview(Uri uri, String mime, int pageNumber) {
	
	if (!checkContextIsActivity()) return;
	
	Intent intent = new Intent();
	intent.setAction(ACTION_PREVIEW_FILES);
	intent.setDataAndType(uri, mime);
	// Results arrive under REQUEST_CODE_PRINT_OBJECT, the same code as print(Uri, String, String).
	intent.putExtra("pageNumber", pageNumber);
	((Activity) context).startActivityForResult(intent, REQUEST_CODE_PRINT_OBJECT);
}

public void stopService(IServiceCallback serviceCallback) {
	// Unbinds the connection made by runService through this instance's mConnection.
	context.unbindService(mConnection);
}

}
