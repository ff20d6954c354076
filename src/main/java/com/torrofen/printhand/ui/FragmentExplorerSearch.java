/*
 * Shows local file search results in a list fed by a FileSearchThread. startSearch() makes a fresh
 * list and adapter, stops any running worker, drops its queued messages and starts a new worker
 * over currentPath. The worker's messages return through messageHandler, which appends items and
 * toggles progress. FileNameFilter decides which names count as matches.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.FileItemView;
import util.DriveItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorerSearch extends FragmentExplorer {
	
	private BaseAdapter adapter;
	
	/**
	 * Built with the no-arg constructor, so messages run on the Looper of the thread that
	 * constructed the fragment. Message 0 appends a DriveItem from path, name and
	 * folder-path-or-null; 1 and 2 show and hide progress at the start and end of a search.
	 */
	Handler messageHandler = new Handler() {

		public void handleMessage(Message mes) {

			switch (mes.what) {

			case 0:
				Bundle b = mes.getData();
				String[] file = b.getStringArray("file");
				fileItems.add(new DriveItem(file[0], file[1], file[2]));
				adapter.notifyDataSetChanged();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				showProgress(true);
				break;
			case 2:
				adapter.notifyDataSetChanged();
				showProgress(false);
				break; 
			}
		
		}
	
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
            return null;
        }
		View root = inflater.inflate(R.layout.list_explorer_search, container, false);
		// Taken from the static FragmentDetailsFiles.device; when null the worker skips the walk
		// and only sends 1 and 2, leaving the list empty.
		currentPath = FragmentDetailsFiles.device != null ? FragmentDetailsFiles.device.getPath() : null;
		return root;
	}	

	@Override
	protected void startSearch() {
		// A new list per search keeps items from an earlier search out of the new adapter.
		fileItems = new ArrayList<DriveItem>();
		adapter = new FileListAdapter(getActivity(), fileItems);
		setListAdapter(adapter);
		// A worker still running is cancelled and dropped before its replacement starts.
		if (searchWorker != null && searchWorker.isAlive()){
			searchWorker.cancel();
			searchWorker = null;
		}
		// Matches still queued from an earlier worker are dropped so they do not reach the new list.
		messageHandler.removeCallbacksAndMessages(null);
		searchWorker = new FileSearchThread(this);
		searchWorker.start();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startSearch();
	}
	
	protected static class FileListAdapter extends BaseAdapter {
		private Context context;
		private List<DriveItem> items;

		public FileListAdapter(Context context, List<DriveItem> items) {
			super();
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int index) {
			return items.get(index);
		}

		public long getItemId(int index) {
			return index;
		}

		/**
		 * Rows whose item type is 1 cannot be clicked.
		 */
		public boolean isEnabled(int index) {
			return items.get(index).type != 1;
		}

		@Override
		public View getView(int index, View view, ViewGroup parent) {
			DriveItem item = items.get(index);
			// A recycled view is refilled with setters; a new FileItemView is built only when none
			// is passed in.
			if (view == null) {
				view = new FileItemView(context, item.name, item.type, item.description, item.title);
			} else {
				((FileItemView) view).setName(item.name);
				((FileItemView) view).setDescription(item.description);
				((FileItemView) view).setType(item.type);
				((FileItemView) view).setTitle(item.title);
			}
			
			return view;
		}

	}
	
	/**
	 * k picks the extension set: 1 images, 2 documents, any other value both. str is lowercased
	 * once, so the name test is case-insensitive; an empty str skips it. Example: str "rep" with
	 * "Report.PDF" passes when k is 2 but fails when k is 1.
	 */
	static class FileNameFilter implements FilenameFilter {

		int k;
		String str;

		public FileNameFilter(int k, String str) {
			this.k = k;
			this.str = str.toLowerCase();
		}

		public boolean accept(File dir, String filename) {
			if (str.length() != 0 && filename.toLowerCase().indexOf(str) == -1) {
				return false;
			}
			if (k == 1) {
				// Only the text after the last dot counts, so "a.jpg.pdf" is a document; a name
				// with no dot is rejected.
				int index = filename.lastIndexOf('.');
				if (index >= 0) {
					String ext = filename.substring(index + 1).toLowerCase();
					return "jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext);
				}
				return false;
			} else if (k == 2) {
				int index = filename.lastIndexOf('.');
				if (index >= 0) {
					String ext = filename.substring(index + 1).toLowerCase();
					return "pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext);
				}
				return false;
			} else {
				int index = filename.lastIndexOf('.');
				if (index >= 0) {
					String ext = filename.substring(index + 1).toLowerCase();
					return "jpg".equals(ext) || "png".equals(ext) || "gif".equals(ext) || "bmp".equals(ext) || "jpe".equals(ext) || "jpeg".equals(ext) || "pdf".equals(ext) || "doc".equals(ext) || "xls".equals(ext) || "txt".equals(ext) || "ppt".equals(ext) || "docx".equals(ext) || "xlsx".equals(ext) || "pptx".equals(ext) || "hwp".equals(ext);
				}
				return false;
			}
		}

	}
	
}
