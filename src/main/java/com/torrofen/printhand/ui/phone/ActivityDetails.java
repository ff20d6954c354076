/*
 * Shows a details screen picked by the intent's "type" extra, closing at once if that extra is
 * absent or if a restriction is active and the type is anything but "permission_denied". Otherwise
 * it sets the details layout and titles the action bar from the title lookup keyed by type. Only
 * on first creation does it place a fragment in details_content: a permission-request screen built
 * from the intent's permission extras for "permission_denied", or a details fragment for every
 * other type.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetails;
import com.torrofen.printhand.ui.FragmentDetailsPermissionRequired;

import h1.ErrorLogger;
import s1.RestrictionChecker;
import s1.StorageDevices;

public class ActivityDetails extends BaseActivity {

	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		type = getIntent().getStringExtra("type");
		Intent intent = getIntent();

		if (type == null) {
			finish();
			return;
		}

		// while restricted, only the permission request screen may be shown
		boolean isRequiredPermissionModeActive = RestrictionChecker.isRestricted(this);
		String permissionDeniedSourceType = "permission_denied";
		if (isRequiredPermissionModeActive && !permissionDeniedSourceType.equals(type)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_details);

		String sourceType = String.valueOf(type != null ? type : getIntent().getStringExtra("type"));
		String title = getResources().getString(StorageDevices.sourceTypeTitles.get(sourceType));

		getActionBarController().setTitle(title);

		// On recreation the fragment manager restores the earlier fragment, so adding one here
		// again would stack a duplicate.
		if (savedInstanceState == null) {
			if (permissionDeniedSourceType.equals(type)) {
				String[] permissions = intent.getStringArrayExtra("permissions");
				// Absent "rationale" falls back to 0.
				int selectedStorageAccessType = intent.getIntExtra("rationale", 0);
				String permissionSourceType = intent.getStringExtra("source_type");
				Intent permissionGrantedIntent = intent.getParcelableExtra("old_intent");

				FragmentDetailsPermissionRequired.show(B(), R.id.details_content,
						permissions, selectedStorageAccessType, permissionSourceType, null, permissionGrantedIntent);
			} else {
				Fragment fragment = FragmentDetails.newInstance(type, false);
				// All launch extras go to the fragment, with "type" overwritten by the checked
				// value and "service" taken from the new fragment's own arguments.
				Bundle bundle = getIntent().getExtras();
				if (bundle == null) {
					bundle = new Bundle();
				}
				bundle.putString("type", type);
				bundle.putString("service", fragment.t().getString("service"));
				fragment.L1(bundle);
				// A failing transaction is logged instead of crashing, which leaves the screen
				// with an empty content area.
				try {
					B().n().b(R.id.details_content, fragment).h();
				} catch (Exception e) {
					ErrorLogger.e(e);
				}
			}

		}
	}
}
