/*
 * Last step: shows a summary naming the selected printer and, on Next, closes the wizard with
 * result code 1.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardFinish extends FragmentWizard {
	
	TextView summaryText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);
		stepNumberText.setText("#5");
		
		summaryText = (TextView) rootView.findViewById(R.id.wizard_text);
		String name = ActivityPrinter.selectedPrinter == null ? "" : ActivityPrinter.selectedPrinter.getName();
		summaryText.setText(String.format(getResources().getString(R.string.printer_setup_finish_text), name));
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 equals Activity.RESULT_FIRST_USER, so the caller can tell a finished setup
				// apart from RESULT_OK or RESULT_CANCELED.
				wizardActivity.setResult(1);
				wizardActivity.finish();
			}
		});
		return rootView;
	}

}
