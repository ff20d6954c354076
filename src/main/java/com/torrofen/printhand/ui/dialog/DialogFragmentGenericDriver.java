/*
 * Tells the user that a generic driver was found and offers to use it. The listener is the target
 * fragment when one is set, otherwise the hosting context, and onAttach throws
 * IllegalArgumentException if it lacks Listener. Only the positive button calls onUseGeneric;
 * cancel just closes the dialog.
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

public class DialogFragmentGenericDriver extends DialogFragment {

	public interface Listener {

		void onUseGeneric();

	}

	private Listener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setMessage(R.string.generic_driver_found_text)
			.setPositiveButton(R.string.use_generic, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					listener.onUseGeneric();
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel) , null);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A target fragment, if set, wins over the hosting context as the listener.
		Fragment frag = getTargetFragment();
		if (frag == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName()
						+ "must implement DialogFragmentGenericDriver.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) frag;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(frag.getClass().getName() + " must implement DialogFragmentGenericDriver.Listener");
			}
		}
	}

}
