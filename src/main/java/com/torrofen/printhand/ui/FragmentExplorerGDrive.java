/*
 * Base list for the Google Drive screen, and also its search list. DriveService sends authorized
 * GET requests through OkHttp and, on a 401, refreshes the token once and saves it to the parent.
 * query builds a Drive files query, leaves out trashed files, and turns each result into a
 * DriveItem. reloadItems runs a name search on a LoaderThread and posts the results to the UI
 * thread unless the load was cancelled or the fragment detached. Tapping a file downloads it with
 * alt=media into the cache, and openPreview picks the preview activity by MIME type.
 */
package com.torrofen.printhand.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.PrintHandSettings;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.ExplorerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.diagnostics.AppLog;
import app.diagnostics.AppPreferences;
import helpers.GoogleAuthHelper;
import model.DriveItem;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list below the Google Drive screen's toolbar: a folder of My Drive (FragmentExplorerDeviceGDrive)
 * or, with a filter or search text, the files whose names hold the text (this class). It talks to
 * the Drive API (v3) at the google_drive_server setting, else that string; a picked file is
 * downloaded and opens the preview of its type.
 */
public class FragmentExplorerGDrive extends ListFragment {

	/**
	 * The MIME type Drive gives to folders; every other type counts as a file.
	 */
	private static final String FOLDER = "application/vnd.google-apps.folder";

	ArrayList<DriveItem> folderStack;
	ArrayList<DriveItem> items = new ArrayList<DriveItem>();
	/**
	 * "root" is the Drive API's alias for the top folder of My Drive.
	 */
	String currentFolderId = "root";
	String currentFolderName = "/";
	protected LoaderThread loader;
	protected DriveService driveService;

	/** Mode 0 browses the folders, mode 1 lists the files the filter and search text find. */
	public static FragmentExplorerGDrive newInstance(int mode, String accessToken, String refreshToken, boolean wideLayout) {
		// Any mode other than 0 gives this class, which serves as the search list.
		FragmentExplorerGDrive fragment = mode == 0 ? new FragmentExplorerDeviceGDrive() : new FragmentExplorerGDrive();
		Bundle args = new Bundle();
		args.putString("access_token", accessToken);
		args.putString("refresh_token", refreshToken);
		args.putBoolean("is_tablet", wideLayout);
		fragment.setArguments(args);
		return fragment;
	}

	/** A listing on its own thread; it is dropped once cancelled. */
	public class LoaderThread extends Thread {
		/**
		 * volatile, so that a cancel set by release is seen by the UI-thread check.
		 */
		protected volatile boolean cancelled;

		public void cancel() {
			cancelled = true;
		}
	}

	/** The rows of the list. */
	public static class ExplorerListAdapter extends ExplorerAdapter {
		public ExplorerListAdapter(BaseActivity activity, List<DriveItem> items) {
			super(activity, items);
		}
	}

	/** The signed-in account's Drive: its calls, with the access token renewed once when refused. */
	protected class DriveService {
		private String accessToken;
		private final String refreshToken;
		private final OkHttpClient client = new OkHttpClient();

		DriveService(String accessToken, String refreshToken) {
			this.accessToken = accessToken;
			this.refreshToken = refreshToken;
		}

