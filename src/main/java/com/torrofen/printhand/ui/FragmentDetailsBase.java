/*
 * Serves as the default details screen, used for "splash" and for any type without its own
 * subclass. It inflates a layout whose splash text shows a hint naming the send action, or hides
 * that text when the setting turns hints off.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;

import util.MenuConstants;

public class FragmentDetailsBase extends FragmentDetails {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without a container there is nowhere to place the view, so none is created.
		if (container == null) return null;
		
		View view = inflater.inflate(R.layout.fragment_details, container, false);
				
		TextView splashText = view.findViewById(R.id.splash_text);

		if (((App) requireActivity().getApplication()).getAppSettings().isSourceHintEnabled()) {

			splashText.setText(getString(R.string.pick_one_source, getString(R.string.send_title)));

			// Runs the text through MenuConstants.applySpan with the "[b]" marker and a bold span,
			// and sets it as SPANNABLE so the span is kept.
			splashText.setText(MenuConstants.applySpan(splashText.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);

		} else {
			splashText.setVisibility(View.GONE);
		}
		
		return view;
	}

}
