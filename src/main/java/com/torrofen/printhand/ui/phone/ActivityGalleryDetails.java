/*
 * Hosts a details fragment chosen by the intent's type extra. The value gallery shows a gallery
 * bucket, fb_albums shows a FragmentDetailsFBAlbumDetails, and any other or absent type adds no
 * fragment.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.torrofen.printhand.ui.FragmentDetailsGalleryDetails;

import util.RestrictionChecker;

public class ActivityGalleryDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When RestrictionChecker reports a restriction, the activity closes before any layout or
		// fragment is set.
		if (RestrictionChecker.isRestricted(this)) {
			finish();
			return;
		}

		setContentView(R.layout.activity_gallery_details);

		String type = getIntent().getStringExtra("type");
		// Fragments are added only on first creation. After recreation the fragment manager
		// restores the earlier fragment, so adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			if ("gallery".equals(type)) {
				int bucketId = getIntent().getIntExtra("bucket_id", 0);
				Fragment details = FragmentDetailsGalleryDetails.newInstance(type, bucketId, false);
				details.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
					.add(R.id.details_content, details)
					.commit();
			} else if ("fb_albums".equals(type)) {
				Intent intent = getIntent();
				String key = "gallery";
				long albumId = intent.getLongExtra("albumId", 0);
				// This branch passes the fixed key gallery rather than the type, and albumId
				// defaults to 0 when the extra is missing.
				Fragment detailsFragment = FragmentDetailsFBAlbumDetails.newInstance(key, albumId, false);
				detailsFragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
					.add(R.id.details_content, detailsFragment)
					.commit();
			}
		}

		getSupportActionBar().setTitle(getIntent().getStringExtra("bucket"));
	}

}
