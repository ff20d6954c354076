/*
 * Asks whether to install drivers and reports a confirmation to a Listener. The listener is the
 * target fragment when one is set, otherwise the hosting context. onAttach throws
 * IllegalArgumentException if the chosen object does not implement Listener. Only the install
 * button calls back; cancel just closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

public class DialogFragmentInstallDrivers extends DialogFragment {

	public interface Listener {

		void onInstallDrivers();

	}

	private Listener listener;

	/**
	 * The system uses this public no-argument constructor to recreate the fragment after a
	 * configuration change.
	 */
	public DialogFragmentInstallDrivers() {
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setMessage(R.string.ask_install_driver_text)
			.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					listener.onInstallDrivers();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A target fragment, if set, takes priority over the context as the listener.
		Fragment frag = getTargetFragment();
		if (frag == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName()
						+ "must implement DialogFragmentInstallDrivers.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) frag;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(frag.getClass().getName() + " must implement DialogFragmentInstallDrivers.Listener");
			}
		}
	}

}
