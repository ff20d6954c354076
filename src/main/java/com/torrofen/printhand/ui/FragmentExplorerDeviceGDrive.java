/*
 * Drive folder explorer that keeps a stack of visited folders starting at root, lists the current
 * folder through DriveLoader and steps back up the stack on the back key. reloadItems cancels any
 * running loader before starting a new one. navigateUp depends on the ".." entry that DriveLoader
 * puts at the top of non-root folders.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.R;

import java.util.ArrayList;
import java.util.Comparator;

import model.DriveItem;

public class FragmentExplorerDeviceGDrive extends FragmentExplorerGDrive {

	BaseActivity activity;
	boolean loadFailed = false;
	// Orders items by kind first, then by name ignoring case
	Comparator<DriveItem> comparator = new Comparator<DriveItem>() {
		@Override
		public int compare(DriveItem object1, DriveItem object2) {
			int result = object1.type - object2.type;
			if (result == 0) {
				result = object1.name.compareToIgnoreCase(object2.name);
			}
			return result;
		};
	};

	public FragmentExplorerDeviceGDrive() {
		folderStack = new ArrayList<DriveItem>();
		// The seeded "root" id is what isAtRoot and DriveLoader compare against, and navigateUp
		// never pops it.
		folderStack.add(new DriveItem("root", "/", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.list_explorer, container, false);

		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keycode, KeyEvent event) {
				boolean result = false;
				if ((keycode == KeyEvent.KEYCODE_BACK)
					&& (event.getAction() == KeyEvent.ACTION_UP)
					&& !isAtRoot()) {
					// Returning true consumes the back press only when a parent entry existed;
					// otherwise the default back handling goes ahead.
					result = navigateUp();
				}
				return result;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (BaseActivity) getActivity();
		}
	}

	@Override
	protected void reloadItems(boolean addHeader) {
		FragmentDetailsGDrive fragmentDetails = (FragmentDetailsGDrive) getParentFragment();
		if (fragmentDetails != null) {
			fragmentDetails.setReloadEnabled(false);
		}

		// A fresh list lets DriveLoader fill it from scratch; with false, the old items are kept
		// and only redisplayed.
		if (addHeader) {
			items = new ArrayList<DriveItem>();
		}
		setItemsAdapter(null);

		if (loader != null && loader.isAlive()) {
			loader.cancel();
			loader = null;
		}

		// Without a drive service no loader starts, so the reload button disabled above stays
		// disabled.
		if (driveService != null) {
			setLoading(true);
			loader = new DriveLoader(this, addHeader, fragmentDetails);
			loader.start();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();

		// A restored instance keeps its items and only rebuilds the display.
		boolean needToReloadItems = savedInstanceState == null;

		reloadItems(needToReloadItems);
	}

	@Override
	public boolean navigateUp() {
		boolean canNavigateUp = false;
		if (items.size() > 0) {
			if ((items.get(0).name).equals("..")) {
				canNavigateUp = true;
				// For example, a stack of [/, A] pops A and makes root current; a stack holding
				// only root is never emptied.
				if (folderStack.size() > 1) {
					folderStack.remove(folderStack.size() - 1);
				}
				currentFolderName = folderStack.get(folderStack.size() - 1).name;
				currentFolderId = folderStack.get(folderStack.size() - 1).id;
				reloadItems(true);
			}
		}
		return canNavigateUp;
	}

	public boolean isAtRoot() {
		return "root".equals(currentFolderId);
	}
}
