/*
 * Details pane for a cloud storage account. It shows an authorized or unauthorized dashboard child
 * fragment depending on whether a refresh token is stored. Tokens live in the "CLOUD" preferences
 * after being moved from an older "sugarsync" file in onActivityCreated. Without a token an auth
 * dialog is shown, and its results come back as messages to resultHandler, which swaps the
 * dashboard.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;

import app.diagnostics.AppLog;

public class FragmentDetailsSugarSync extends FragmentDetails {
	
	/**
	 * Set in onActivityCreated, which must run before the handler or onResume use it.
	 */
	DetailsHost host;
	SharedPreferences preferences;

	/**
	 * Receives results from DialogFragmentSugarSyncAuth. A what of 0 shows the unauthorized
	 * dashboard, 1 the authorized one, and 2 the unauthorized one plus an error. Cases 1 and 2
	 * also hide the host's progress indicator.
	 */
	private Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Fragment fragment = null;
			switch (msg.what) {
			case 0:
				fragment = FragmentDetailsSugarSyncDashboard.newInstance(false);
				break;

			case 1:
				fragment = FragmentDetailsSugarSyncDashboard.newInstance(true);
				host.hideProgress();
				break;

			case 2:
				// Error result: arg1 is the error code, obj an optional message
				fragment = FragmentDetailsSugarSyncDashboard.newInstance(false);
				host.hideProgress();
				// An arg1 of 0 means obj is a plain message. A non-zero code is shown alone when
				// obj is null, and with the message otherwise.
				if (msg.arg1 == 0) {
					host.showMessage((String) msg.obj);
				} else if (msg.obj == null) {
					host.showErrorCode(msg.arg1);
				} else {
					host.showErrorMessage(msg.arg1, (String) msg.obj);
				}
				break;
			}

			FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
			fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentsTransaction.replace(R.id.sugarsync_dashboard2, fragment);
			fragmentsTransaction.commit();
		}
	};

	/**
	 * Moves the three token values to the "CLOUD" file only when all are present and the
	 * expiration is non-zero, then deletes them from the old file. Partial data is left in place.
	 * After one move the old keys are gone, so later calls change nothing.
	 */
	private void migrateLegacyTokens() {
		SharedPreferences sp = host.getSharedPreferences("sugarsync", Context.MODE_PRIVATE);
		String refToken = sp.getString("SugarSyncRefreshToken", null);
		String accessToken = sp.getString("SugarSyncAccessToken", null);
		long expDate = sp.getLong("SugarSyncExpiration", 0);
		if (refToken != null && accessToken != null && expDate != 0) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("SugarSyncRefreshToken", refToken);
			editor.putString("SugarSyncAccessToken", accessToken);
			editor.putLong("SugarSyncExpiration", expDate);
			editor.apply();

			editor = sp.edit();
			editor.remove("SugarSyncRefreshToken");
			editor.remove("SugarSyncAccessToken");
			editor.remove("SugarSyncExpiration");
			editor.apply();
		}
	}

	/**
	 * Authorization is decided by the refresh token alone; the access token and expiration are not
	 * checked.
	 */
	private boolean hasRefreshToken() {
		String refreshToken = preferences.getString("SugarSyncRefreshToken", null);
		return refreshToken != null;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Keeps the dashboard in step with the stored token. For example, an authorized dashboard
		// whose token was removed while paused is swapped for an unauthorized one, and the reverse
		// happens when a token appears. Nothing happens if no dashboard is shown.
		Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (dashboard != null && (dashboard instanceof FragmentDetailsSugarSyncDashboard)) {
			if (dashboard.getArguments().getBoolean("authorized")) {
				if (!hasRefreshToken()) {
					dashboard = FragmentDetailsSugarSyncDashboard.newInstance(false);
					FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
					fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragmentsTransaction.replace(R.id.sugarsync_dashboard2, dashboard);
					fragmentsTransaction.commit();
				}
			} else {
				if (hasRefreshToken()) {
					dashboard = FragmentDetailsSugarSyncDashboard.newInstance(true);
					FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
					fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragmentsTransaction.replace(R.id.sugarsync_dashboard2, dashboard);
					fragmentsTransaction.commit();
				}
			}
		}

	}

	@Override
	public void clearContent() {
		View detailsView = getActivity().findViewById(R.id.details);
		boolean isDoublePane = detailsView != null &&
				detailsView.getVisibility() == View.VISIBLE;

		// Details and explorer children exist only in the double-pane layout, so they are removed
		// only then. The dashboard below is removed in every case.
		if (isDoublePane) {
			Fragment details = getChildFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (details != null) {
				FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
				fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				fragmentsTransaction.remove(details);
				// Commit can throw once the state is saved, so the failure is logged instead of
				// crashing.
				try {
					fragmentsTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.exception("", "", e);
				}
			}

			Fragment explorer = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (explorer != null) {
				if (explorer instanceof FragmentExplorerSugarSync) {
					((FragmentExplorerSugarSync)explorer).release();
				}
				FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
				fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				fragmentsTransaction.remove(explorer);
				try {
					fragmentsTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
					AppLog.exception("", "", e);
				}
			}
		}

		Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (dashboard != null) {
			FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
			fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentsTransaction.remove(dashboard);
			try {
				fragmentsTransaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
				AppLog.exception("", "", e);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The host activity must be a DetailsHost, or this cast throws ClassCastException.
		host = (DetailsHost) getActivity();
		preferences = host.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);

		// Runs before the token check so that tokens from the old file count.
		migrateLegacyTokens();

		DialogFragmentSugarSyncAuth f = (DialogFragmentSugarSyncAuth)getParentFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
		// On a fresh start without a token, the auth dialog is shown, or an existing one is wired
		// to this handler. With a token, the authorized dashboard is added unless one is already
		// present.
		if (savedInstanceState == null) {
			if (!hasRefreshToken()) {
				if (f == null) {
					f = new DialogFragmentSugarSyncAuth();
					f.setHandler(resultHandler);
					f.show(getParentFragmentManager(), "DialogFragmentSugarSyncAuth");
				} else {
					f.setHandler(resultHandler);
				}
			} else {
				Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
				if (dashboard == null || !(dashboard instanceof FragmentDetailsSugarSyncDashboard)) {
					dashboard = FragmentDetailsSugarSyncDashboard.newInstance(true);
					FragmentTransaction fragmentsTransaction = getChildFragmentManager().beginTransaction();
					fragmentsTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					fragmentsTransaction.replace(R.id.sugarsync_dashboard2, dashboard);
					fragmentsTransaction.commit();
				}
			}
		} else {
			// After recreation this instance has a new resultHandler, so a dialog that survived is
			// pointed at it and its results reach this instance.
			if (f != null) {
				f.setHandler(resultHandler);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// With no container there is nowhere to show the fragment, so no view is created.
		if (container == null) {
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_details_sugarsync, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}
	
}
