/*
 * Shows the wizard step for when the user cannot find their printer, in Wi-Fi or Windows-sharing
 * form. The Next button either returns to the search step or jumps to the connection-type step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.R;

public class FragmentWizardWifiNoPrinter extends FragmentWizard {

	protected boolean smbMode;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateContent(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);
		// Only the step name "smb_no_printer" selects the Windows-sharing texts and step number
		// #3.4.
		smbMode = "smb_no_printer".equals(getStepName());
		
		stepNumberText.setText(smbMode ? "#3.4" : "#3.1");
		
		((TextView)rootView.findViewById(R.id.wizard_step_title)).setText(R.string.i_dont_see_my_printer);
		((TextView)rootView.findViewById(R.id.wizard_text)).setText(smbMode ? R.string.windows_shared_no_printer_text : R.string.wifi_no_printer_found_text);
		
		final RadioButton tryAgain = (RadioButton)rootView.findViewById(R.id.check_wifi);
		if (smbMode) {
			// In Windows-sharing mode the try-again option is tagged with the try_again string
			// resource id; this class does not read the tag itself.
			tryAgain.setTag(Integer.valueOf(R.string.try_again));
		}
		final RadioButton connectToComputer = (RadioButton)rootView.findViewById(R.id.connect_to_computer);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Try again returns to the previous step. Connect to computer calls
				// pops the steps back to "connection" before moving to the "connection" step. With neither
				// option checked, only a toast is shown.
				if (tryAgain.isChecked()) {
					goBack();
				} else if (connectToComputer.isChecked()) {
					// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "connection"
					// entry itself is popped too, before showStep is asked for that step.
					getParentFragmentManager().popBackStack("connection", 1);
					activity.showStep("connection");
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return rootView;
	}
}
