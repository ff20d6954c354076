/*
 * Runs a Google Drive browsing panel with a sign-in/logout button, a category filter, a search
 * field and a child explorer fragment hosted in files_cloud_storage_list. When the host activity
 * is created, any tokens in the default preferences are moved into the "CLOUD" preferences and
 * then loaded; whether an access token is present decides between the signed-in UI and the sign-in
 * UI. Every change of filter, search text or sign-in state goes through applyFilter, which
 * releases the old explorer and replaces it with a new one built from the current filter mode and
 * tokens. The filter state is static, so all instances share it, and it is also saved into the
 * instance state and read back in onCreateView.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.BucketTileView;

import logging.ErrorLogger;
import helpers.GoogleAuthHelper;

import java.util.ArrayList;

public class FragmentDetailsGDrive extends FragmentDetails {

	/**
	 * Current child explorer: replaced on every applyFilter and looked up again after recreation,
	 * but null before that, so the reload and back handlers check it first.
	 */
	FragmentExplorerGDrive explorer;

	/**
	 * Mirrors the stored tokens: loadTokens overwrites both, and sign-out sets both to null.
	 */
	public String accessToken;
	private String refreshToken;

	BaseActivity activity;
	/**
	 * Records which UI is shown, so onResume can spot tokens that appeared or vanished while the
	 * fragment was paused.
	 */
	private boolean signedIn;

	Button logoutButton;
	Button reloadButton;
	View rootView;
	private String[] filterNames;
	
	ArrayList<BucketTileView> filterViews;
	
	private SharedPreferences prefs;
	
	boolean wideLayout;

	/**
	 * Index into filterNames; getFilterMode treats 0 as no category filter.
	 */
	public static int currentFilter = 0;
	/**
	 * An empty string means no text filter.
	 */
	public static String currentTextFilter = "";
	
	boolean landscape;
	
	EditText searchField;
	View searchButton;
	/**
	 * Enter is consumed on both key down and key up, but clicks only on up, so one press runs one
	 * search.
	 */
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
 				int action = event.getAction();
 				if (action == KeyEvent.ACTION_UP) {
 					searchButton.performClick();
 				}
 			
 				return true;
			}			
			return false;
		}		
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				// The keyboard is hidden before the list reloads; a failure here is only logged,
				// so the search still runs.
				View focus = getView().findFocus();
				if (focus != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				ErrorLogger.e(e);
			}
			// Passing -1 keeps the category filter and changes only the text.
			applyFilter(-1, searchField.getText().toString());
		}
	};
	
	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// The keyboard's search action takes the same path as the search button.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	}; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		wideLayout = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
		// Both toolbars start hidden; updateToolbars, called from onActivityCreated, shows the one
		// that matches the orientation.
		toolbarV.setVisibility(View.GONE);
		toolbarH.setVisibility(View.GONE);

		logoutButton = ((Button) rootView.findViewById(
				R.id.button_cloud_storage_logout));
		logoutButton.setBackgroundResource(R.drawable.btn_google_signin_light);

		reloadButton = ((Button) rootView.findViewById(
				R.id.button_cloud_storage_reload));
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (explorer != null) {
					explorer.reload(true);
				}
			}
		});


		View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		filterViews = new ArrayList<BucketTileView>();
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(10, 4, 10, 4);
		
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds the tile's position in filterNames, set in the loop below.
				applyFilter((Integer)v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			BucketTileView btv = new BucketTileView(inflater.getContext(), 0, filterNames[i], "files_device");
			btv.setLayoutParams(buttonParams);
			filtersHolder.addView(btv);
			filterViews.add(btv);
			// applyFilter and findViewWithTag match this tag against currentFilter, so the tag
			// must equal the array index.
			btv.setTag(i);
			btv.setOnClickListener(filterClickListener);
		}

		// Restores the filter before any tile state is set; the saved index must still be within
		// filterNames.
		if (savedInstanceState != null) {
			currentFilter = savedInstanceState.getInt("cur_files_filter");
			currentTextFilter = savedInstanceState.getString("cur_files_text_filter");
			((BucketTileView) filtersHolder.findViewWithTag(currentFilter)).setChecked(true);
			TextView filterTV = (TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text) ;
			filterTV.setText(filterNames[currentFilter]);
		}
		
	
		// Back moves up a folder only in the device explorer and only when it is not at the root;
		// returning false lets the press go on as usual.
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK) {

					if (event.getAction() == KeyEvent.ACTION_UP) {

						if (explorer instanceof FragmentExplorerDeviceGDrive) {
							FragmentExplorerDeviceGDrive exp = (FragmentExplorerDeviceGDrive) explorer;
							if (!exp.isAtRoot()) {
								return exp.navigateUp();
							}
						}

					}

				}
				return false;
			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// If the shown state disagrees with the stored tokens, the UI switches and the explorer is
		// rebuilt: tokens gone means sign-in UI with a tokenless explorer, tokens present means
		// signed-in UI.
		if (signedIn) {
			if (!loadTokens()) {
				showSignIn();
				applyFilter(-1, null);
			}
		} else {
			if (loadTokens()) {
				showSignedIn(true);
				applyFilter(-1, null);
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		
		int orientation = getResources().getConfiguration().orientation;
		updateToolbars(orientation);
		

		// prefs must be set before migrateTokens and loadTokens, which both read it.
		prefs = activity.getSharedPreferences("CLOUD", Activity.MODE_PRIVATE);
		migrateTokens();
		
		if (loadTokens()) {
			// On a fresh start an explorer is built; after recreation the existing child fragment
			// is found below and kept.
			showSignedIn(savedInstanceState == null);
		} else {
			showSignIn();
		}

		if (savedInstanceState != null) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FragmentExplorerGDrive) {
				explorer = (FragmentExplorerGDrive) fragment;
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		GoogleAuthHelper.handleSignInResult(requestCode, data, activity, new GoogleAuthHelper.SignInCallback() {
			@Override
			public void onResult(Pair tokens) {
				// The tokens come on the thread that asked for them; the screen changes on the UI thread.
				if (tokens != null) activity.runOnUiThread(() -> {
					accessToken = (String) tokens.first;
					refreshToken = (String) tokens.second;
					// The tokens are stored so that loadTokens finds them on later creation and
					// resume.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("google_drive_refresh_token", refreshToken);
					editor.putString("google_drive_access_token", accessToken);
					editor.apply();
					showSignedIn(true);
				});
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the filter keys are read back (in onCreateView); the tokens come from preferences
		// instead.
		outState.putString("access_token", accessToken);
		outState.putString("refresh_token", refreshToken);
		outState.putInt("cur_files_filter", currentFilter);
		outState.putString("cur_files_text_filter", currentTextFilter);
	}
	
	@Override
	public void clearContent() {
		// The explorer is released before it is removed; a commit failure is only logged.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment != null) {
			if (fragment instanceof FragmentExplorerGDrive) {
				((FragmentExplorerGDrive) fragment).release();
			}
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			fragmentTransaction.remove(fragment);
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
				ErrorLogger.e(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbars(newConfig.orientation);
	}
	
	private int getFilterMode() {
		// A category filter or non-empty text gives mode 1. For example, filter 0 with "" gives 0,
		// filter 0 with "tax" gives 1, and filter 2 with "" gives 1.
		return currentFilter != 0 ? 1 : currentTextFilter.length() == 0 ? 0 : 1;
	}

	// Moves tokens from the default preferences into the "CLOUD" preferences
	private void migrateTokens() {
		// This local prefs shadows the field; this.prefs is the "CLOUD" store.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String oldAccessToken = prefs.getString("google_drive_access_token", null);
		String oldRefreshToken = prefs.getString("google_drive_refresh_token", null);
		// Tokens move only when both exist. They are copied and committed before being removed, so
		// they are never absent from both stores.
		if (oldAccessToken != null && oldRefreshToken != null) {
			SharedPreferences.Editor editor = this.prefs.edit();
			editor.putString("google_drive_access_token", oldAccessToken);
			editor.putString("google_drive_refresh_token", oldRefreshToken);
			editor.commit();
			
			editor = prefs.edit();
			editor.remove("google_drive_refresh_token");
			editor.remove("google_drive_access_token");
			editor.commit();
		}
	}

	private boolean loadTokens() {
		accessToken = prefs.getString("google_drive_access_token", null);
		refreshToken = prefs.getString("google_drive_refresh_token", null);
		// Signed-in status depends only on the access token; the refresh token may still be null.
		return accessToken != null;
	}

	/**
	 * Sets the enabled state on the view and every descendant, depth first.
	 */
	private void setEnabledRecursive(View view, boolean enable) {
		view.setEnabled(enable);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				setEnabledRecursive(vg.getChildAt(i), enable);
			}
		}
	}

	private void showSignedIn(boolean apply) {
		signedIn = true;
		// Enables the whole tree and turns the shared button into logout. apply is false on
		// recreation, so the restored explorer is kept.
		setEnabledRecursive(rootView, true);
		logoutButton.setText(R.string.logout);
		logoutButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The UI switches first, then the fields and stored tokens are cleared, so
						// the rebuilt explorer gets null tokens.
						showSignIn();
						refreshToken = null;
						accessToken = null;
						SharedPreferences.Editor editor = prefs.edit();
						editor.remove("google_drive_refresh_token");
						editor.remove("google_drive_access_token");
						editor.commit();
						applyFilter(-1, null);
					}
				}
		);
		if (apply) {
			applyFilter(-1, null);
		}
	}

	private void showSignIn() {
		signedIn = false;
		// Disables everything, then enables the one button again so that signing in is the only
		// available action.
		setEnabledRecursive(rootView, false);
		logoutButton.setEnabled(true);
		logoutButton.setText(R.string.sign_in_with_google);
		logoutButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The result comes back through onActivityResult on this fragment.
						GoogleAuthHelper.startSignIn(FragmentDetailsGDrive.this, "https://www.googleapis.com/auth/drive.readonly");
					}
				}
		);
	}
	
	private void updateFilterCaption(int mode) {
		// caption
		TextView captionText = (TextView)rootView.findViewById(R.id.files_caption_textfilter);
		captionText.setText(currentTextFilter);
		
		TextView captionFilter = (TextView)rootView.findViewById(R.id.files_caption_filter);
		captionFilter.setText(filterNames[currentFilter]);
		
		// Mode 1 shows both the filter name and the text captions; mode 0 hides both.
		if (mode == 1) {
			captionFilter.setVisibility(View.VISIBLE);
			captionText.setVisibility(View.VISIBLE);				
		} else {
			captionFilter.setVisibility(View.GONE);
			captionText.setVisibility(View.GONE);		
		}
	}

	public void setReloadEnabled(boolean enabled) {
		// This is public and may be called while the fragment is detached or before its view
		// exists, so it checks both.
		if (reloadButton != null && isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}
	
	private void updateToolbars(int orientation) {
		
		View tbv = rootView.findViewById(R.id.files_toolbar_v);
		View tbh = rootView.findViewById(R.id.files_toolbar_h);
		landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		

		if (landscape) {
			tbv.setVisibility(View.VISIBLE);
			tbh.setVisibility(View.GONE);
		} else {
			tbv.setVisibility(View.GONE);
			tbh.setVisibility(View.VISIBLE);
		}
		
		// Each time, the search views are bound to the toolbar for the current orientation and
		// given currentTextFilter, so rotating keeps the query.
		searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchField = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchField.setText(currentTextFilter);
		searchField.setOnEditorActionListener(searchEditorListener);
		searchField.setOnKeyListener(searchKeyListener);
		
	}
	
	public void applyFilter(int selectedFilter, String textFilter) {
		
		// Without an attached host there is no fragment manager or view to update, so the call
		// does nothing.
		if (activity == null || activity.isFinishing() || !isAdded()) {
			return;
		}
		
		// Negative values and null keep the current settings, so applyFilter(-1, null) only
		// rebuilds the explorer.
		if (selectedFilter >= 0) {
			currentFilter = selectedFilter;
		}
		
		if (textFilter != null) {
			currentTextFilter = textFilter;
		}
		
		searchField.setText(currentTextFilter);
		
		View bt = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		((TextView)bt.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[currentFilter]);
		
		for (BucketTileView btv : filterViews) {
			// Checks exactly the tile whose tag equals currentFilter and unchecks the rest.
			btv.setChecked( (Integer)btv.getTag() == currentFilter);
		}
		
		int mode = getFilterMode();
		
		updateFilterCaption(mode);
		
		FragmentManager fm = getChildFragmentManager();
		Fragment fr = fm.findFragmentById(R.id.files_cloud_storage_list);
		// Every call builds a new explorer from scratch, so the list reloads with the new mode and
		// tokens.
		if (fr instanceof FragmentExplorerGDrive) {
			((FragmentExplorerGDrive)fr).release();
		}
		
		explorer = FragmentExplorerGDrive.newInstance(mode, accessToken, refreshToken, wideLayout);
		
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, explorer);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();

	}

	/**
	 * Stores only a new access token and leaves the refresh token unchanged; apply writes
	 * asynchronously.
	 */
	public void saveAccessToken(String accessToken) {
		this.accessToken = accessToken;
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("google_drive_access_token", this.accessToken);
		editor.apply();
	}

	public void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int pos) {
				// Dialog positions follow the same filterNames array, so pos is a valid filter
				// index.
				applyFilter(pos, null);
			}
		}).show();
	}
}
