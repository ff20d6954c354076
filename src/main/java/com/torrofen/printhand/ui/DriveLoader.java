/*
 * Background loader that, on reload, fetches the current folder's entries into the explorer's item
 * list, sorts them, adds a ".." parent entry, records the folder on the path stack and then hands
 * the screen refresh to a CaptionUpdater on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import java.util.Collections;

import model.DriveItem;
import app.diagnostics.AppLog;

class DriveLoader extends FragmentExplorerGDrive.LoaderThread {

	final FragmentExplorerDeviceGDrive explorer;
	final FragmentDetailsGDrive details;
	final boolean reload;

	DriveLoader(FragmentExplorerDeviceGDrive explorer, boolean reload, FragmentDetailsGDrive details) {
		explorer.super();
		this.explorer = explorer;
		this.reload = reload;
		this.details = details;
	}

	@Override
	public void run() {

		if (reload) {
			try {
				explorer.items.addAll(explorer.listFolder(explorer.currentFolderId));
			} catch (Exception e) {
				AppLog.e(e);
				// A failed listing still goes on to sorting and the UI update, where the error is
				// shown.
				explorer.loadFailed = true;
			}
			Collections.sort(explorer.items, explorer.comparator);

			if (!"root".equals(explorer.currentFolderId)) {
				// Parent entry shown at the top of a sub folder
				explorer.items.add(0, new DriveItem(explorer.currentFolderId, "..", 9));
				// The push is skipped when the stack top already is this folder, as after
				// navigateUp, so the path never holds it twice.
				if (!explorer.folderStack.get(explorer.folderStack.size() - 1).id.equals(explorer.currentFolderId)) {
					explorer.folderStack.add(new DriveItem(explorer.currentFolderId, explorer.currentFolderName, 0));
				}
			}
		}
		Activity activity = explorer.getActivity();
		// A detached or finishing fragment gets no UI update.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.runOnUiThread(new CaptionUpdater(this, activity));
	}
}
