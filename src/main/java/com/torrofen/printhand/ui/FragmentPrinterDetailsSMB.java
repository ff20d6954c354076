/*
 * Shows an SMB browse list from which the user picks a printer, built in the order parent entry,
 * folders (secondaryItems), then printers, and refreshed from messages that the printer session
 * and SMB session post to smbHandler. onCreateView seeds the lists from
 * ActivityPrinter.smbPrinterSession and calls loadPrinters, which runs a network gate, binds
 * smbHandler to the session and, on first use or refresh, clears the lists and starts browseSmb. A
 * click either goes up a level, opens a folder through smbSession, or selects a printer, looks up
 * its drivers and then prepares the first one. printerSession and smbSession are static, so they
 * outlive any single fragment instance.
 */
package com.torrofen.printhand.ui;

import smb.SmbSession;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.ui.widget.SmbListEntries;

import entries.FileEntry;

import logging.Log2;

import res.IdRes;
import res.LayoutIds;
import res.StringIds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import app.transport.Transport;

import util.MenuConstants;

import app.core.Printer;
import app.driver.DriverInfo;

public class FragmentPrinterDetailsSMB extends FragmentPrinterDetails  {

	/**
	 * Shared across instances; reassigned in onCreateView from ActivityPrinter.smbPrinterSession
	 * and created on demand in connectAndLoad or createSmbSession.
	 */
	public static ActivityPrinter.PrinterSession printerSession;

	/**
	 * Rows the adapter shows; every rebuild clears it and refills it as parent entry,
	 * secondaryItems, printers.
	 */
	private ArrayList displayItems;
	/**
	 * Folder and file entries, replaced by message 4 or seeded from the session's folders.
	 */
	private ArrayList secondaryItems;
	private View emptyView;
	private View progressView;
	private EditText filterInput;
	private Button refreshButton;
	private Button addButton;
	private TextView statusText;
	private TextView pathText;
	private View rootView;

	/**
	 * Current browse session; null until reloadPrinters or createSmbSession sets it, and its path
	 * length decides whether a parent row is shown.
	 */
	public static SmbSession smbSession;

	public FragmentPrinterDetailsSMB() {
		super();
	}

