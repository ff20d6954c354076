/*
 * folderStack follows the service's current folder: entering a folder pushes it and sets it as
 * current, and going up pops it and restores the previous one, each step followed by a reload.
 * loadFiles shows the folder's path in the caption, adds a ".." row when below the top, and then
 * streams items from the listFiles callbacks into the adapter. An authorization error resets the
 * auth and signs the parent screen out.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.R;

import java.util.ArrayList;

import cloud.CloudFile;
import cloudlistener.CloudListener;
import cloudlistener.CloudRequest;
import cloudlistener.CloudResult;
import util.DriveItem;

/** The cloud account's folders, one at a time, with the way up (".." heading a sub folder). */
public class FragmentExplorerDeviceCloudService extends FragmentExplorerCloudService {

	/** The account's top and the folders opened below it. */
	private final ArrayList<CloudFile> folderStack = new ArrayList<CloudFile>();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (cloudService != null) {
			// Seeded with the service's current folder as the top; the stack stays empty when
			// signed out.
			folderStack.add(cloudService.getCurrentFolder());
		}
		// reload itself skips the listing when there is no service.
		reload(true);
	}

	@Override
	protected void loadFiles(boolean moveTop) {
		final CloudFile folder = cloudService.getCurrentFolder();
		TextView caption = hostActivity.findViewById(R.id.files_caption_device);
		if (caption != null) {
			caption.setText(folder.getPath());
		}
		fileItems = new ArrayList<DriveItem>();
		if (!isAtRoot()) {
			// The ".." row has no cloud file; onListItemClick recognizes it by that name together
			// with a null file.
			fileItems.add(new DriveItem(folder.getPath(), "..", null, DriveItem.TYPE_FOLDER));
		}
		// The adapter holds the same list object that onItem appends to, so notifyDataSetChanged
		// shows each item as it arrives.
		final CloudFileAdapter adapter = new CloudFileAdapter(hostActivity, fileItems);
		setListAdapter(adapter);
		showProgress(true);
		cloudService.listFiles(folder, new CloudListener() {
			@Override
			public void onError(CloudRequest request, CloudException exception) {
				// The message appears only while the fragment is attached, but the auth reset and
				// sign-out run either way.
				if (isAdded()) {
					hostActivity.showError(getString(R.string._error, cloudService.getName()) + "\n\n" + exception.getMessage());
				}
				if (exception instanceof CloudAuthException) {
					cloudService.resetAuth();
					FragmentDetailsCloudService parent = (FragmentDetailsCloudService) getParentFragment();
					if (parent != null) {
						parent.signOut();
					}
				}
			}

			@Override
			public void onItem(CloudFile file) {
				fileItems.add(new DriveItem(file));
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onComplete(CloudResult result) {
				showProgress(false);
			}
		});
	}

	public boolean isAtRoot() {
		// A size of 1 means only the top folder is open; the size is 0 when signed out.
		return folderStack.size() <= 1;
	}

	public boolean navigateUp() {
		if (isAtRoot()) {
			return false;
		}
		// Pops the current folder and makes the new last entry the service's current folder before
		// reloading.
		folderStack.remove(folderStack.size() - 1);
		cloudService.setCurrentFolder(folderStack.get(folderStack.size() - 1));
		reload(true);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DriveItem item = fileItems.get(position);
		if ("..".equals(item.name) && item.file == null) {
			navigateUp();
		} else if (item.file != null && item.file.isFolder()) {
			folderStack.add(item.file);
			cloudService.setCurrentFolder(item.file);
			reload(true);
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}
}
