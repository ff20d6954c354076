/*
 * Runs a library install off the UI thread and reacts to the outcome on it. doInBackground calls
 * install, which hands the download to LibrariesAdapter.installLibrary and, for k2render keys,
 * checks for and loads the native library. onPostExecute passes the resulting LibInstallResult to
 * handleResult. Parameters must come in a fixed order: row view, library key, LibraryInfo, and a
 * Boolean that decides whether link failures count as errors or offer the alternative install.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrofen.ErrorReporter;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.LibrariesAdapter.LibInstallResult;
import com.torrofen.printhand.util.Environment;
import com.torrofen.printhandutils.FileLocations;

import java.io.File;

/**
	 * Packed task that encapsulates work with libraries in an async task.
	 *
	 */
	class InstallTask extends AsyncTask {
		/**
		 * Comes from the constructor; its augment flag goes to the installer, and it is handed on
		 * to a retry task.
		 */
		final LibraryInfo info;
		LibraryRowView view;
		String libraryName;
		LibraryInfo libraryInfo;
		Boolean showErrors;
		InstallTask(LibrariesAdapter parent, LibraryInfo info) {
			super();	
			adapter = parent;
			this.info = info;
		}
		final LibrariesAdapter adapter;
		protected LibInstallResult install(Object... params) {
			// Kept in fields because handleResult needs them later, on the UI thread.
			view = (LibraryRowView) params[0];
			libraryName = (String) params[1];
			libraryInfo = (LibraryInfo) params[2]; 
			showErrors = (Boolean) params[3];
			// When offline, only the network dialog is shown and control falls through to RES_OK,
			// so handleResult does nothing.
			if (Environment.isOnline(adapter.activity)) {
			try {
				// installLibrary catches and reports its own failures, so this catch sees only
				// errors from the k2render checks below.
				adapter.installLibrary(view, libraryName, info.isAugment(), showErrors);
				if(libraryName.contains("k2render"))
			    {
			      	File extra = FileLocations.getLibraryDir(adapter.activity, "lib_k2render");
			      	File k2renderJNILibFile = new File(extra,"libk2renderJNI.so");  
			      	// A missing .so after the install counts as failure, which handleResult turns
			      	// into removing the library's files.
			      	if (!(k2renderJNILibFile.exists()))
				    	{
			      		return LibInstallResult.RES_ERROR;
				    	}
			      	else
				    	{
				      	try {
				      		System.load(k2renderJNILibFile.getAbsolutePath());
				      		
				      	} catch (UnsatisfiedLinkError e) { 
				      		if (showErrors) {
				      			ErrorReporter.report(new UnsatisfiedLinkError("Alternative k2render install failed (lib menu)"), "Alternative k2render install failed (lib menu)");
				      			return LibInstallResult.RES_ERROR;
				      		} else {
				      			return LibInstallResult.RES_ALTNEEDED;
				      		}
				      	}
			    	}
			    }
			} catch (Exception e) {
				e.printStackTrace();
				return LibInstallResult.RES_ERROR;
			}
			} else {
				adapter.showNetworkDialog();
			}
			return LibInstallResult.RES_OK;
		}
		
		protected void handleResult(LibInstallResult result) {
			switch (result) {
				// Builds the dialog from install_libs_dialog with its radio group hidden, so only
				// the message shows.
				case RES_ALTNEEDED:
					
					LayoutInflater inflater = (LayoutInflater) adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				    View layout = inflater.inflate(R.layout.install_libs_dialog, null);
				    RadioGroup radioGroup = (RadioGroup) layout.findViewById(R.id.choose_libs);
				    TextView installMessage = (TextView) layout.findViewById(R.id.install_message);
				    installMessage.setText(R.string.dialog_install_alternative_render);
				    radioGroup.setVisibility(View.GONE);
				
				    AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
				    builder.setView(layout)
			     	.setIcon(R.drawable.ic_dialog_alert)
				       .setTitle(R.string.dialog_user_action_title)
				       .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
				            	   // The retry passes showErrors true, so a second link failure
				            	   // ends in RES_ERROR instead of another prompt.
				            	   new InstallTask(adapter, info).execute(new Object[]{view, libraryName, libraryInfo, true});
				               }
				           })
				        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int whichButton) {
				                   /* User clicked cancel */
				            	   dialog.cancel();
				               }
				           });
				    builder.create().show();
					break;
				case RES_ERROR:
					// Removes whatever the failed attempt left behind and updates the row's
					// installed flag.
					adapter.refreshInstallState(view, libraryName);
					if (showErrors) {
						adapter.activity.runOnUiThread(new Runnable() {
							public void run() {
								adapter.activity.showMessage(R.string.error_cant_install_render_library );
							}
						});
					}
					break;
				case RES_OK:
					//Nothing here
			}
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return install(params);    			
		}
		
		@Override
		protected void onPostExecute(Object result) {
			handleResult((LibInstallResult) result);
		}
	}
