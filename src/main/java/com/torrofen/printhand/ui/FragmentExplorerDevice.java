/*
 * Browses the storage device one folder at a time and stores the current path in
 * FragmentDetailsFiles.path, so a recreated list reopens the same folder. Each showFolder call
 * rebuilds fileItems, in sorted order, with folders first and then the files the filter accepts,
 * and sets a new adapter. Tapping a folder enters it; tapping a file goes to the base class, which
 * opens it.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import util.DriveItem;

/**
 * The folder of the files screen's device at its current path: the folders, then the files the
 * filter takes, each by name. A folder picked is entered; going up stops at the device's root.
 */
public class FragmentExplorerDevice extends FragmentExplorer {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts in whichever folder the files screen last showed.
		showFolder(FragmentDetailsFiles.path);
	}

	private void showFolder(String path) {
		currentPath = path;
		FragmentDetailsFiles.path = path;
		fileItems = new ArrayList<DriveItem>();
		// listFiles returns null for a path that cannot be read or is not a folder; the list is
		// then left empty.
		File[] entries = new File(path).listFiles();
		if (entries != null) {
			// File compares by path name, so entries come in lexicographic order, which is
			// case-sensitive on Android.
			Arrays.sort(entries);
			FragmentExplorerSearch.FileNameFilter filter = new FragmentExplorerSearch.FileNameFilter(filterType, filterText);
			for (File entry : entries) {
				if (entry.isDirectory()) {
					fileItems.add(new DriveItem(entry.getPath(), entry.getName(), null, DriveItem.TYPE_FOLDER));
				}
			}
			// A second pass over the same sorted entries places the files after all the folders,
			// and each group keeps its sorted order.
			for (File entry : entries) {
				if (!entry.isDirectory() && filter.accept(entry.getParentFile(), entry.getName())) {
					fileItems.add(new DriveItem(entry.getPath(), entry.getName(), null));
				}
			}
		}
		setListAdapter(new FragmentExplorerSearch.FileListAdapter(requireActivity(), fileItems));
	}

	public boolean isAtRoot() {
		// Counts as root when no device is set. File equality also matches paths that differ only
		// by a trailing separator.
		return FragmentDetailsFiles.device == null || new File(currentPath).equals(new File(FragmentDetailsFiles.device.getPath()));
	}

	public boolean goUp() {
		// Shows the parent of the current path and always reports true.
		showFolder(new File(currentPath).getParent());
		return true;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DriveItem item = (DriveItem) l.getItemAtPosition(position);
		if (item.type == DriveItem.TYPE_FOLDER) {
			showFolder(item.path);
		} else {
			super.onListItemClick(l, v, position, id);
		}
	}
}
