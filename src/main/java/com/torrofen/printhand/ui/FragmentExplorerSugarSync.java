/*
 * Lists a SugarSync place in a list fragment. reload starts a background thread that runs load,
 * which walks folders breadth-first through listFolder and fetch, and posts the items it keeps
 * back to the UI thread as the list's adapter. The loader field names the one thread whose result
 * may be shown: prepareForRemoval clears it, so a walk in progress stops before its next folder
 * and a late result is dropped. A tap downloads the item's data into the cache on another thread
 * and hands the file to the preview of its type.
 */
package com.torrofen.printhand.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.widget.ExplorerAdapter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import app.diagnostics.AppLog;
import model.DriveItem;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The list of one SugarSync place: its folders (FragmentExplorerDeviceSugarSync) or, with a filter
 * or search text, the files found in it and its folders (this class). A picked file is downloaded
 * and opens the preview of its type. Folders are kind 0 (their id the folder's address), files
 * kind 1 (their type as description).
 */
public class FragmentExplorerSugarSync extends ListFragment {

	/**
	 * Replaced with each finished listing, never changed in place; onListItemClick indexes it by
	 * row position, so it must stay the list behind the adapter shown.
	 */
	protected ArrayList<DriveItem> items = new ArrayList<DriveItem>();
	/**
	 * The current listing thread, or null. It is volatile because the UI thread writes it while
	 * the listing thread reads it before each folder.
	 */
	protected volatile Thread loader;

	/** Mode 0 browses the place's folders, mode 1 searches them. */
	public static FragmentExplorerSugarSync newInstance(int mode, String link, boolean isTablet) {
		FragmentExplorerSugarSync fragment = mode == 0 ? new FragmentExplorerDeviceSugarSync() : new FragmentExplorerSugarSync();
		Bundle args = new Bundle();
		args.putString("link", link);
		args.putBoolean("is_tablet", isTablet);
		fragment.setArguments(args);
		return fragment;
	}

	/** A resource of the SugarSync API as XML, asked with the access token. */
	static Document fetch(String address, String accessToken) throws Exception {
		// A response other than success makes getInputStream throw, and the exception reaches the
		// caller.
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// The token goes into the header as it is, with no scheme added in front.
		connection.setRequestProperty("Authorization", accessToken);
		try (InputStream in = connection.getInputStream()) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			// Runs after the stream is closed, whether parsing worked or threw.
			connection.disconnect();
		}
	}

	private String accessToken() {
		return new DialogFragmentSugarSyncAuth.SugarSyncTokens((DetailsHost) requireActivity()).getAccessToken();
	}

	/** The folders and files of a folder. */
	List<DriveItem> listFolder(String folder, String accessToken) throws Exception {
		// Each folder costs one request for its contents, listed as children of the root element.
		Document contents = fetch(folder + "/contents", accessToken);
		List<DriveItem> found = new ArrayList<DriveItem>();
		NodeList entries = contents.getDocumentElement().getChildNodes();
		for (int i = 0; i < entries.getLength(); i++) {
			// Skips the text and whitespace nodes between the entries.
			if (!(entries.item(i) instanceof Element)) {
				continue;
			}
			Element entry = (Element) entries.item(i);
			// Entries tagged collection are folders (kind 0); every other entry is a file (kind
			// 1).
			boolean isFolder = entry.getTagName().equals("collection");
			// The ref becomes the id: for a folder it is the address load queues next, and for a
			// file openFile appends /data to it.
			DriveItem item = new DriveItem(text(entry, "ref"), text(entry, "displayName"), isFolder ? 0 : 1);
			item.description = isFolder ? null : text(entry, "mediaType");
			found.add(item);
		}
		return found;
	}

	private static String text(Element element, String tag) {
		NodeList found = element.getElementsByTagName(tag);
		// Takes the first match at any depth under the element, trimmed; null when the tag is
		// absent.
		return found.getLength() == 0 ? null : found.item(0).getTextContent().trim();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A first creation passes true; a restore from saved state passes false.
		reload(savedInstanceState == null);
	}

	/** Lists the place again; reset drops what is shown first. */
	public void reload(final boolean reset) {
		// Any earlier thread loses its place in loader, so its walk stops and its result is
		// ignored.
		prepareForRemoval();
		final DetailsHost host = (DetailsHost) requireActivity();
		final FragmentDetailsSugarSyncDetails details = (FragmentDetailsSugarSyncDetails) getParentFragment();
		final String link = requireArguments().getString("link");
		if (details != null) {
			details.setReloadEnabled(false);
		}
		// Empties the list while the new listing runs.
		setListAdapter(null);
		Thread thread = new Thread() {
			@Override
			public void run() {
				List<DriveItem> found = null;
				try {
					// Any failure leaves found null, which the UI step turns into the error
					// message.
					found = load(link, accessToken());
				} catch (Exception e) {
					AppLog.e(e);
				}
				final List<DriveItem> result = found;
				host.runOnUiThread(() -> {
					// A result from a superseded thread, or one arriving after the fragment is
					// detached, is dropped.
					if (loader != this || !isAdded()) {
						return;
					}
					if (details != null) {
						details.setReloadEnabled(true);
					}
					if (result == null) {
						host.showErrorMessage(R.string.sugarsync_error, null);
						return;
					}
					items = new ArrayList<DriveItem>(result);
					setListAdapter(new ExplorerAdapter(host, items));
				});
			}
		};
		// Set before start, because load's loop runs only while loader is the running thread; set
		// later, the walk could end at once.
		loader = thread;
		thread.start();
	}

	/** What the list shows: here the files of the place and its folders that the filter keeps. */
	protected List<DriveItem> load(String link, String accessToken) throws Exception {
		String text = FragmentDetailsSugarSyncDetails.filterText.toLowerCase(Locale.ROOT);
		// Filter 0 keeps every file and 1 keeps only images; any other value keeps only
		// non-images, because (filter == 1) is then false and must equal image.
		int filter = FragmentDetailsSugarSyncDetails.currentFilter;
		List<DriveItem> found = new ArrayList<DriveItem>();
		List<String> folders = new ArrayList<String>();
		// A queue that starts with the place itself; folders found are appended, so the walk goes
		// level by level.
		folders.add(link);
		while (!folders.isEmpty() && loader == Thread.currentThread()) {
			for (DriveItem item : listFolder(folders.remove(0), accessToken)) {
				// Folders have no description, so they never count as images.
				boolean image = item.description != null && PrintHandSettings.isImageMimeType(item.description);
				if (item.type == 0) {
					// Folders are only queued for listing, never shown.
					folders.add(item.id);
				} else if (item.name.toLowerCase(Locale.ROOT).contains(text) && (filter == 0 || (filter == 1) == image)) {
					found.add(item);
				}
			}
		}
		return found;
	}

	/** Stops a listing before the list is replaced. */
	public void prepareForRemoval() {
		// The thread is not interrupted; it notices at its next folder and on posting its result.
		loader = null;
	}

	public void release() {
		prepareForRemoval();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		openFile(items.get(position));
	}

	/** Downloads the file into the cache and opens the preview of its type. */
	protected void openFile(final DriveItem item) {
		final DetailsHost host = (DetailsHost) requireActivity();
		final String progress = UUID.randomUUID().toString();
		host.showProgress(progress, getString(R.string.loading));
		new Thread(() -> {
			// Only the last path component of the name is used, so the file stays in the cache
			// directory; a file with the same name is overwritten.
			File file = new File(host.getCacheDir(), new File(item.name).getName());
			boolean saved = false;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(item.id + "/data").openConnection();
				connection.setRequestProperty("Authorization", accessToken());
				try (InputStream in = connection.getInputStream()) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					// Marked saved only after the whole copy has finished.
					saved = true;
				}
			} catch (IOException e) {
				AppLog.e(e);
			}
			final boolean done = saved;
			host.runOnUiThread(() -> {
				// The progress closes on success and on failure alike.
				host.hideProgress(progress);
				if (done) {
					FragmentExplorerGDrive.openPreview(host, "sugarsync", Uri.fromFile(file), item.description);
				} else {
					host.showErrorMessage(R.string.sugarsync_error, null);
				}
			});
		}).start();
	}
}
