/*
 * Base list for the files screen; newInstance picks the device browser or the search subclass by
 * mode. The filter type and text are copied from FragmentDetailsFiles' static fields when the
 * fragment is constructed, so a later change there needs a new fragment. Subclasses fill fileItems
 * and override startSearch. A tap takes the item's path and opens the preview that matches its
 * extension's MIME type.
 */
package com.torrofen.printhand.ui;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.DriveItem;

/**
 * The list below the files screen's toolbar: a folder of the chosen storage device
 * (FragmentExplorerDevice) or the files a search finds (FragmentExplorerSearch), with the filter
 * and search text the files screen holds when the list is made. A file picked opens the preview
 * of its type.
 */
public class FragmentExplorer extends ListFragment {

	protected List<DriveItem> fileItems = new ArrayList<DriveItem>();
	protected String currentPath;
	/**
	 * Field initializers run at construction, so these keep the static values as they were at that
	 * moment.
	 */
	protected int filterType = FragmentDetailsFiles.filterIndex;
	protected String filterText = FragmentDetailsFiles.filterText;
	protected SearchWorker searchWorker;

	/** Mode 0 lists the device's folders, mode 1 searches it. */
	public static FragmentExplorer newInstance(int mode) {
		// Any mode other than 0 gives the search list.
		return mode == 0 ? new FragmentExplorerDevice() : new FragmentExplorerSearch();
	}

	/** A search on its own thread; it stops at the next entry once cancelled. */
	public class SearchWorker extends Thread {
		/**
		 * volatile, so that a cancel set on the UI thread is seen by the worker thread's loop.
		 */
		protected volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}
	}

	/**
	 * Does nothing here; a subclass overrides it to run its search.
	 */
	protected void startSearch() {
	}

	public void showProgress(boolean show) {
		// Before the view exists, getView is null and nothing happens.
		View progress = getView() == null ? null : getView().findViewById(R.id.progress_bar);
		if (progress != null) {
			progress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/** Stops a running search before the list is dropped. */
	public void release() {
		if (searchWorker != null) {
			searchWorker.cancel();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openFile(((DriveItem) l.getItemAtPosition(position)).path);
	}

	/** Opens the preview for the file's type, as the home screen does for a picked file. */
	protected void openFile(String path) {
		Uri uri = Uri.fromFile(new File(path));
		// The extension is the text after the last dot, lower-cased with Locale.ROOT. For example,
		// "/a/Photo.JPG" gives "jpg", and a path with no dot gives no type.
		int dot = path.lastIndexOf('.');
		String type = dot < 0 ? null : PrintHandSettings.getMimeTypeForExtension(path.substring(dot + 1).toLowerCase(Locale.ROOT));
		if (type != null && PrintHandSettings.isImageMimeType(type)) {
			ActivityPreviewImages.startWithUri(requireActivity(), "files", uri);
		} else if (type != null && PrintHandSettings.isPlainTextMimeType(type)) {
			ActivityPreviewText.start2(requireActivity(), "files", uri);
		} else if (type != null && PrintHandSettings.isHtmlMimeType(type)) {
			ActivityPreviewHtml.startHtmlPreview(requireActivity(), "files", uri);
		} else {
			// Both unknown and missing types fall through to the PDF/files preview.
			ActivityPreviewFilesPDF.show(requireActivity(), "files", uri);
		}
	}
}
