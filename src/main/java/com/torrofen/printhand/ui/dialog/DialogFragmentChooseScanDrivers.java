/*
 * Shows a dialog that lists scanner driver packages with checkboxes and a running total of their
 * download size, then hands the list back to a target fragment. onCreateDialog creates the shared
 * items list, the adapter and the message view. onCreateView starts a thread that loads the
 * packages and posts them to a handler on the creating thread, which fills items and totalSize.
 * Checkbox clicks update each BackendInfo and the total. The OK button passes the same items list
 * to the target fragment's onActivityResult with result code 1.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printservice.core.backend.BackendBase;
import com.torrofen.printservice.core.backend.DriverPackage;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DialogFragmentChooseScanDrivers extends DialogFragment {
	/**
	 * Set in onCreateDialog; updateMessage reads its resources from it.
	 */
	volatile Activity activity;
	/**
	 * Shared list: created in onCreateDialog, filled by the handler, read by the adapter and
	 * wrapped as-is in the OK result, so it must exist before the loader's message arrives.
	 */
	ArrayList<BackendInfo> items;
	/**
	 * When true, the dialog shows only a fixed message and keeps just the required packages, all
	 * checked; otherwise it shows the checkbox list.
	 */
	boolean installMode = false;
	TextView messageView = null;
	/**
	 * Sum of getSize() over the required packages plus the optional ones the user has checked, in
	 * the unit the rows label as kilobytes.
	 */
	int totalSize = 0;
	/**
	 * Stays null in install mode, so the handler checks it before refreshing.
	 */
	BackendAdapter adapter = null;
	
	public static DialogFragmentChooseScanDrivers newInstance() {  
		DialogFragmentChooseScanDrivers fragment = new DialogFragmentChooseScanDrivers();
		
		return fragment;
    }
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	/**
	 * Example: totalSize 1536 gives size 150 and a label value of 1.5; the int cast truncates, so
	 * 1000 gives 97 and 0.97.
	 */
	private void updateMessage() {
		// The size in hundredths of a megabyte:
		int size = (int) (totalSize / 10.24F);

		// The size in MB, truncated to two decimals:
		float rounded = ((float) size) / 100.0F;

		messageView.setText(String.format(activity.getResources().getString(R.string.label_choose_scan_drivers), rounded));
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		activity = getActivity();
		
        AlertDialog.Builder builder;
        if (installMode) {
        	items = new ArrayList<BackendInfo>();
        	builder = new AlertDialog.Builder(activity)
        		.setMessage(R.string.dialog_install_scan_drivers_text);
        } else {

        	View view = View.inflate(activity, R.layout.dialog_fragment_choose_scan_drivers, null);

        	items = new ArrayList<BackendInfo>();
        	adapter = new BackendAdapter(activity, items);
        	((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
        	builder = new AlertDialog.Builder(activity)
        		.setView(view);
        	
        	messageView = (TextView) view.findViewById(R.id.textMessage);
        	// Shows 0.0 until the loader posts its list and updateMessage recomputes the total.
        	messageView.setText(String.format(view.getResources().getString(R.string.label_choose_scan_drivers), 0.0f));
        }
        	
		// Closes the dialog, then reports back; the caller must have set a target fragment and
		// request code, because getTargetFragment() is used without a check.
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent intent = new Intent();
                // The wrapper holds the live items list, so the checked flags set by row clicks
                // travel with it.
                intent.putExtra("backends_data", new BackendsParcel(items));
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
            }
		
        	});
		// Cancel only closes the dialog, so the target fragment gets no result.
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int id) {
	        		dialog.cancel();
	        	}
			});

		return builder.create();
	}
	
	/**
	 * Serializable holder for the list put into the result intent under "backends_data"; it keeps
	 * the reference it is given.
	 */
	public class BackendsParcel implements Serializable {
		private static final long serialVersionUID = 1L;
		List<BackendInfo> info_list;
		
		public BackendsParcel(List<BackendInfo> info_list) {
			this.info_list = info_list;
		}
		
		public List<BackendInfo> getInfoList() {
			return info_list;
		}
	}
	
	/**
	 * Per-package row state: checked marks the package as selected, and disabled greys out the
	 * row's checkbox and size label.
	 */
	public static class BackendInfo {
		boolean checked;
		boolean disabled;
		DriverPackage backend;
		
		public BackendInfo(DriverPackage be) {
			backend = be;
			checked = false;
			disabled = false;
		}
		
		public void setDisabled(boolean b) {
			disabled = b;
		}
		
		public boolean isDisabled() {
			return disabled;
		}
		
		public void setChecked(boolean b) {
			checked = b;
		}
		
		public boolean isChecked() {
			return checked;
		}
		
		public DriverPackage getBackend() {
			return backend;
		}		
	}

	/**
	 * Shares the dialog's items list, so calling notifyDataSetChanged after the handler appends is
	 * enough to show the new rows.
	 */
	private class BackendAdapter extends ArrayAdapter<BackendInfo> {
		private final Context context;
		private final ArrayList<BackendInfo> items;
		
		public BackendAdapter(Context context, ArrayList<BackendInfo> items) {
			super(context, R.layout.row_backend, items);
			this.context = context;
			this.items = items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on each call, so the listener below always captures the
			// current position.
			View rowView = inflater.inflate(R.layout.row_backend, parent, false);
			
			final CheckBox checkBox = ((CheckBox) rowView.findViewById(R.id.checkBox_backend_name));
			checkBox.setText(items.get(position).getBackend().getName());
			checkBox.setChecked(items.get(position).isChecked());
			
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Required packages are already counted in totalSize by the handler, so clicks
					// on them change nothing here.
					if (!items.get(position).getBackend().isRequired())
					{
						items.get(position).setChecked(checkBox.isChecked());
						
						// Example: checking a package of size 512 raises totalSize by 512 and
						// unchecking takes it back off, which keeps the sum in step with the
						// checked set.
						if (checkBox.isChecked())
							totalSize += items.get(position).getBackend().getSize();
						else
							totalSize -= items.get(position).getBackend().getSize();
						
						updateMessage();
					}
				}
			});
			
			TextView sizeTextView = (TextView) rowView.findViewById(R.id.textLibrarySize);
			sizeTextView.setText(String.format(rowView.getResources().getString(R.string.settings_library_size_kb),
					items.get(position).getBackend().getSize()));
			
			// Rows the loader marked disabled (required or already installed) can't be toggled.
			checkBox.setEnabled(!items.get(position).isDisabled());
			sizeTextView.setEnabled(!items.get(position).isDisabled());

			return rowView;
		}
	}
	
	/**
	 * Used only to start loading. The handler created here belongs to the thread running this
	 * method, so handleMessage changes items and the views on that thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					try  {
						// Install mode keeps only the required packages and forces them checked.
						// Normal mode keeps all of them and adds only the required sizes, since
						// optional ones start unchecked.
						for (BackendInfo i : (List<BackendInfo>) msg.obj) {
							if (installMode) {
								if (i.getBackend().isRequired()) {
									i.setChecked(true);
									items.add(i);
								}
							} else {
								if (i.getBackend().isRequired())
									totalSize += i.getBackend().getSize();

								items.add(i);	
							}
						}
					} catch (ClassCastException e) {
						// The failure is only logged; entries added before it stay in the list.
						e.printStackTrace();
					}
					if (adapter != null)
						adapter.notifyDataSetChanged();
					updateMessage();
				}
			}
		};
		
		// The loading runs on a background thread; the handler delivers the result as a posted
		// message.
		new Thread() {
			@Override
			public void run() {
				try {
					// If this throws IOException, the error is only logged and no message is sent,
					// so the list stays empty and the total stays 0.
					List<DriverPackage> backendsList = DriverPackage.loadAll(getActivity());
					List<BackendInfo> infoList = new ArrayList<BackendInfo>();

					for (DriverPackage be : backendsList) {
						BackendInfo info = new BackendInfo(be);
						// Only required entries start checked.
						info.setChecked(be.isRequired());
						// Installed packages are still listed but can't be selected again.
						info.setDisabled(be.isRequired() || PrintHand.driverManager.isInstalled((BackendBase) be));
						infoList.add(info);
					}
					
					Message msg = new Message();
					msg.obj = infoList;
					handler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		
		// The dialog's content comes from onCreateDialog, so the default view is returned.
		return super.onCreateView(inflater, container, savedInstanceState);
	}
}
