/*
 * Lets the user either keep the driver already in ActivityPrinter or pick one through
 * DriversActivity. It then passes printer, driver and connection to the document engine's
 * setupPrinter, together with a DriverInstaller built from the wizard's setupState. All inputs
 * come from ActivityPrinter's static selection fields.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;


import com.torrofen.printhand.App;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPrinter;

import app.core.Printer;
import app.driver.DriverInfo;

public class FragmentWizardChooseDriver extends FragmentWizard {

	/**
	 * Built at construction, since the Activity Result API requires launchers to be registered
	 * before the fragment starts; results arrive in onDriverSelected.
	 */
	private final ActivityResultLauncher<Printer> driverPicker = DriversActivity.registerDriverPicker(this, this::onDriverSelected);
	protected DriverInstaller driverInstaller;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);
		stepNumberText.setText("#4.1");
		driverInstaller = new DriverInstaller(setupState);

		final RadioButton use_generic = (RadioButton) rootView.findViewById(R.id.use_generic);
		final RadioButton select_manually = (RadioButton) rootView.findViewById(R.id.select_manually);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The generic path keeps the current selectedDriver. Both paths pass false as the
				// fourth setupPrinter argument, where FragmentWizardDriver passes true.
				if (use_generic.isChecked()) {
					((App) requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(
						ActivityPrinter.selectedPrinter,
						ActivityPrinter.selectedDriver,
						ActivityPrinter.selectedConnection, false, driverInstaller);
				} else if (select_manually.isChecked()) {
					driverPicker.launch(ActivityPrinter.selectedPrinter);
				} else {
					Toast.makeText(wizardActivity, R.string.please_choose_option_first, Toast.LENGTH_SHORT)
						.show();
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		return rootView;
	}

	/**
	 * A null descriptor leaves the selection unchanged and starts no setup. Otherwise the chosen
	 * driver overwrites ActivityPrinter.selectedDriver first, so setup and later steps see it.
	 */
	private void onDriverSelected(DriverInfo descriptor) {
		if (descriptor != null) {
			ActivityPrinter.selectedDriver = descriptor;
			((App) requireContext().getApplicationContext()).getDocumentEngine()
				.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, 
					ActivityPrinter.selectedConnection, false, driverInstaller);
		}	
	}
}
