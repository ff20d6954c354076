/*
 * Asks to install a driver for the selected printer. On Next, it passes ActivityPrinter's printer,
 * driver and connection to the document engine, with true as the fourth argument and a
 * DriverInstaller. A "NO_DRIVER_SELECTION" step argument sets setupState.noDriverSelection before
 * the installer is built from setupState.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.util.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardDriver extends FragmentWizard {
	
	protected DriverInstaller driverInstaller;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);
		stepNumberText.setText("#4.2");
		if ("NO_DRIVER_SELECTION".equals(getStepArgument())) {
			setupState.noDriverSelection = true;
		}
		// Built after the flag is set so setupState already carries it when the installer receives
		// it.
		driverInstaller = new DriverInstaller(setupState);
		
		TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		// With no printer selected, the name is empty and the format placeholder stays blank.
		String name = ActivityPrinter.selectedPrinter == null ? "" : ActivityPrinter.selectedPrinter.getName();
		wizardText.setText(String.format(getResources().getString(R.string.need_install_driver_text), name));
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((App) requireContext().getApplicationContext()).getDocumentEngine().setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDriver, ActivityPrinter.selectedConnection, true, driverInstaller);
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only printers whose kind is 12 get the connectivity check. Offline hides Next and shows
		// the no-internet text. It runs on every resume, so coming back from settings updates it.
		// Other kinds keep the views as the layout sets them.
		if (ActivityPrinter.selectedPrinter != null && ActivityPrinter.selectedPrinter.kind == 12) {
			View wizardTextNoInternet = rootView.findViewById(R.id.wizard_text_no_internet);
			if (NetworkUtils.isConnected(requireContext())) {
				wizardTextNoInternet.setVisibility(View.GONE);
				nextButton.setVisibility(View.VISIBLE);
			} else {
				wizardTextNoInternet.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
			}
		}
	}

}
