/*
 * A client-side wrapper that binds to an external printing service over Android IPC. It forwards
 * printer discovery, setup, licensing and print calls to that service's IPrintingSdk binder.
 * startService must come first, because the binder is stored only when the system calls
 * onServiceConnected. Calls made before that, or after onServiceDisconnected clears it, find
 * mService null. For printing, the service pulls page bitmaps back through an IPrintPage stub
 * built from the caller's pages, and results of the asynchronous operations arrive on the listener
 * objects passed through.
 */
package com.torrofen.printingsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class PrintingSdk {
	
	/**
	 * Used as the bind intent's action, as the class name matched against running services, and as
	 * the class name of the third bind target.
	 */
	private static final String ACTION_PRINTER_LAUCNH_SERVICE = "com.torrofen.printservice.PrintingService";
	
	/**
	 * Binder proxy set in onServiceConnected and reset to null on disconnect; every forwarding
	 * method reads it.
	 */
	private IPrintingSdk mService = null;
	
	protected Context context;
	/**
	 * Stored by startService so the connection callbacks below can notify the caller.
	 */
	private IServiceCallback serviceCallback;
	
	
	public PrintingSdk(Context context) {
		this.context = context;
	}
	
	public void findDrivers(final Printer printer, final IFindDriversListener listener) throws RemoteException {
		
		mService.findDrivers(printer, listener);
	}
	
	/**
	 * Throws NullPointerException, not RemoteException, while no service is bound.
	 */
	public Printer getCurrentPrinter() throws RemoteException {
		if(mService == null) {
			throw new NullPointerException();
		}
		return mService.getCurrentPrinter();
		
	}
	
	public void getDriversList(final Printer printer, final TransportType transportType, final IGetDriversListener listener) throws RemoteException {
		
		mService.getDriversList(printer, transportType, listener);
	}
	
	public List<Printer> getRecentPrintersList() throws RemoteException {
		if(mService == null) {
			throw new NullPointerException();
		}
		return mService.getRecentPrintersList();
		
	}
	
	/**
	 * Like getCurrentPrinter, this refuses with NullPointerException before forwarding when
	 * unbound.
	 */
	public void initRecentPrinters(ISetupPrinterListener setupListener ) throws RemoteException, NullPointerException {
		
		if(mService == null) {
			throw new NullPointerException();
		}
		mService.initRecentPrinters(setupListener);
	}
	
	@Deprecated
	public boolean isServiceRunning() {
    	// Scans every running service (limit Integer.MAX_VALUE) for a class name equal to the
    	// constant, whatever package hosts it.
    	boolean isServiceRunning = false;
        ActivityManager activityManager = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (ACTION_PRINTER_LAUCNH_SERVICE.equals(runningServiceInfo.service.getClassName())){
                    isServiceRunning = true;
                    break;
            }
        }
        return isServiceRunning;
    }
	
	public void print(final List<IPage> pages, final int resolution, IPrintListener printListener) throws RemoteException {
		
		// The service calls back once per page it needs. pageNum indexes the caller's list
		// directly, so it must lie in 0..pages.size()-1, and only the requested rectangle of that
		// page is rendered.
		IPrintPage print = new IPrintPage.Stub() {
	
			@Override
			public Bitmap getPage(int pageNum, Rect fragmentRect) throws RemoteException {
				
				return pages.get(pageNum).getBitmapFragment(fragmentRect);
			}
		};
		
		// Only the page count crosses the binder here; bitmaps are fetched lazily through the
		// stub.
		mService.print(pages.size(), resolution, print, printListener);
	}
	
	public boolean setCurrentPrinterOptionValue(PrinterOption opt, PrinterOptionValue optVal) throws RemoteException {
		return mService.setCurrentPrinterOption(opt, optVal);
	}
	
	public void setLicense(String code, ISetLicenseCallback licenseCallback) {
		// Any failure, including a null mService, is printed and swallowed, so licenseCallback may
		// never fire.
		try {
			mService.setLicense(code, licenseCallback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setup(Printer printer, DriverHandle driver, TransportType transportType, boolean setDefault, ISetupPrinterListener setupListener) throws RemoteException {
		mService.setup(printer, driver, transportType, setDefault, setupListener);
	}
	
	public void setup(Printer printer, boolean setDefault, ISetupPrinterListener setupListener ) throws RemoteException {
		// This overload reuses a previously configured printer through setupRecent instead of
		// taking a driver and transport.
		mService.setupRecent(printer, setDefault, setupListener);
	}
	
	public boolean startDiscoverBluetooth(IDiscoverListener discoverListener)throws RemoteException {
		return mService.startDiscoverBluetooth(discoverListener);
	}
	
	public void startDiscoverCloud(String accType, IDiscoverCloudListener discoverListener) throws RemoteException {
		mService.startDiscoverCloud(accType, discoverListener);
	}
	
	@Deprecated
	public IDiscoverSmb startDiscoverSmb(IDiscoverSmbListener discoverListener) throws RemoteException {
		return mService.startDiscoverSmb(discoverListener);
	}
	
	public IDiscoverSmbV2 startDiscoverSmbV2(IDiscoverSmbV2Listener discoverListener) throws RemoteException {
		return mService.startDiscoverSmbV2(discoverListener);
	}
	
	public void startDiscoverUSB(IDiscoverListener discoverListener) throws RemoteException{
		mService.startDiscoverUSB(discoverListener);
	}
	
	public boolean startDiscoverWiFi(IDiscoverListener discoverListener) throws RemoteException{
		return mService.startDiscoverWiFi(discoverListener);
	}
	
	public boolean startQuickDiscoverWiFi(IDiscoverListener discoverListener) throws RemoteException{
		return mService.startQuickDiscoverWiFi(discoverListener);
	}
	
	public void startService(IServiceCallback serviceCallback) {
		
		this.serviceCallback = serviceCallback;
		// Explicit class and package pin the bind to one host app at a time. When bindService
		// returns false, the intent is retargeted to the next candidate. All attempts share
		// mConnection, so whichever connects sets mService.
		Intent intent = new Intent(ACTION_PRINTER_LAUCNH_SERVICE);
		intent.setClassName("com.torrofen.printhand", "com.torrofen.printservice.PrintingService");
		intent.setPackage("com.torrofen.printhand");
		if(!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			intent.setClassName("com.torrofen.printhand.premium", "com.torrofen.printservice.PrintingService");
			intent.setPackage("com.torrofen.printhand.premium");		
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Binds again with the intent as it now stands; only if this returns false is it
		// retargeted to the service package.
		if(!context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
			intent.setClassName("com.torrofen.printhand.service", ACTION_PRINTER_LAUCNH_SERVICE);
			intent.setPackage("com.torrofen.printhand.service");
			context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		}

	}
	
	public void stopDiscoverBluetooth() throws RemoteException {
		mService.stopDiscoverBluetooth();
	}
	
	public void stopDiscoverWiFi() throws RemoteException {
		mService.stopDiscoverWiFi();
	}
	
	public void stopService() {
		
		// unbindService throws IllegalArgumentException if mConnection was never bound, so this
		// must follow startService.
		context.unbindService(mConnection);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			
			// asInterface wraps the raw binder in a proxy, or returns the local object when the
			// service runs in the same process.
			mService = IPrintingSdk.Stub.asInterface(service);
			if (serviceCallback != null) {
				serviceCallback.onServiceConnected();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			mService = null;
			
			if (serviceCallback != null) {
				serviceCallback.onServiceDisconnected();
			}
		}
	};

}
