/*
 * Searches a cloud folder tree breadth-first through asynchronous listFiles callbacks. loadFiles
 * sets the caption to the current folder's parent path, rebinds the adapter and, when a search
 * filter is set, starts searchCloudFolder. One listener handles every listing: onItem adds
 * matching files and queues subfolders, and onComplete lists the next queued folder. Progress is
 * hidden once the queue is empty or a listing returns a result other than OK.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.R;
import cloud.CloudFile;
import cloudlistener.CloudListener;
import cloudlistener.CloudRequest;
import cloudlistener.CloudResult;
import logging.ErrorLogger;
import util.DriveItem;
import util.FileFilterSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class FragmentExplorerSearchCloudService extends FragmentExplorerCloudService {
	
	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
            return null;
        }
		View root = inflater.inflate(R.layout.list_explorer_search, container, false);
		return root;
	}	

	@Override
	protected void loadFiles(boolean moveTop) {
		CloudFile path = cloudService.getCurrentFolder();
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView fileName = (TextView) (activity).findViewById(R.id.files_caption_device);
			if (fileName != null) {
				// Keeps the path up to and including the last '/', e.g. "/docs/a/b" becomes
				// "/docs/a/".
				fileName.setText(path.getPath().substring(0, path.getPath().lastIndexOf('/') + 1));
			}
		}
		// Only a fresh start clears the results; otherwise the existing fileItems is bound to the
		// new adapter.
		if (moveTop) {
			fileItems = new ArrayList<DriveItem>();
		}
		adapter = new FragmentExplorerCloudService.CloudFileAdapter(activity, fileItems);
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		if (hasSearchFilter()) {
			FragmentDetailsCloudService frgmDetails = ((FragmentDetailsCloudService) getParentFragment());
			searchCloudFolder(path, new FileFilterSettings(frgmDetails.filterIndex, frgmDetails.textFilter));
		}
	}

	public void searchCloudFolder(final CloudFile folder, final FileFilterSettings filter) {
		showProgress(true);

		Queue<CloudFile> queue = new LinkedList<CloudFile>();
		final Queue<CloudFile> _queue = queue;

		CloudListener listener = new CloudListener() {

			// The first matching file of each listing gets the folder path as its title;
			// onComplete resets this before the next folder.
			boolean path_set = false;

			@Override
			public void onError(CloudRequest request, CloudException exception) {
				ErrorLogger.e(exception);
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
				if (file.isFile()) {
					if (filter.matches(file.getName())) {
						DriveItem fileItem = new DriveItem(file);
						if (!path_set) {
							fileItem.title = file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1);
							path_set = true;
						}
						fileItems.add(fileItem);
						adapter.notifyDataSetChanged();
					}
				} else {
					_queue.add(file);
				}
			}

			@Override
			public void onComplete(CloudResult result) {
				if (result == CloudResult.OK) {
					if (!_queue.isEmpty()) {
						path_set = false;
						CloudFile file = _queue.poll();
						// Passing this reuses the same listener, so the queue and path_set carry
						// across listings; an unsuccessful result stops the walk with any queued
						// folders unvisited.
						cloudService.listFiles(file, this);
					} else {
						showProgress(false);
					}
				} else {
					showProgress(false);
				}
			}

		};
		cloudService.listFiles(folder, listener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// savedInstanceState is null only on a first creation, which is when the list starts
		// empty.
		boolean moveTop = savedInstanceState == null;
		loadFiles(moveTop);
	}
	
}
