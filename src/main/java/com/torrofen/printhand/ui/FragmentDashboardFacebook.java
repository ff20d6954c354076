/*
 * Facebook dashboard fragment that builds a tile for albums and sends a tap either to the details
 * pane of the host ActivityFacebook or to a new ActivityDetails. onCreateView inflates the layout,
 * sets up the login button and calls rebuildButtons. onActivityCreated then checks whether a
 * visible details pane exists and restores the selected type. selectType first checks for a live
 * access token and, if there is none, triggers the login button instead of navigating. The chosen
 * type is saved across recreation under "curType".
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.BucketTileView;
import com.facebook.AccessToken;
import com.facebook.login.LoginBehavior;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

import logging.ErrorLogger;

public class FragmentDashboardFacebook extends Fragment {

	/**
	 * Static, so it is shared by all instances: clickLoginButton, rebuildButtons and selectType
	 * all read whichever view was inflated last.
	 */
	private static ViewGroup rootView;
	private ActivityFacebook activity;

	ArrayList<BucketTileView> buttons;
	/**
	 * Set in onActivityCreated. It decides whether selectType replaces the in-layout details
	 * fragment or launches ActivityDetails.
	 */
	boolean detailsVisible;
	/**
	 * Set in onCreateView from the same details view. When it is false, the tiles are stretched to
	 * share the holder equally, and any leftover details fragment is removed.
	 */
	boolean hasDetailsPane;
	String currentType;

	private boolean isFacebookLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken == null || accessToken.isExpired()) {
			return false;
		} else {
			return true;
		}
	}

	private void clickLoginButton() {
		((LoginButton) rootView.findViewById(R.id.fb_login_button)).performClick();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		view = (ViewGroup) inflater.inflate(R.layout.fragment_facebook_dashboard, container, false);
		rootView = (ViewGroup) view;

		View detailsPane = (activity = (ActivityFacebook) getActivity()).findViewById(R.id.details);
		hasDetailsPane = detailsPane != null && detailsPane.getVisibility() == View.VISIBLE;

		LoginButton loginButton = (LoginButton) rootView.findViewById(R.id.fb_login_button);
		// Asks for the photos permission and forces the web login flow.
		loginButton.setPermissions("user_photos");
		loginButton.setLoginBehavior(LoginBehavior.WEB_ONLY);

		rebuildButtons();

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (ActivityFacebook) getActivity();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onActivityCreated reads curType back.
		outState.putString("curType", currentType);
	}

	private void addButton(String type, ViewGroup holder, int icon, int string) {
		View view = null;
		view = new BucketTileView(getActivity(), icon, getResources().getString(string), null);
		view.setTag(type);
		if (!hasDetailsPane) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		}
		holder.addView(view);
		buttons.add((BucketTileView) view);
	}

	public void rebuildButtons() {
		// A new list is made each time, so tiles from before a configuration change are dropped
		// along with the removed views.
		buttons = new ArrayList<>();
		ViewGroup holder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
		holder.removeAllViews();

		addButton("fb_albums", holder, R.drawable.icon_facebook_gallery, R.string.albums);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectType((String) v.getTag());
			}
		};

		for (View button : buttons) {
			button.setOnClickListener(onClickListener);
		}
		// Without a details pane, a details fragment left over from a wider layout is cleared and
		// removed. Any failure in that transaction is logged, not thrown.
		if (!hasDetailsPane) {
			FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
			if (details != null) {
				try {
					details.clearContent();
					FragmentTransaction ft = getParentFragmentManager().beginTransaction();
					ft.remove(details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}

	void selectType(String type) {
		// With a missing or expired token the tap goes to the login button, and currentType is not
		// updated.
		if (!isFacebookLoggedIn()) {
			clickLoginButton();
			return;
		}
		currentType = type;
		if (detailsVisible) {
			// Null and "splash" have no tile, so no tile is checked for them.
			if (type != null && !"splash".equals(type)) {
				BucketTileView selected = (BucketTileView) rootView.findViewWithTag(currentType);
				selected.setChecked(true);
				for (BucketTileView button : buttons) {
					if (selected != button) {
						button.setChecked(false);
					}
				}
			}
			FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
			// If the shown fragment already has this type, it is left in place and no transaction
			// runs.
			if (details != null && type.equals(details.getType())) {
				return;
			}
			if (details != null) {
				// The old fragment's content is cleared before the fragment is replaced.
				details.clearContent();
			}
			details = FragmentDetails.newInstance(type, hasDetailsPane);
			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		} else {
			// In single-pane mode the type goes to ActivityDetails as the "type" extra.
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityDetails.class);
			intent.putExtra("type", type);
			startActivity(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The tiles are rebuilt for the new configuration and the current selection is checked
		// again, so "fb_albums" stays highlighted after a rotation.
		rebuildButtons();
		if (hasDetailsPane && currentType != null && !"splash".equals(currentType)) {
			BucketTileView selected = (BucketTileView) rootView.findViewWithTag(currentType);
			selected.setChecked(true);
			for (BucketTileView button : buttons) {
				if (selected != button) {
					button.setChecked(false);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View details = getActivity().findViewById(R.id.details);
		detailsVisible = details != null && details.getVisibility() == View.VISIBLE;

		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}
		// In two-pane mode a null type becomes "splash", which selectType and
		// onConfigurationChanged treat as having no tile.
		if (detailsVisible && currentType == null) {
			currentType = "splash";
		}
	}
}
