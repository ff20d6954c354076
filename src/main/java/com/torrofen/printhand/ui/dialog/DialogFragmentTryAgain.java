/*
 * Shows a simple one-button dialog under a fixed tag.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.R;

/**
 * Tells the user that the purchase cannot be made now and to try again later.
 */
public class DialogFragmentTryAgain extends DialogFragment {

	/**
	 * The dialog is added to the fragment manager under this tag.
	 */
	public static final String TAG = "DialogFragmentTryAgain";

	public static void showTryAgain(BaseActivity activity) {
		// Each call adds a new dialog, whether or not one with this tag is already showing.
		new DialogFragmentTryAgain().show(activity.getSupportFragmentManager(), TAG);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.upgrade_required)
				.setMessage(R.string.purchase_try_again)
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
