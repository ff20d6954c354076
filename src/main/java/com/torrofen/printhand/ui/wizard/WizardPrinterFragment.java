/*
 * Wraps a printer details list in the wizard frame and passes the step's name on as the kind of
 * printer to list.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

/** The wizard's step that lists Bluetooth, Wi-Fi Direct or USB printers (its name is the kind). */
public class WizardPrinterFragment extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_printers);
		stepNumberText.setText("#2.2");
		// The next button is hidden on this step, and back pops to the previous step.
		nextButton.setVisibility(View.GONE);
		backButton.setOnClickListener(v -> goBack());
		// The details fragment is added only on first creation. Afterwards the child fragment
		// manager restores it, and adding it again would discard its restored state.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.replace(R.id.details, FragmentPrinterDetails.newInstance(getStepName(), true))
					.commit();
		}
		return rootView;
	}
}
