/*
 * Runs on the UI thread after a DriveLoader finishes: writes the folder path into the caption,
 * installs a new list adapter over the loaded items, ends the loading state and reports a load
 * failure once.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.R;

class CaptionUpdater implements Runnable {

	final DriveLoader loader;
	final Activity activity;

	CaptionUpdater(DriveLoader loader, Activity activity) {
		this.loader = loader;
		this.activity = activity;
	}

	@Override
	public void run() {

		TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
		if (caption != null) {
			String captionText = "";
			// Names are joined with no separator, so a stack of "/" then "Docs" gives "/Docs".
			for (int i = 0; i < loader.explorer.folderStack.size(); i++) {
				captionText = captionText + loader.explorer.folderStack.get(i).name;
			}
			caption.setText(captionText);
		}

		FragmentExplorerGDrive.ExplorerListAdapter adapter = new FragmentExplorerGDrive.ExplorerListAdapter(loader.explorer.activity,
			loader.explorer.items);
		loader.explorer.setItemsAdapter(adapter);
		loader.explorer.setLoading(false);
		if (loader.details != null) {
			loader.details.setReloadEnabled(true);
		}
		if (loader.explorer.loadFailed) {
			loader.explorer.activity.showError(loader.explorer.getString(R.string.drive_error));
			// Clearing the flag stops the same error from showing again on the next update.
			loader.explorer.loadFailed = false;
		}
	}
}
