/*
 * Supplies the list rows for downloadable libraries and installs, removes and checks them. Each
 * key is a '|'-separated string whose first field names the library folder. Keys starting with
 * "SANE|" carry a scanner driver name first, which is either stripped or used with DriverPackage
 * and the driver manager. getView binds a LibraryRowView and wires its button to start an
 * InstallTask or to call refreshInstallState. InstallTask in turn calls installLibrary and
 * showNetworkDialog here.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.NetworkState;
import com.torrofen.printhandutils.FileLocations;
import com.torrofen.printhandutils.NetworkSettings;
import com.torrofen.printservice.InstallListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.backend.DriverPackage;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class LibrariesAdapter extends BaseAdapter {
	
	/**
	 * Written by installLibrary on the worker thread and read by the UI runnable it posts; reset
	 * to null at the start of each install.
	 */
	private String errorMessage;
	/**
	 * Package-visible so InstallTask can reach the activity.
	 */
	BaseActivity activity;
	private List<LibraryInfo> items;
	
	public LibrariesAdapter(BaseActivity activity, List<LibraryInfo> items) {
		this.activity = activity;
		this.items = items;
	}
	
	enum LibInstallResult {
		RES_OK,
		RES_ALTNEEDED,
		RES_ERROR
	}
	
	/**
	 * Cuts after the first '|' found at or past index 5: for "SANE|abc|lib_x" that '|' is at index
	 * 8, which leaves "lib_x".
	 */
	private static String stripSaneHeader(String libName) {
    	return libName.substring(libName.indexOf("|", 5) + 1);
    }
	
	/**
	 * Keys must be at least five characters long, because substring(0, 5) throws otherwise; the
	 * same holds for installLibrary and isLibraryInstalled.
	 */
	final void refreshInstallState(final LibraryRowView row, String libname) {
		if (libname.substring(0, 5).equals("SANE|"))
		{
			// The driver name lies between the prefix and the next '|'.
			String driver = libname.substring(5, libname.indexOf("|", 5));
			libname = stripSaneHeader(libname);
			
			DriverPackage.remove(PrintHand.getContext(), driver);
		}
		
		String[] libraryArray = libname.split("\\|");
		File fontsDir = FileLocations.getLibraryDir(activity, libraryArray[0]);
		if (fontsDir.exists()) {
			// setInstalled gets true only when deletion fails; if both folders exist, the content
			// folder's result wins because it is set last.
			row.setInstalled(!deleteRecursively(fontsDir));
		}
		File libDir = FileLocations.getContentDir(activity, libraryArray[0]);
		if (libDir.exists()) {
			row.setInstalled(!deleteRecursively(libDir));
		}
		// The pack manager drops the version it keeps, so that installing again downloads the pack.
		((App) activity.getApplicationContext()).getLibraryLoader().delete(libraryArray[0]);
		// Clearing the stored version makes ensureExtraFonts check the files again next time.
		if (libname.startsWith("lib_extra_fonts")) {
			//Remove version string
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("lib_extra_fonts");
			editor.commit();
		}
	}
	
	/**
	 * Runs on InstallTask's worker thread, so progress and the result are posted to the UI thread.
	 * Exceptions are caught and shown here rather than rethrown.
	 */
	final void installLibrary(final LibraryRowView row, final String libname, final boolean augment, final boolean showErrors) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.showProgress(activity.getResources().getString(R.string.label_processing));
			}
		});
		errorMessage = null;
		try {
			if (libname.substring(0, 5).equals("SANE|"))
			{
				// For "SANE|abc|lib_x", the next two steps yield the driver "abc".
				String driver = libname.substring(5, libname.length());
				
				driver = driver.substring(0, driver.indexOf("|"));
				
				DriverPackage pkg = DriverPackage.get(PrintHand.getContext(), driver);
				
				// A false result becomes an exception so it reaches the same error path as other
				// failures.
				if (!PrintHand.driverManager.install(pkg, true, new InstallListener() {
					
					@Override
					public void onProgress(int STATUS) {
					}
					
					@Override
					public void onFinished(Result RESULT) {
					}
					
					@Override
					public void onStart() {
					}
				}))
					throw new Exception(activity.getString(R.string.msg_scan_lib_notinstalled));
			} else {
				activity.installLibrary(libname, augment, showErrors);
			}
		} catch (Exception e) {
			errorMessage  = e.getMessage();
			e.printStackTrace();
			PrintHand.errorLogger.report(e);
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.hideProgress();
				if (errorMessage != null) {
					activity.showError(R.string.error_internal, errorMessage);
				} else {
					row.setInstalled(true);
				}
			}
		});
	}
	
	/**
	 * Returns at once when preferences already hold the expected version string. A missing or
	 * empty content folder means not installed. A folder without .ver is taken as current, and the
	 * file is written. A .ver whose first token differs, or an empty one that leaves the default,
	 * returns false so the row offers an install. A match is cached in preferences.
	 */
	private boolean ensureExtraFonts() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		if ("1.0.1".equals(pref.getString("lib_extra_fonts", ""))) return true;
		File fontsDir = FileLocations.getContentDir(activity,"lib_extra_fonts");
		if (!fontsDir.exists() || fontsDir.listFiles().length == 0) return false;
		File versionFile = new File(fontsDir, ".ver");
		String res = "b10..";
		try {
			if (versionFile.exists()) {
				Scanner in = new Scanner(versionFile);
				if (in.hasNext()) res = in.next();
				in.close();
			} else {
				res = "1.0.1";
				PrintWriter out = new PrintWriter(versionFile);
				out.print(res);
				out.flush();
				out.close();
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!res.equals("1.0.1")) {
			//update
			return false;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("lib_extra_fonts", res).commit();
		return true;
	}
	
	/**
	 * Children go first because a directory must be empty before it can be deleted; only the
	 * top-level result is returned.
	 */
	private boolean deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursively(child);
		return fileOrDirectory.delete();
	}
	
	/**
	 * When offline, a plain alert is shown, and the network-choice dialog follows in either case,
	 * so both can appear together; the Wi-Fi-only variant offers no roaming-settings action.
	 */
	final void showNetworkDialog() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (NetworkState.isOffline()) {
					AlertDialog ad = new AlertDialog.Builder(activity)
					.setTitle(R.string.error_setup)
					.setMessage(R.string.wizard_text_no_internet)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.create();
					ad.show();
				}
				if (NetworkState.isWifiOnly()) {
					activity.showNetworkChoiceDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							NetworkSettings.open(activity, 0);
						}
					}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				} else {
					activity.showNetworkChoiceDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							NetworkSettings.open(activity, 0);
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							activity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS), activity.getResources().getString(R.string.error_open_data_roaming_settings)));
						}
					}, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				}
			}
		});
	}

	/**
	 * A non-empty third field names one file whose presence in the library folder decides the
	 * result: for "lib_x|d|libfoo.so", only libfoo.so in lib_x's library folder is checked.
	 * Otherwise the content folder must be a non-empty directory.
	 */
	private boolean isLibraryInstalled(String libname) {
		boolean ret = false;
		
		if (libname.substring(0, 5).equals("SANE|"))
			libname = stripSaneHeader(libname);
		
		String[] libraryArray = libname.split("\\|");
		if (libraryArray[0].equals("lib_extra_fonts")) return ensureExtraFonts();
		File fontsDir = FileLocations.getLibraryDir(activity, libraryArray[0]);
		if (libraryArray.length > 2 && libraryArray[2].length() > 0) {
			return new File(fontsDir, libraryArray[2]).exists();
		}
		File libDir = FileLocations.getContentDir(activity, libraryArray[0]);
		if (libDir.exists() && libDir.isDirectory()) {
			File[] files = libDir.listFiles();
			if (files != null) {
				ret = files.length > 0;
			}
		}
		return ret;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A reused view still shows the previous item, so its name, details and installed state are
	 * reset.
	 */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final LibraryInfo info = items.get(position);
		final String key = info.getKey();
		final LibraryRowView row;
		
		if (view == null) {
			row = new LibraryRowView(activity, info, isLibraryInstalled(key));
		} else {
			row = (LibraryRowView) view;
			row.setName(info.getName());
			row.setDetails(info.getDescription(), info.getSize());
			row.setInstalled(isLibraryInstalled(key));
		}
		
		final LibraryRowView finalRow = row; 
			// Set on every bind so it captures this position's key and info; installed state is
			// checked again at click time, so the button toggles between install and removal.
			row.setOnManageButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (!isLibraryInstalled(key)) {
							//If library is not installed, install it
							new InstallTask(LibrariesAdapter.this, info).execute ( new Object[] {finalRow, key, info, false  });
						} else {
							//If library is installed, erase it and update row's state
							refreshInstallState(finalRow, key);
						}
						
					}
				});
		
		return row;
	}
}
