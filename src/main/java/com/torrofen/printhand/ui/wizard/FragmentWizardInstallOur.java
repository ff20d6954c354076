/*
 * Recommends installing companion software, inserting the website_download string into the
 * message. On Next, it restarts from the connection step with Wi-Fi preselected and opens the
 * Wi-Fi step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.R;

public class FragmentWizardInstallOur extends FragmentWizard {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);
		TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		wizardText.setText(getString(R.string.install_our_software_recommend_text, getString(R.string.website_download)));
		stepNumberText.setText("#4.6");
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pops back to and including "connection" (flag 1 is POP_BACK_STACK_INCLUSIVE). It
				// then stores "WIFI" as that step's argument, which FragmentWizardConnection reads
				// to pre-check Wi-Fi when it is shown again.
				getParentFragmentManager().popBackStack("connection", 1);
				wizardActivity.setStepArgument("connection", "WIFI");
				wizardActivity.showStep("wifi");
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

}
