/*
 * Asks which computer system shares the cabled printer and routes Next. Mac or Linux goes to the
 * "wifi" step, Windows goes to "smb", and nothing checked shows a toast. Each option is shown only
 * when the app's capabilities support the step it leads to. Each label is passed through
 * NetworkUtils.applySpans with a "[b]" marker and a bold span.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.util.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import com.torrofen.printhand.PrinterCapabilities;

public class FragmentWizardComputer extends FragmentWizard {

	/**
	 * Reads the label the layout already set and writes the result back as a SPANNABLE buffer so
	 * the spans are kept; it must therefore run after inflation.
	 */
	private void applyBoldMarkup(RadioButton button) {
		CharSequence text = button.getText();
		CharSequence styled = NetworkUtils.applySpans(
			text,
			"[b]",
			new CharacterStyle[]{new StyleSpan(Typeface.BOLD)}
		);
		button.setText(styled, TextView.BufferType.SPANNABLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		stepNumberText.setText("#2.3");
		final RadioButton macButton = (RadioButton) rootView.findViewById(R.id.mac);
		final RadioButton linuxButton = (RadioButton) rootView.findViewById(R.id.linux);
		final RadioButton windowsButton = (RadioButton) rootView.findViewById(R.id.windows);
		PrinterCapabilities capabilities = ((App) requireContext().getApplicationContext()).getCapabilities();

		// Mac and Linux depend on Wi-Fi capability because both lead to the "wifi" step; Windows
		// depends on SMB because it leads to "smb". Hidden options can't be tapped, so users only
		// reach steps the device supports.
		macButton.setVisibility(capabilities.hasWifi() ? View.VISIBLE : View.GONE);
		windowsButton.setVisibility(capabilities.hasSmb() ? View.VISIBLE : View.GONE);
		linuxButton.setVisibility(capabilities.hasWifi() ? View.VISIBLE : View.GONE);

		applyBoldMarkup(macButton);
		applyBoldMarkup(linuxButton);
		applyBoldMarkup(windowsButton);

		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (macButton.isChecked() || linuxButton.isChecked()) {
					wizardActivity.showStep("wifi");
				} else if (windowsButton.isChecked()) {
					wizardActivity.showStep("smb");
				} else {
					Toast.makeText(wizardActivity, R.string.please_choose_computer_type, Toast.LENGTH_SHORT).show();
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
	
}
