/*
 * Tells the user that no driver was found and offers to pick one manually. The listener is the
 * target fragment when one is set, otherwise the hosting context. onAttach throws
 * IllegalArgumentException if that object does not implement Listener. Only the positive button
 * calls back; cancel just closes the dialog.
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

public class DialogFragmentDriverNotFound extends DialogFragment {

	public interface Listener {

		void onSelectManually();

	}

	private Listener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setMessage(R.string.driver_not_found_text)
				.setPositiveButton(R.string.select_manually, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						listener.onSelectManually();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A set target fragment takes priority over the activity, and the listener is resolved
		// only here, once per attach.
		Fragment frag = getTargetFragment();
		if (frag == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName()
						+ "must implement DialogFragmentDriverNotFound.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) frag;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(frag.getClass().getName() + " must implement DialogFragmentDriverNotFound.Listener");
			}
		}
	}

}
