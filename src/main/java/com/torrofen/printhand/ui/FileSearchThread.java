/*
 * Walks a local folder tree on its own thread and reports each file accepted by the filter to the
 * search fragment through its messageHandler. run() posts message 1, searches from
 * search.currentPath with no depth limit, then posts 2, so the progress indicator brackets the
 * walk. Each folder's files are reported before any subfolder is entered, and the cancelled flag
 * is checked before every entry so a stopped worker quits partway.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class FileSearchThread extends FragmentExplorer.SearchWorker {
	
	final com.torrofen.printhand.ui.FragmentExplorerSearch search;

	FileSearchThread(FragmentExplorerSearch search) {
		search.super();
		this.search = search;
	}

	public void searchFiles(File dir, FilenameFilter filter, int depth) {
		File[] files_on_folder = dir.listFiles();
		if (files_on_folder != null) {
			ArrayList<File> folders = new ArrayList<File>();
			boolean path_set = false;
			for (int i = 0; i < files_on_folder.length; i++) {
				if (cancelled) {
					return;
				}
				File file_on_folder = files_on_folder[i];
				if (file_on_folder.isDirectory()) {
					folders.add(file_on_folder);
				} else {
					String name = file_on_folder.getName();
					if (filter.accept(dir, name)) {
						Message msg = new Message();
						msg.what = 0;
						Bundle b = new Bundle();
						// The third slot carries the folder path only for the first match in each
						// folder; later matches in the same folder send null.
						b.putStringArray("file", new String[]{file_on_folder.getPath(), name, path_set ? null : dir.getPath()});
						msg.setData(b);
						search.messageHandler.sendMessage(msg);
						path_set = true;
					}
				}
			}
			for (File folder : folders) {
				if (cancelled) {
					return;
				}
				// Negative depth never stops descent; a positive depth counts down, e.g. depth 1
				// searches a folder's subfolders with depth 0, which list their own files but do
				// not recurse further.
				if (depth <= -1 || depth > 0) {
					searchFiles(folder, filter, depth - 1);
				}
			}
		}
	}

	@Override
	public void run() {
		search.messageHandler.sendEmptyMessage(1);
		FragmentExplorerSearch.FileNameFilter filter = new FragmentExplorerSearch.FileNameFilter(search.filterType, search.filterText);
		if (search.currentPath != null) {
			File current_dir = new File(search.currentPath);
			searchFiles(current_dir, filter, -1); // unlimited recursion
		}
		search.messageHandler.sendEmptyMessage(2);
	}

}
