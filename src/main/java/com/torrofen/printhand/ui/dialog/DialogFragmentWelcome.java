/*
 * Shows a welcome dialog with three choices: add a printer through ActivityPrinter, open the setup
 * wizard, or skip. onCreateDialog inflates the layout and fills both fields. Each button's
 * listener then calls saveDontAskPreference, which writes the checkbox state to the default shared
 * preferences under DontAskSetupPrinter before any navigation starts.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

public class DialogFragmentWelcome extends DialogFragment {

	/**
	 * Both fields are assigned only in onCreateDialog, so saveDontAskPreference must not run
	 * before the dialog has been created.
	 */
	private CheckBox dontAskCheckBox;
	private SharedPreferences preferences;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = requireActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_fragment_welcome, null);

        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		dontAskCheckBox = (CheckBox) dialogLayout.findViewById(R.id.check_dontask);

		// The title fills the welcome_to__ format string with the app name.
		return new AlertDialog.Builder(activity)
			.setView(dialogLayout)
			.setTitle(String.format(getResources().getString(R.string.welcome_to__), getResources().getString(R.string.app_name)))
			.setPositiveButton(
				getResources().getString(R.string.add_printer),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveDontAskPreference();
						ActivityPrinter.launch(activity);
					}
				}
			)
			.setNeutralButton(
				getResources().getString(R.string.printer_setup_wizard),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveDontAskPreference();
						Intent intent = new Intent(activity, ActivityWizard.class);
						activity.startActivity(intent);
					}
				}
			)
			.setNegativeButton(
				getResources().getString(R.string.skip),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						saveDontAskPreference();
					}
				}
			)
		.create();
	}

	/**
	 * Stores whether the box is ticked, and apply writes it asynchronously. Closing the dialog
	 * without pressing a button reaches none of the listeners, so nothing is saved in that case.
	 */
	private void saveDontAskPreference() {
		boolean dontAsk = dontAskCheckBox.isChecked();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("DontAskSetupPrinter", dontAsk);
		editor.apply();
	}
}