		Response get(HttpUrl url) throws IOException {
			Response response = client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken).build()).execute();
			// Retries only once: a second 401 after the refresh falls through to the failure
			// below. Without a refresh token, the first 401 fails straight away.
			if (response.code() == 401 && refreshToken != null) {
				// The first response is closed before the second call so that its connection is
				// released.
				response.close();
				// Runs on the calling thread, which is a background thread for every caller here;
				// the new token also replaces the old one for later calls.
				accessToken = GoogleAuthHelper.refreshAccessToken(requireContext(), refreshToken);
				// Expects the parent to be a FragmentDetailsGDrive; with no parent, the new token
				// is kept only in memory.
				FragmentDetailsGDrive details = (FragmentDetailsGDrive) getParentFragment();
				if (details != null) {
					details.saveAccessToken(accessToken);
				}
				response = client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + accessToken).build()).execute();
			}
			if (!response.isSuccessful()) {
				// Closed here because the caller never receives this response. The exception
				// carries the status, for example "Drive answered 403".
				response.close();
				throw new IOException("Drive answered " + response.code());
			}
			// The caller owns the returned response and must close it, as both callers here do
			// with try-with-resources.
			return response;
		}
	}

	private String server() {
		// A saved preference takes priority over the built-in server string.
		String server = AppPreferences.get(requireContext()).getString("google_drive_server", null);
		return server != null ? server : getString(R.string.google_drive_server);
	}

	/** The files and folders of a query: folders are kind 0, files kind 1 with their type as description. */
	List<DriveItem> query(String q) throws IOException {
		// HttpUrl encodes the parameters. For example, a q of "'abc' in parents" is sent as "'abc'
		// in parents and trashed=false", and the fields value limits the answer to id, name and
		// mimeType.
		HttpUrl url = HttpUrl.get(server() + "/drive/v3/files").newBuilder()
				.addQueryParameter("q", q + " and trashed=false")
				.addQueryParameter("fields", "files(id,name,mimeType)").build();
		List<DriveItem> found = new ArrayList<DriveItem>();
		try (Response response = driveService.get(url)) {
			// A missing "files" array or malformed JSON throws JSONException, which is wrapped in
			// an IOException below so callers handle a single exception type.
			JSONArray files = new JSONObject(response.body().string()).getJSONArray("files");
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				boolean folder = FOLDER.equals(file.getString("mimeType"));
				DriveItem item = new DriveItem(file.getString("id"), file.getString("name"), folder ? 0 : 1);
				item.description = folder ? null : file.getString("mimeType");
				found.add(item);
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		return found;
	}

	List<DriveItem> listFolder(String folderId) throws IOException {
		// Single quotes in the id are escaped with a backslash so the id stays inside the quoted
		// literal: a'b becomes 'a\'b' in parents.
		return query("'" + folderId.replace("'", "\\'") + "' in parents");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String accessToken = requireArguments().getString("access_token");
		if (accessToken != null) {
			driveService = new DriveService(accessToken, requireArguments().getString("refresh_token"));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The folder subclass does its own loading; only the search list loads here.
		if (!(this instanceof FragmentExplorerDeviceGDrive)) {
			reloadItems(savedInstanceState == null);
		}
	}

	/** The files whose names hold the search text and that the filter keeps (1 images, 2 documents). */
	protected void reloadItems(boolean addHeader) {
		// Clears the list first so that old rows are not shown while the load runs.
		setItemsAdapter(null);
		// Without an access token nothing is loaded and the list stays empty.
		if (driveService == null) {
			return;
		}
		setLoading(true);
		// The static filter values are read once, on the UI thread, before the thread starts, so a
		// change during a load does not affect it.
		final String text = FragmentDetailsGDrive.currentTextFilter;
		final int filter = FragmentDetailsGDrive.currentFilter;
		final BaseActivity activity = (BaseActivity) requireActivity();
		loader = new LoaderThread() {
			@Override
			public void run() {
				final List<DriveItem> found = new ArrayList<DriveItem>();
				boolean failed = false;
				try {
					// The search text is escaped the same way as an id: O'Neil becomes name
					// contains 'O\'Neil'.
					for (DriveItem item : query("name contains '" + text.replace("'", "\\'") + "'")) {
						boolean image = item.description != null && PrintHandSettings.isImageMimeType(item.description);
						// Folders are dropped. Filter 0 keeps every file, 1 keeps only images, and
						// any other value keeps only non-images. For example, filter 2 with a PDF
						// gives (2 == 1) false, which equals image false, so the PDF is kept.
						if (item.type == 1 && (filter == 0 || (filter == 1) == image)) {
							found.add(item);
						}
					}
				} catch (IOException e) {
					AppLog.e(e);
					failed = true;
				}
				final boolean error = failed;
				activity.runOnUiThread(() -> {
					// Checked on the UI thread, so a listing cancelled by release after the
					// network call finished still leaves the list alone.
					if (cancelled || !isAdded()) {
						return;
					}
					// items is replaced together with the adapter because onListItemClick reads
					// items by position.
					items = new ArrayList<DriveItem>(found);
					setItemsAdapter(new ExplorerListAdapter(activity, items));
					setLoading(false);
					// query throws before the loop starts, so on an error found is empty and the
					// list is shown empty with the message.
					if (error) {
						activity.showError(getString(R.string.drive_error));
					}
				});
			}
		};
		loader.start();
	}

	public void reload(boolean reset) {
		reloadItems(reset);
	}

	public boolean navigateUp() {
		// The search list has no folder levels, so there is nothing to go up to.
		return false;
	}

	/** Stops a running listing before the list is dropped. */
	public void release() {
		if (loader != null) {
			loader.cancel();
		}
	}

	void setItemsAdapter(ListAdapter adapter) {
		setListAdapter(adapter);
	}

	void setLoading(boolean loading) {
		// The progress view is looked up in the activity, not in this fragment's own view.
		View progress = getActivity() == null ? null : getActivity().findViewById(R.id.scanning);
		if (progress != null) {
			progress.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DriveItem item = items.get(position);
		if (item.type == 9) {
			navigateUp();
		} else if (item.type == 0) {
			// Records the folder as the current one and reloads through reloadItems.
			currentFolderId = item.id;
			currentFolderName = item.name;
			reloadItems(true);
		} else {
			openFile(item);
		}
	}

	/** Downloads the file into the cache and opens the preview of its type. */
	private void openFile(final DriveItem item) {
		final BaseActivity activity = (BaseActivity) requireActivity();
		final String progress = UUID.randomUUID().toString();
		activity.showProgress(progress, getString(R.string.loading));
		// alt=media makes Drive return the file's content instead of its metadata. The URL is
		// built on the UI thread because server() needs a context.
		final HttpUrl url = HttpUrl.get(server() + "/drive/v3/files/" + item.id).newBuilder().addQueryParameter("alt", "media").build();
		new Thread(() -> {
			// Files with the same name replace each other in the cache folder.
			File file = new File(activity.getCacheDir(), cacheName(item));
			boolean saved = false;
			try (Response response = driveService.get(url)) {
				// The whole body is read into memory before it is written to the file.
				java.nio.file.Files.write(file.toPath(), response.body().bytes());
				saved = true;
			} catch (IOException e) {
				AppLog.e(e);
			}
			final boolean done = saved;
			activity.runOnUiThread(() -> {
				activity.hideProgress(progress);
				if (!done) {
					activity.showError(activity.getString(R.string.drive_error));
					return;
				}
				// The preview type comes from the Drive MIME type stored in description, not from
				// the file's extension.
				openPreview(activity, "google_docs", Uri.fromFile(file), item.description);
			});
		}).start();
	}

	/** The last part of the file's name, kept inside the cache folder. */
	private static String cacheName(DriveItem item) {
		String name = new File(item.name).getName();
		// Names that reduce to empty, "." or ".." would point at the cache folder or its parent,
		// so a random name is used instead. For example, "a/.." gives "..", which becomes drive_
		// followed by a UUID.
		return name.isEmpty() || name.equals(".") || name.equals("..") ? "drive_" + UUID.randomUUID() : name;
	}

	/** Opens the preview for a downloaded file's type (images, text, HTML, else the files preview). */
	static void openPreview(android.app.Activity activity, String source, Uri uri, String type) {
		// A null type falls through to the files preview.
		if (type != null && PrintHandSettings.isImageMimeType(type)) {
			ActivityPreviewImages.startWithUri(activity, source, uri);
		} else if (type != null && PrintHandSettings.isPlainTextMimeType(type)) {
			ActivityPreviewText.start2(activity, source, uri);
		} else if (type != null && PrintHandSettings.isHtmlMimeType(type)) {
			ActivityPreviewHtml.startHtmlPreview(activity, source, uri);
		} else {
			ActivityPreviewFilesPDF.show(activity, source, uri);
		}
	}
}
