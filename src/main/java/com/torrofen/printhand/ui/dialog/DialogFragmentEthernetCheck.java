/*
 * Shows an alert that warns that Wi-Fi is needed while Ethernet is on. It offers OK, scan anyway
 * or cancel, plus a checkbox whose state is passed with either of the first two choices. The
 * choice goes to the fragment set as this dialog's target. onAttach turns that target into the
 * listener before onCreateDialog builds the buttons that call it, so setTargetFragment must be
 * called before the dialog is attached.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;

public class DialogFragmentEthernetCheck extends DialogFragment {

	/**
	 * The target fragment must implement these callbacks. Each flag is the checkbox state at the
	 * moment its button is pressed. Cancel has no callback.
	 */
	public interface EthernetCheckListener {
		public void onScanAnyway(boolean dontAskAgain);

		public void onConfirm(boolean dontAskAgain);
	}

	private EthernetCheckListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View subView = LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog, null);
		// Declared final so the anonymous click listeners below can read its checked state when a
		// button is tapped, not when the dialog is built.
		final CheckBox checkBox = (CheckBox) subView.findViewById(R.id.checkbox_dontask);
		checkBox.setVisibility(View.VISIBLE);
		// The label joins the two strings, with the second one lower-cased.
		checkBox.setText(getString(R.string.dont_show_again) + ", " + getString(R.string.scan_anyway).toLowerCase());

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setView(subView)
				.setMessage(getString((R.string.ethernet_enabled_wifi_required_text)))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onConfirm(checkBox.isChecked());
					}
				})
				.setNeutralButton(R.string.scan_anyway, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onScanAnyway(checkBox.isChecked());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.setCancelable(false);
		return builder.create();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// A null target means no fragment was set to receive the callbacks, so attaching fails at
		// once instead of on the first button press.
		Fragment targetFragment = getTargetFragment();
		if (targetFragment == null) {
			throw new IllegalArgumentException(
					"setTargetFragment must be called before instantiation of" + DialogFragmentEthernetCheck.class
							.getName());
		}
		// A target that lacks the interface throws ClassCastException here, and it is rethrown as
		// IllegalArgumentException naming the target's class.
		try {
			listener = (EthernetCheckListener) targetFragment;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(targetFragment.getClass()
															 .getName()
					+ " must implement DialogFragmentEthernetCheck.Listener");
		}
	}
}
