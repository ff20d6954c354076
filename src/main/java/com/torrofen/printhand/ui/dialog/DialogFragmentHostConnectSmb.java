/*
 * Collects an SMB domain, path, login and password and passes them to the target fragment through
 * Listener.onConnect. onCreateDialog inflates the form and keeps references to its four fields.
 * onStart replaces the positive button's click handling, so invalid input shows a toast while the
 * dialog stays open. Only valid input calls onConnect and then dismisses the dialog. onAttach
 * requires a target fragment that implements Listener and throws IllegalArgumentException
 * otherwise.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

import java.util.regex.Pattern;

public class DialogFragmentHostConnectSmb extends DialogFragment {

	/**
	 * Allows only letters, digits, hyphens and dots. Because of the star it also matches an empty
	 * string, so emptiness is checked separately. For example, "print-srv.local" matches and
	 * "srv/queue" does not.
	 */
	static private final Pattern HOST_PATTERN = Pattern.compile("^[-.a-zA-Z0-9]*$");

	private EditText domainEdit;
	private EditText pathEdit;
	private EditText loginEdit;
	private EditText passwordEdit;

	public interface Listener {
		void onConnect(String uri, String user, String host, String passw);
	}

	private Listener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);

		domainEdit = (EditText) view.findViewById(R.id.printer_domain);
		pathEdit = (EditText) view.findViewById(R.id.printer_path);
		loginEdit = (EditText) view.findViewById(R.id.edit_login);
		passwordEdit = (EditText) view.findViewById(R.id.edit_password);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setView(view)
			.setTitle(getResources().getString(R.string.app_name))
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(getResources().getString(R.string.cancel), null);
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		final AlertDialog dialog = (AlertDialog) getDialog();
		// getDialog returns null when the fragment is not showing a dialog, and then no handler is
		// installed.
		if (dialog != null) {
			// Handle the positive button directly so the dialog stays open on invalid input
			Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			positive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					String domain = domainEdit.getText().toString();
					String path = pathEdit.getText().toString();
					String login = loginEdit.getText().toString();
					String password = passwordEdit.getText().toString();

					// Domain and path must both be non-empty and match the pattern; login and
					// password may be empty.
					if (!domain.equals("") && !path.equals("") && HOST_PATTERN.matcher(path).matches() && HOST_PATTERN.matcher(domain).matches()) {
						listener.onConnect(domain, login, path, password);
						dismiss();
					} else {
						Toast.makeText(getActivity(), R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
					}
				}
			});

		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		Fragment frag = getTargetFragment();
		if (frag == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}

		try {
			listener = (Listener) frag;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(frag.getClass().getName() + " must implement DialogFragmentHostConnectSmb.Listener");
		}
	}

}
