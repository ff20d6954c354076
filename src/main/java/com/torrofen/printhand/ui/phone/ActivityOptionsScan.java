/*
 * Opens scan settings by swapping a scan options fragment into the shared options layout with a
 * fade transition. The replace runs on every creation, recreation included, so the container
 * always ends up with exactly this one fresh fragment.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentOptionsScanSane;

public class ActivityOptionsScan extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		getActionBarController().setTitle(getResources().getString(R.string.scan_options));

		FragmentOptionsScanSane sane = FragmentOptionsScanSane.newInstance();

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.options_holder, sane);
		// fade transition
		transaction.setTransition(4099);
		transaction.commit();
	}

}
