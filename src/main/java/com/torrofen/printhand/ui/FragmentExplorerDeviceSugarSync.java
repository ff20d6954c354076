/*
 * Browses a SugarSync place by keeping a stack of opened folder links and using the base class's
 * loading. load lists the folder on top of the stack, or the place's own link when the stack is
 * empty, and puts an up row of type 9 first inside subfolders. A tap on type 9 goes up, type 0
 * pushes the item's id and reloads, and any other type opens the file.
 */
package com.torrofen.printhand.ui;

import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import model.DriveItem;

/** The folders of a SugarSync place, one at a time, with the way up (".." heading a sub folder). */
public class FragmentExplorerDeviceSugarSync extends FragmentExplorerSugarSync {

	/** The opened folders below the place; empty at its top. */
	private final ArrayList<String> folderStack = new ArrayList<String>();

	@Override
	protected List<DriveItem> load(String link, String accessToken) throws Exception {
		String folder = folderStack.isEmpty() ? link : folderStack.get(folderStack.size() - 1);
		List<DriveItem> found = listFolder(folder, accessToken);
		if (!folderStack.isEmpty()) {
			// Type 9 marks the up row, which onListItemClick matches.
			found.add(0, new DriveItem(folder, "..", 9));
		}
		return found;
	}

	public boolean isAtRoot() {
		return folderStack.isEmpty();
	}

	public boolean navigateUp() {
		if (isAtRoot()) {
			return false;
		}
		folderStack.remove(folderStack.size() - 1);
		reload(true);
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DriveItem item = items.get(position);
		if (item.type == 9) {
			navigateUp();
		} else if (item.type == 0) {
			// The item's id is the folder link that load lists next.
			folderStack.add(item.id);
			reload(true);
		} else {
			openFile(item);
		}
	}
}
