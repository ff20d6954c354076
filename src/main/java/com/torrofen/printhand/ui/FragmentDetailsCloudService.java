/*
 * Details pane for one cloud storage service, chosen by the "service" and "type" arguments.
 * onCreate builds a CloudAccountManager from them. onCreateView inflates the toolbars, the filter
 * tiles and the sign-in button. onActivityCreated reads the sign-in state, picks the toolbar for
 * the orientation and shows the first list. Each filter change, search, sign-in, sign-out or lost
 * session goes through refreshList, which updates the filter widgets and swaps in a new
 * FragmentExplorerCloudService child. The filter index and search text survive recreation through
 * the saved instance state.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.util.ArrayList;

import cloud.CloudAccountManager;
import logging.ErrorLogger;

public class FragmentDetailsCloudService extends FragmentDetails {

	private ArrayList<BucketTileView> filterViews;
	private BaseActivity activity;
	private String serviceName;
	private Button logoutButton;
	private Button reloadButton;
	private CloudAccountManager accountManager;
	private FragmentExplorerCloudService listFragment;
	/**
	 * Index into filterNames, where 0 means no type filter. It also equals the tag of the matching
	 * filter tile.
	 */
	public int filterIndex = 0;
	/**
	 * Search text, where empty means no text filter. It is restored from state and written into
	 * whichever search box the orientation shows.
	 */
	public String textFilter = "";
	private String[] filterNames;
	private EditText searchEdit;
	private View searchButton;

	private String accountType;
	private View rootView;
	
	/**
	 * Read once in onCreateView and passed to each new list fragment.
	 */
	private boolean serviceAvailable;
	
	/**
	 * Holds isSignedIn() as of the last check. The logout button uses it to choose between signing
	 * out and signing in.
	 */
	boolean signedIn;
	
	/**
	 * Recurses through the whole view tree, so a signed-out pane disables every child, not just
	 * the top view.
	 */
	private void setViewsEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i=0; i<vg.getChildCount(); i++) {
				setViewsEnabled(vg.getChildAt(i), enabled);
			}
		}
	}
	
	// 1 when a type or text filter is active, 0 otherwise
	private int getListMode() {
		// For example, index 0 with "abc" gives 1, index 0 with "" gives 0, and any nonzero index
		// gives 1 whatever the text.
		return filterIndex != 0 ? 1 : (textFilter.length() == 0 ? 0 : 1);
	}	
	
	private void updateSignInState(boolean signedIn) {
		this.signedIn = signedIn;
		// Signing in only changes the label here. onActivityResult re-enables the views before it
		// calls this method.
		if (signedIn) {
			logoutButton.setText(R.string.logout);
		} else { 
			// Everything is disabled first, then the logout button alone is re-enabled so the user
			// can still sign in.
			setViewsEnabled(rootView, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
	}
	
	boolean verticalToolbar;
	
	private void updateToolbarOrientation(int orientation) {
		View toolbarv = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarh = rootView.findViewById(R.id.files_toolbar_h);
		// True in landscape, which selects the _v views over the _h ones.
		verticalToolbar = orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (verticalToolbar) {
			toolbarv.setVisibility(View.VISIBLE);
			toolbarh.setVisibility(View.GONE);
		} else {
			toolbarv.setVisibility(View.GONE);
			toolbarh.setVisibility(View.VISIBLE);
		}
		// The search button and box are looked up again on each orientation change, so the
		// listeners and textFilter move to the pair that is now visible.
		searchButton = rootView.findViewById(verticalToolbar ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchEdit = (EditText) rootView.findViewById(verticalToolbar ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchEdit.setText(textFilter);
		searchEdit.setOnEditorActionListener(searchEditorListener);
		searchEdit.setOnKeyListener(searchKeyListener);
	}
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter is consumed on both key down and key up, but the search fires only on key up,
			// so one key press runs one search.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
	};
	
	private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};
	
	/**
	 * Hides the soft keyboard if any view has focus, then passes the typed text with index -1 so
	 * the type filter stays as it is.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				View view = getView();
				View focusedChild = view.findFocus();
				if (focusedChild != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focusedChild.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			refreshList(-1, searchEdit.getText().toString());
		}  
	};
	
	private void clearDropboxTokens() {
		SharedPreferences prefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.remove("DropboxTokenKey");
		prefsEdit.remove("DropboxTokenSecret");
		// apply() commits the removal of both keys together, writing to disk in the background.
		prefsEdit.apply();
	}
	
	/**
	 * Both captions always show the current filter values, but they are visible only in list mode
	 * 1.
	 */
	private void updateFilterCaption(int listMode) {
		TextView caption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		caption.setText(textFilter);
		caption = (TextView) rootView.findViewById(R.id.files_caption_filter);
		caption.setText(filterNames[filterIndex]);
		if (listMode == 1) {
			caption.setVisibility(View.VISIBLE);
			caption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
			caption.setVisibility(View.VISIBLE);			
		} else {
			caption.setVisibility(View.GONE);
			caption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
			caption.setVisibility(View.GONE);			
		}		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nowhere to show the pane, so no view is created.
		if (container == null) {
			return null;
		} 
		
		serviceAvailable = isServiceAvailable();
		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		View toolbarv = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarh = rootView.findViewById(R.id.files_toolbar_h);

		// Both toolbars stay hidden until updateToolbarOrientation in onActivityCreated shows one.
		toolbarv.setVisibility(View.GONE);
		toolbarh.setVisibility(View.GONE);

		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// signedIn picks the action: sign out through the account manager and the UI, or
				// start the manager's sign-in, whose result onActivityResult passes back to it.
				if (signedIn) {
					try {
						accountManager.signOut();
						signOut();
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				} else {
					accountManager.signIn(FragmentDetailsCloudService.this);
				}
			}
			
		});
		
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (listFragment != null) {
					listFragment.reload(true);
				}
			}
		});

		
		View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		filterViews = new ArrayList<>();
		LinearLayout filtersHolder;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
		);
		// These margins are in pixels and are shared by every filter tile.
		lp.setMargins(10, 4, 10, 4);

		View.OnClickListener onClickFilter = new View.OnClickListener() {
			public void onClick(View v) {
				refreshList((Integer) v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);		
		
		filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		// Each tile is tagged with its array index, and onClickFilter passes that index to
		// refreshList as the new filter.
		for (int i = 0; i < filterNames.length; i++) {
			View view = new BucketTileView(inflater.getContext(), 0, filterNames[i], "files_device");
			view.setLayoutParams(lp);
			filtersHolder.addView(view);
			filterViews.add((BucketTileView) view);
			view.setTag(i);
			view.setOnClickListener(onClickFilter);
		}
		
		// The restored index checks its tile and labels the filter button. onActivityCreated
		// rebuilds or reattaches the list itself.
		if (savedInstanceState != null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			textFilter = savedInstanceState.getString("cur_files_text_filter");

			((BucketTileView) filtersHolder.findViewWithTag(filterIndex)).setChecked(true);
			((TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterIndex]);
		}		

		// Back key first navigates up inside the device explorer
		rootView.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_UP is handled, and only for the device explorer list. At its root
				// the method returns false, so the back press goes on.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listFragment instanceof FragmentExplorerDeviceCloudService) {
					FragmentExplorerDeviceCloudService fragment = (FragmentExplorerDeviceCloudService) listFragment;
					if (!fragment.isAtRoot()) {
						return fragment.navigateUp();
					}
				}
				return false;
			}
		});
		
		return rootView;
	}

	@Override
	public void onResume() {
		// The account manager is checked before super.onResume(), and a lost session switches the UI to
		// signed out.
		if (!accountManager.isSignedIn()) {
			signOut();
		}
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", textFilter);
	}
	
	@Override
	public void clearContent() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (fragment != null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			// No transition is set, so the list disappears at once.
			fragmentTransaction.setTransition(0);
			fragmentTransaction.remove(fragment);
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbarOrientation(newConfig.orientation);
	}

	public void setReloadEnabled(boolean enabled) {
		if (reloadButton != null) {
			// The state changes only while signed in and isAdded() is true; otherwise the button is
			// left as it is.
			if (signedIn && isAdded()) {
				reloadButton.setEnabled(enabled);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The Dropbox keys in the "CLOUD" preferences are removed every time onActivityCreated runs.
		clearDropboxTokens();
		
		// Read before updateSignInState, which disables the pane when the account is not signed
		// in.
		signedIn = accountManager.isSignedIn();
		updateToolbarOrientation(getResources().getConfiguration().orientation);
		updateSignInState(signedIn);
		
		// A fresh start builds the list. After recreation the child fragment manager has already
		// restored the list, so only the reference is taken back.
		if (savedInstanceState == null) {
			refreshList(-1, null);
		} else {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FragmentExplorerCloudService) {
				listFragment = (FragmentExplorerCloudService) fragment;
			}
		}
	}

	/**
	 * A negative filterIndex or a null textFilter keeps the current value, so refreshList(-1,
	 * null) rebuilds the list with the current filters. Nothing happens if the activity is missing
	 * or finishing, or if the fragment is not added.
	 */
	public void refreshList(int filterIndex, String textFilter) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (!isAdded()) {
			return;
		}		
		if (filterIndex >= 0) {
			this.filterIndex = filterIndex;
		}
		if (textFilter != null) {
			this.textFilter = textFilter;
		}

		searchEdit.setText(this.textFilter);
		TextView filterButton = ((TextView) rootView
				.findViewById(R.id.files_toolbar_button_filter_cloud)
                .findViewById(R.id.files_toolbar_button_filter_text));

		filterButton.setText(filterNames[this.filterIndex]);

		for (BucketTileView view : filterViews) {
			// Checks only the tile whose tag equals the current index.
			view.setChecked((Integer) view.getTag() == this.filterIndex);
		}
		
		int listMode = getListMode();
		updateFilterCaption(listMode);
		
		// A new child is created each time, carrying the list mode and sign-in state as of this
		// call.
		listFragment = FragmentExplorerCloudService.newInstance(listMode, signedIn, serviceName, serviceAvailable, accountType);
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.files_cloud_storage_list, listFragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		// commitAllowingStateLoss lets the swap go through even when the state has already been
		// saved.
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		accountManager.handleActivityResult(requestCode, resultCode, data);
		// Only a successful sign-in changes anything. A cancelled or failed one leaves the
		// signed-out UI in place.
		if (accountManager.isSignedIn()) {
			signedIn = true;
			setViewsEnabled(rootView, true);
			updateSignInState(true);
			refreshList(-1, null);
		}
	}

	public void signOut() {
		// Disables the pane and rebuilds the list with signedIn false.
		updateSignInState(false);
		refreshList(-1, null);
	}
	
	public void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row's position, and so the index into filterNames.
				refreshList(which, null);
			}
		}).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		Bundle args = getArguments();
		// The arguments must be set. getString is called on them directly, so a missing bundle
		// throws here.
		accountType = args.getString("type");
		serviceName = args.getString("service");
		// The account manager is created here from the "service" argument. The lifecycle methods and the button
		// handlers all depend on it.
		accountManager = CloudAccountManager.create(serviceName, activity);
	}
}
