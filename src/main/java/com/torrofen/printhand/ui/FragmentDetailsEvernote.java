/*
 * Shows a cloud-notes browsing panel: a sign-in/logout button, a reload button and a search box
 * above a child explorer fragment placed in files_cloud_storage_list. onCreateView must run before
 * onActivityCreated, because onActivityCreated uses rootView to wire the search views and login
 * state. onActivityCreated then either creates the explorer or picks up the one restored by the
 * child fragment manager. The search button, the Enter key and the IME search action all lead to
 * showExplorer, which stores the text in the static searchText, stops the current explorer's
 * loader and replaces it with a new explorer. The cached loggedIn flag is refreshed from the
 * session on resume, on logout and after a successful activity result.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;

import logging.ErrorLogger;

public class FragmentDetailsEvernote extends FragmentDetails {

	Button reloadButton;
	Button logoutButton;
	FragmentExplorerEvernote explorerFragment;
	
	/**
	 * Static, so the filter text outlives this fragment and is shared by every instance; it is
	 * also written to the saved state under "cur_files_text_filter".
	 */
	public static String searchText = "";
	View searchButton;
	EditText searchEditText;
	
	View rootView;
	
	EvernoteSession evernoteSession;
	
	BaseActivity host;
	
	/**
	 * Login state as of the last updateLoginViews call; onResume compares it with the live session
	 * to decide whether to rebuild the list.
	 */
	private boolean loggedIn;
	
	boolean tablet;
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Both the press and the release of Enter are consumed so neither reaches other
			// handlers, but the search fires only once, on release.
			if(keyCode == KeyEvent.KEYCODE_ENTER) {
				if(event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			return false;
		}
		
	};
	
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Any other editor action returns false so the default handling still applies.
			if(actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The keyboard is hidden from whichever view holds focus; a failure here is only
			// logged, so the search below still runs.
			try {
				View view = getView().findFocus();
				if(view != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception ex) {
				ErrorLogger.e(ex);
			}
			showExplorer(searchEditText.getText().toString());
		}
	};
	
	/**
	 * Applies the state to the view and then, depth-first, to every descendant.
	 */
	private void setEnabledRecursive(View parent, final boolean enabled){
	    parent.setEnabled(enabled);
	    if(parent instanceof ViewGroup){
	    	ViewGroup group = ((ViewGroup) parent);
	    	for(int i = 0 ; i < group.getChildCount() ; i++){
		        setEnabledRecursive(group.getChildAt(i), enabled);
		    }
	    }
	}
	
	private void updateLoginViews() {
		loggedIn = isLoggedIn();
		if(loggedIn) {
			setEnabledRecursive(rootView, true);
			logoutButton.setText(R.string.logout);
		} else {
			// Order matters: the whole tree is disabled first, then only the logout button is
			// re-enabled so it can act as the sign-in button.
			setEnabledRecursive(rootView, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
	}
	
	/**
	 * Re-reads the search button and field from rootView, restores searchText into the field and
	 * attaches all three search listeners; it runs again on configuration changes.
	 */
	private void setupSearchViews(int orientation) {
		searchButton = rootView.findViewById(R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchEditText = (EditText) rootView.findViewById(R.id.item_search_text_h);
		searchEditText.setText(searchText);
		searchEditText.setOnEditorActionListener(editorActionListener);
		searchEditText.setOnKeyListener(searchKeyListener);
	}
	
	private boolean isLoggedIn() {
		return evernoteSession.isLoggedIn();
	}
	
	private void updateFilterCaption() {
		TextView captionFilterTextView = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		// The caption is made visible even when the filter is empty.
		captionFilterTextView.setText(searchText);
		captionFilterTextView.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tablet = isTablet();		
		rootView = inflater.inflate(R.layout.fragment_details_evernote, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logout refreshes the views and rebuilds the explorer with null, which keeps the
				// stored searchText. Sign-in hands control to the session's authenticate with this
				// fragment; success comes back through onActivityResult.
				if(isLoggedIn()) {
					try {
						evernoteSession.logOut(host);
						updateLoginViews();
						showExplorer(null);
					} catch (InvalidAuthenticationException ex) {
						ErrorLogger.e(ex);
					}
				} else {
					evernoteSession.authenticate(host, FragmentDetailsEvernote.this);
				}
			}
		});

		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(explorerFragment != null)  {
					explorerFragment.reload(true);
				}
			}
		});

		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// On release of Back, a non-root explorer is sent to its root and its result is
				// returned; otherwise false lets the activity handle Back.
				if((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
					if(!explorerFragment.isAtRoot()) {
						return explorerFragment.goToRoot();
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
		// The list is rebuilt only when the cached state and isLoggedIn() disagree, so returning to a
		// screen whose state has not changed keeps the current listing.
		if(loggedIn) {
			if(!evernoteSession.isLoggedIn()) {
				updateLoginViews();
				showExplorer(null);
			}
		} else {
			if(evernoteSession.isLoggedIn()) {
				updateLoginViews();
				showExplorer(null);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cur_files_text_filter", searchText);
	}
	
	@Override
	public void clearContent() {
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if(fragment != null) {
			// The old explorer's loader is stopped before the fragment is removed. A failing
			// commit, such as one made after the state is saved, is only logged.
			if(fragment instanceof FragmentExplorerEvernote) {
				((FragmentExplorerEvernote) fragment).stopLoader();
			}
			FragmentTransaction fTrans = getChildFragmentManager().beginTransaction();
			fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
			fTrans.remove(fragment);
			try {
				fTrans.commit();
			} catch (Exception e) {
				ErrorLogger.e(e);
			}
		}
	}
	
	public void setReloadEnabled(boolean enabled) {
		if (reloadButton != null) {
			// The button's state is left as is unless isLoggedIn() and isAdded() both hold.
			if(isLoggedIn() && isAdded())
				reloadButton.setEnabled(enabled);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setupSearchViews(newConfig.orientation);
	}	

	public void showExplorer(String initialFilter) {
		// This does nothing if the host is missing or finishing, or if isAdded() is false.
		if(host != null && !host.isFinishing() && isAdded() ) {
			// A null filter keeps the previous text: showExplorer("tax") stores "tax", and a later
			// showExplorer(null) reuses "tax".
			if(initialFilter != null) {
				searchText = initialFilter;
			}
			searchEditText.setText(searchText);
			updateFilterCaption();
			
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if(fragment != null) {
				if(fragment instanceof FragmentExplorerEvernote) {
					((FragmentExplorerEvernote) fragment).stopLoader();
				}
			}
			
			// A fresh explorer is created on every call; keeping it in explorerFragment lets the
			// reload button and the Back key reach it.
			explorerFragment = FragmentExplorerEvernote.newInstance(tablet);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.files_cloud_storage_list, explorerFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
		host = (BaseActivity) getActivity();
		// The session is obtained here because it needs the host activity, which this method has
		// just read.
		evernoteSession = EvernoteSession.getInstance(
				host,
				"YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET",
				EvernoteSession.EvernoteService.PRODUCTION);
		
		setupSearchViews(getResources().getConfiguration().orientation);
		updateLoginViews();
		// On a first creation the explorer is built; on restore the child fragment manager has
		// already recreated it, so only the reference is taken back.
		if(savedState == null) {
			showExplorer(null);
		} else {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if(fragment != null) {
				if(fragment instanceof FragmentExplorerEvernote) {
					explorerFragment = (FragmentExplorerEvernote) fragment;
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 14390 refreshes the screen. showExplorer is posted to
		// run on a later pass of the message loop rather than inside this callback.
		if(requestCode == 14390) {
			if(resultCode == Activity.RESULT_OK) {
				updateLoginViews();	
				Handler handler = new Handler();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						showExplorer(null);
					}
				});
			}
		}
	}

}
