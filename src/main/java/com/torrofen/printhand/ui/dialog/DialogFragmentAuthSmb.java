/*
 * Shows a modal login and password dialog and passes the typed values, or a cancel, to the target
 * fragment. onAttach needs a target fragment that implements Listener and throws
 * IllegalArgumentException otherwise, so setTargetFragment must be called before the dialog is
 * shown. The OK button reads both fields when clicked and passes their text, which may be empty,
 * to onCredentialsEntered.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

/**
 * Asks for a login and password. The fragment turns off back and outside taps, so the listener
 * should get either onCredentialsEntered or onAuthCancelled.
 */
public class DialogFragmentAuthSmb extends DialogFragment {

	public interface Listener {

		void onCredentialsEntered(String login, String password);
		void onAuthCancelled();

	}

	/**
	 * Set only in onAttach; both button callbacks rely on it being non-null.
	 */
	private Listener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_authorization, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setTitle(R.string.password_for_computer_or_domain_required)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The fields are looked up in the inflated view at click time, so the
						// values are whatever is typed at that moment.
						EditText login = view.findViewById(R.id.login_edit);
						EditText password = view.findViewById(R.id.password_edit);

						listener.onCredentialsEntered(login.getText().toString(), password.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						listener.onAuthCancelled();
					}
				})
				.create();
		// A DialogFragment applies its own cancelable flag to its dialog, so the builder's setting
		// alone would not hold.
		setCancelable(false);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Fragment frag = getTargetFragment();
		if (frag == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}

		try {
			// A target that does not implement Listener fails this cast, and the exception is
			// rethrown with the target's class name.
			listener = (Listener) frag;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(frag.getClass().getName() + " must implement DialogFragmentAuthSmb.Listener");
		}
	}

}
