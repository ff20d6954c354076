/*
 * Closes at once under restriction; otherwise, on first creation, it shows an album details
 * fragment for the "albumId" extra (0 if absent) with all intent extras as arguments, and titles
 * the action bar with the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;

import s1.RestrictionChecker;

public class ActivityFBAlbumDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (RestrictionChecker.isRestricted(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_fb_album_details);
		
		if (savedInstanceState == null) {

			Fragment fragment = FragmentDetailsFBAlbumDetails.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false);
			fragment.L1(getIntent().getExtras());
			B().n().b(R.id.details_content, fragment).h();

		}
		
		getActionBarController().setTitle(getIntent().getStringExtra("bucket"));
		
	}

}
