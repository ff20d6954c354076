/*
 * Shows the album-browsing details pane. Its view fills the parent, and once the activity exists
 * it puts a fresh dashboard child fragment into the dashboard slot. clearContent empties both
 * child slots, but only when the activity is in two-pane layout.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;

public class FragmentDetailsFBAlbums extends FragmentDetails {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// No containing frame, so no view hierarchy is created.
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_details_fb_albums, container, false);
		// Inflating without attaching leaves the params from the layout file; these are replaced
		// so the pane fills its container in both directions.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return rootView;
	}

	@Override
	public void clearContent() {
		View detailsContainer = getActivity().findViewById(R.id.details);
		// Two-pane mode is inferred from the activity having a visible view with the details id;
		// in single-pane mode nothing is removed.
		boolean twoPane = (detailsContainer != null) && (detailsContainer.getVisibility() == View.VISIBLE);

		if (twoPane) {
			// Each slot gets its own transaction and is removed only when occupied, so an empty
			// slot commits nothing.
			Fragment oldf = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (oldf != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(0);
                ft.remove(oldf);
                ft.commit();
			}
			oldf = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (oldf != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(0);
                ft.remove(oldf);
                ft.commit();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setTransition(0);
        // replace, unlike add, drops any fragment already in the slot, so repeated calls leave one
        // dashboard rather than a stack.
        ft.replace(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
        ft.commit();
	}
}
