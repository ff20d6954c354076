/*
 * Asks why no business printer is listed and routes the answer on Next. The business choice goes
 * back a step, the other-printing choice restarts at the connection step, and no choice shows a
 * toast.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.R;

public class FragmentWizardBusinessNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);
		stepNumberText.setText("#3.7");
		final RadioButton businessRadio = (RadioButton) rootView.findViewById(R.id.check_business);
		final RadioButton anotherRadio = (RadioButton) rootView.findViewById(R.id.another_printing);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (businessRadio.isChecked()) {
					goBack();
				} else if (anotherRadio.isChecked()) {
					// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the "connection"
					// entry itself is popped and showStep then adds that step again.
					getParentFragmentManager().popBackStack("connection", 1);
					wizardActivity.showStep("connection");
				} else {
					Toast.makeText(wizardActivity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		return rootView;
	}
	
}