	/**
	 * Runs on the main looper so list and view updates happen on the UI thread. Codes: 0 replaces
	 * printers from obj, 2 rebuilds and updates the empty view, 3 also refreshes the path text, 4
	 * replaces folders from obj, 5 asks for credentials.
	 */
	private final Handler smbHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message message) {
			// Messages are dropped while isAdded() is false.
			if (!isAdded()) return;

			switch (message.what) {
			case 0:
				try {
					printers.clear();
					// obj must be a List; any other type throws, and the catch only logs it,
					// leaving printers cleared.
					printers.addAll((List) message.obj);

					displayItems.clear();
					addParentEntry();
					displayItems.addAll(secondaryItems);
					displayItems.addAll(printers);
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log2.e(e);
					}
				} catch (Exception e) {
					Log2.e(e);
				}
				break;
			case 2:
				try {
					displayItems.clear();
					addParentEntry();
					displayItems.addAll(secondaryItems);
					displayItems.addAll(printers);
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log2.e(e);
					}
					updateEmptyState(false);
				} catch (Exception e) {
					Log2.e(e);
				}
				break;
			case 3:
				try {
					displayItems.clear();
					addParentEntry();
					displayItems.addAll(secondaryItems);
					displayItems.addAll(printers);
					try {
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log2.e(e);
					}
					updateEmptyState(false);
					updatePathText();
				} catch (Exception e) {
					Log2.e(e);
				}
				break;
			case 4:
				secondaryItems.clear();
				secondaryItems.addAll((List) message.obj);

				displayItems.clear();
				addParentEntry();
				displayItems.addAll(secondaryItems);
				displayItems.addAll(printers);
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
					Log2.e(e);
				}
				break;
			case 5:
				// The user name row and field are made visible explicitly so the dialog asks for
				// both user and password.
				View layout = LayoutInflater.from(activity).inflate(LayoutIds.dialog_auth, null);
				layout.findViewById(IdRes.ll_user).setVisibility(View.VISIBLE);
				layout.findViewById(IdRes.et_user).setVisibility(View.VISIBLE);
				new AlertDialog.Builder(activity)
				.setTitle(StringIds.msg_authentication)
				.setView(layout)
				.setCancelable(false)
				.setNegativeButton(StringIds.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel hands a null user and password to the session.
						printerSession.setCredentials(null, null);
					}
				})
				.setPositiveButton(StringIds.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String user = ((EditText) layout.findViewById(IdRes.et_user)).getText().toString();
						String pass = ((EditText) layout.findViewById(IdRes.et_password)).getText().toString();
						printerSession.setCredentials(user, pass);
					}
				})
				.create()
				.show();
				break;
			}
			// Runs after every code, including 0, 4, 5 and unknown ones, so the status line tracks
			// each update.
			updateStatusText(message.what);
		}
	};

	/**
	 * Position 0 counts as "up" only if it holds a ParentEntry, which addParentEntry adds only
	 * below the root. For a printer, a random request id ties the progress indicator to the
	 * findDrivers callback, so onPrinterListReceived hides exactly that indicator.
	 */
	private void handleItemClick(int position) {
		if (position == 0 && displayItems.get(position) instanceof SmbListEntries.ParentEntry) {
			smbSession.navigateUp();
		} else if (displayItems.get(position) instanceof Printer) {
			ActivityPrinter.selectedPrinter = (Printer) displayItems.get(position);
			final String requestId = UUID.randomUUID().toString();
			((ActivityWithProgress) getActivity()).showProgress(requestId, getString(StringIds.msg_preparing_printer));
			((App) requireContext().getApplicationContext()).getDocumentEngine().findDrivers(ActivityPrinter.selectedPrinter, list -> onPrinterListReceived(requestId, list));
		} else if (displayItems.get(position) instanceof FileEntry) {
			// The filter is cleared before opening a folder so text typed for the previous folder
			// does not hide the new contents.
			filterInput.setText("");
			((PrinterListAdapter) adapter).setFilter("");
			smbSession.open((FileEntry) displayItems.get(position));
		}
	}



	/**
	 * Empties all three lists, disables refresh and shows progress until message 2 or 3 arrives
	 * and updateStatusText undoes both, then starts a new browseSmb.
	 */
	private void reloadPrinters() {

		printers.clear();
		secondaryItems.clear();
		displayItems.clear();
		addParentEntry();
		try {
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log2.e(e);
		}
        updateEmptyState(true);
		refreshButton.setEnabled(false);
		progressView.setVisibility(View.VISIBLE);
		updatePathText();

		smbSession = ((App) requireContext().getApplicationContext()).getDocumentEngine().browseSmb(printerSession);

		// Count is taken from the session at call time, e.g. 2 printers and 3 folders show 5.
		statusText.setText(String.format(getResources().getString(StringIds.status_found_count), printerSession.getPrinters().size() + printerSession.getFolders().size()));
	}
	
	

	

	/**
	 * The list counts as empty only when not refreshing, with no printers, no folders and no path
	 * below the root. The empty message also waits until the progress view is gone, while the list
	 * itself is hidden whenever it is empty.
	 */
	private void updateEmptyState(boolean isRefreshing) {
		// Skips work once the activity is gone or closing, since the views may no longer be
		// usable.
		if (activity == null || activity.isFinishing()) return;
		boolean isEmpty = !isRefreshing &&
			printers.size() == 0 && secondaryItems.size() == 0 &&
			(smbSession == null || smbSession.getPath().size() == 0);
		
		emptyView.setVisibility(isEmpty && progressView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		rootView.findViewById(android.R.id.list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Joins path elements with " | ", e.g. ["srv", "share"] gives "srv | share"; an empty path
	 * hides the view, and nothing happens without a session.
	 */
	private void updatePathText() {
		if(smbSession!=null){
		List pathElements = smbSession.getPath();
		String path = "";
		for (int i=0; i<pathElements.size(); i++) {
			path += (i == 0 ? "" : " | ") + (String) pathElements.get(i);
		}
		
		pathText.setVisibility("".equals(path) ? View.GONE : View.VISIBLE);
		pathText.setText(path);}
	}




   
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    
        // With no container the fragment provides no view.
        if (container == null) {
            return null;
        }
        
        activity = (ActivityWithProgress) getActivity();
        
        rootView = inflater.inflate(LayoutIds.fragment_printers_smb, container, false);
        
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        
        addButton = (Button) rootView.findViewById(IdRes.btn_add);
        refreshButton = (Button) rootView.findViewById(IdRes.btn_refresh);
        
        printerSession = ActivityPrinter.smbPrinterSession;
        refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadPrinters(true);
			}
		});
        addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showAddDialog(view);
			}
		});
        progressView = rootView.findViewById(IdRes.progress);
        statusText = (TextView) rootView.findViewById(IdRes.status_text);
        pathText = (TextView) rootView.findViewById(IdRes.path_text);
        emptyView = rootView.findViewById(IdRes.empty_message);
        filterInput = (EditText) rootView.findViewById(IdRes.filter_input);
        rootView.findViewById(IdRes.filter_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyFilter(view);
			}
		});

        // Seeding from the session's cached printers and folders lets earlier results show before
        // any new browse completes.
        printers = new ArrayList<>();
        if(printerSession!=null){
        printers.addAll(printerSession.getPrinters());}
        secondaryItems = new ArrayList<>();
        if(printerSession!=null){
        secondaryItems.addAll(printerSession.getFolders());}
        displayItems = new ArrayList<>();
        adapter = new PrinterListAdapter(activity, displayItems);
        listView.setAdapter((PrinterListAdapter) adapter);
        
        // loadPrinters may run reloadPrinters, which empties printers and secondaryItems, so the
        // appends below then add only what remains.
        loadPrinters(false);

        addParentEntry();
        displayItems.addAll(secondaryItems);
        displayItems.addAll(printers);

        return rootView;
    }
       
    @Override
    public void onResume() {
        super.onResume();
        // Rechecks the empty view on return, since lists may have changed while paused.
        updateEmptyState(false);
    }

    /**
     * skipPreference bypasses the network gate; it is true when re-entered from the Wi-Fi dialog.
     * An existing session is rebound to smbHandler so its messages reach this instance, and it is
     * reloaded only when forceReload is set.
     */
    private void connectAndLoad(boolean forceReload, boolean skipPreference) {
    	if (!skipPreference && !ensureConnectionAllowed(forceReload))
    		return;
		if (printerSession==null) {
			printerSession = ActivityPrinter.createPrinterSession(smbHandler);
			reloadPrinters();
		} else {
			printerSession.setHandler(smbHandler);
			if (forceReload) reloadPrinters();
		}
	}

	/**
	 * The gate trips when neither Wi-Fi nor Ethernet is connected, the Wi-Fi check is on, and the
	 * device either lacks Wi-Fi or allows Wi-Fi setup. It then offers a setup dialog, continues at
	 * once when that dialog is turned off, or reports the feature unsupported.
	 */
	private boolean ensureConnectionAllowed(boolean forceReload) {
		if (!MenuConstants.isWifiConnected(requireActivity()) && !MenuConstants.isEthernetConnected(requireActivity())
				&& ((App) requireActivity().getApplication()).getAppSettings().isWifiCheckEnabled()
				&& (!MenuConstants.hasWifi(requireActivity()) || ((App) requireActivity().getApplication()).getAppSettings().isWifiSetupAllowed())) {
			if (MenuConstants.hasWifi(requireActivity()) && MenuConstants.canManageWifi(requireActivity())) {
				if (((App) requireActivity().getApplicationContext()).getAppSettings().showWifiDialog.isEnabled()) {
					View v = View.inflate(requireContext(), LayoutIds.dialog_wifi, null);
					((CheckBox) v.findViewById(IdRes.cb_remember)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

						// Ticking "remember" turns the Wi-Fi dialog off for later checks.
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							((App) requireActivity().getApplicationContext()).getAppSettings().showWifiDialog.setEnabled(!isChecked);
						}
					});
					new AlertDialog.Builder(requireContext())
					.setView(v)
					.setMessage(StringIds.msg_set_up_wifi)
					.setPositiveButton(StringIds.btn_setup_wifi, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectAndLoad(forceReload, true);
						}
					})
					.setNegativeButton(StringIds.btn_cancel, null)
					.show();
				} else {
					connectAndLoad(forceReload, true);
				}
			} else {
				new AlertDialog.Builder(requireActivity())
				.setMessage(StringIds.msg_isnot_supported_by_android_version)
				.setPositiveButton(StringIds.btn_ok, null)
				.show();
			}

			// Returns false even after the direct connectAndLoad call above, so the outer call
			// stops and loading is not started twice.
			return false;
		}
		return true;
    }

	/**
	 * Ignored once the fragment is detached. Uses the printer's first transport and the first
	 * driver found; a type 2 driver with direct print enabled sends message 0 to the base handler,
	 * others go through setupPrinter under a new progress id, and no drivers sends message 1. With
	 * no transports, only the progress is hidden.
	 */
	private void onPrinterListReceived(String requestId, List list) {
		if (!isAdded()) return;
		((ActivityWithProgress) getActivity()).hideProgress(requestId);
		List conList = ActivityPrinter.selectedPrinter.getTransports();
		if (conList!=null && conList.size() > 0) {
			ActivityPrinter.selectedConnection = (Transport) ActivityPrinter.selectedPrinter.getTransports().get(0);
			if (list.size() > 0) {
				ActivityPrinter.selectedDriver = (DriverInfo) list.get(0);
				
				if (ActivityPrinter.selectedDriver.type == 2 && ((App) requireContext().getApplicationContext()).getAppSettings().isDirectPrintEnabled()) {
					handler.sendEmptyMessage(0);
				} else {
					final String requestId2 = UUID.randomUUID().toString();
					((ActivityWithProgress) getActivity()).showProgress(requestId2, getString(StringIds.msg_preparing_printer));
					((App) requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, false, new FragmentPrinterDetails.PrepareCallback(requestId2));
				}
			} else {
				handler.sendEmptyMessage(1);
			}
		}
	}

	private void loadPrinters(boolean forceReload) {
    	connectAndLoad(forceReload, false);
	}

	/**
	 * Filtering is done by the adapter over displayItems; the lists themselves are not changed.
	 */
	private void applyFilter(View view) {
		((PrinterListAdapter) adapter).setFilter(filterInput.getText().toString());
		adapter.notifyDataSetChanged();
	}

	/**
	 * OK starts disabled and is enabled only by the watcher. The button is fetched after show()
	 * because AlertDialog creates its buttons only when the dialog is shown.
	 */
	private void showAddDialog(View v) {
		View view = View.inflate(requireContext(), LayoutIds.dialog_add_smb, null);
		final EditText hostInput = (EditText) view.findViewById(IdRes.host);
		final EditText pathInput = (EditText) view.findViewById(IdRes.path);
		final EditText userInput = (EditText) view.findViewById(IdRes.smb_user);
		final EditText passwordInput = (EditText) view.findViewById(IdRes.smb_password);

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setTitle(StringIds.btn_add_smb_folder)
			.setPositiveButton(StringIds.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					createSmbSession(pathInput, hostInput, userInput, passwordInput, dialog, which);
				}
			})
			.setNegativeButton(StringIds.btn_cancel, null)
			.create();

		dialog.show();

		Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);

		// Accepts letters, digits, dots and hyphens only, e.g. "print-srv.local" passes but "a/b"
		// fails.
		Pattern pattern = Pattern.compile("^[-.a-zA-Z0-9]*$");
		TextValidationWatcher watcher = new TextValidationWatcher(this, hostInput, pathInput, okButton, pattern);
		hostInput.addTextChangedListener(watcher);
		pathInput.addTextChangedListener(watcher);
	}

	/**
	 * Makes sure a session exists and is bound to smbHandler before addSmbFolder, whose result
	 * replaces smbSession.
	 */
	private void createSmbSession(EditText pathInput, EditText hostInput, EditText userInput, EditText passwordInput, DialogInterface dialog, int which) {
		if (printerSession==null) {
			printerSession = ActivityPrinter.createPrinterSession(smbHandler);
		} else {
			printerSession.setHandler(smbHandler);
		}
		String path = pathInput.getText().toString();
		smbSession = ((App) requireContext().getApplicationContext()).getDocumentEngine().addSmbFolder(printerSession, path, hostInput.getText().toString(), userInput.getText().toString(), passwordInput.getText().toString());
	}

    /**
     * Applies the same network gate as ensureConnectionAllowed, but each path that continues calls
     * handleItemClick for the clicked position.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
		if (!MenuConstants.isWifiConnected(requireActivity()) && !MenuConstants.isEthernetConnected(requireActivity())
				&& ((App) requireActivity().getApplication()).getAppSettings().isWifiCheckEnabled()
				&& (!MenuConstants.hasWifi(requireActivity()) || ((App) requireActivity().getApplication()).getAppSettings().isWifiSetupAllowed())) {
			if (MenuConstants.hasWifi(requireActivity()) && MenuConstants.canManageWifi(requireActivity())) {
				if (((App) requireActivity().getApplicationContext()).getAppSettings().showWifiDialog.isEnabled()) {
					View v2 = View.inflate(requireContext(), LayoutIds.dialog_wifi, null);
					((CheckBox) v2.findViewById(IdRes.cb_remember)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							((App) requireActivity().getApplicationContext()).getAppSettings().showWifiDialog.setEnabled(!isChecked);
						}
					});
					new AlertDialog.Builder(requireContext())
					.setView(v2)
					.setMessage(StringIds.msg_set_up_wifi)
					.setPositiveButton(StringIds.btn_print, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							handleItemClick(position);
						}
					})
					.setNegativeButton(StringIds.btn_cancel, null)
					.show();
				} else {
					handleItemClick(position);
				}
			} else {
				new AlertDialog.Builder(requireActivity())
				.setMessage(StringIds.msg_isnot_supported_by_android_version)
				.setPositiveButton(StringIds.btn_ok, null)
				.show();
			}
		} else {
			handleItemClick(position);
		}
    }

	/**
	 * Codes 2 and 3 mark the end of loading. The text depends on counts, e.g. 0 printers, 5
	 * folders and a server count of 2 picks status_printer_n_folders with 2 and 3.
	 */
	private void updateStatusText(int what) {
	    if(isAdded()){
		if (what == 2 || what == 3) {
			refreshButton.setEnabled(true);
			progressView.setVisibility(View.GONE);
		}

		int printerCount = printers.size();
		int files = secondaryItems.size();

		updatePathText();
		if (printerCount == 0 && files > 0) {
			int serverCount = printerSession.getServerCount();
			if (serverCount == 0) {
				statusText.setText(String.format(getResources().getString(StringIds.status_files), files-serverCount));
			} else if (serverCount == files) {
				statusText.setText(String.format(getResources().getString(StringIds.status_printer), serverCount));
			} else {
				statusText.setText(String.format(getResources().getString(StringIds.status_printer_n_folders), serverCount, files-serverCount));
			}
		} else if (files == 0 && printerCount > 0) {
			statusText.setText(String.format(getResources().getString(StringIds.status_printerfound), printerCount));
		} else if (files > 0 && printerCount > 0) {
			int serverCount = printerSession.getServerCount();
			statusText.setText(String.format(getResources().getString(StringIds.status_printer_folder), serverCount, files-serverCount, printerCount));
		} else {
			statusText.setText(getResources().getString(StringIds.status_no_printers_found));
		}
	    }
	}

	/**
	 * A parent row is added only when the session is below the root, which handleItemClick relies
	 * on for position 0.
	 */
	private void addParentEntry() {
		if (smbSession != null && smbSession.getPath().size() > 0) {
			displayItems.add(new SmbListEntries.ParentEntry());
		}
	}
}
