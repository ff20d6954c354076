/*
 * Base list for the older cloud screen; newInstance picks the browse or search subclass by mode
 * and stores the sign-in and service arguments. onCreate creates the CloudService from the service
 * name only when signed in, so cloudService stays null otherwise and reload does nothing.
 * CloudFileAdapter draws rows from a DriveItem list. Tapping a file downloads it into the cache
 * folder on a background thread, then opens a preview chosen by extension through
 * FragmentExplorerGDrive.openPreview.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.diagnostics.AppLog;
import cloud.CloudAccountManager;
import cloud.CloudService;
import util.DriveItem;

/**
 * The list of the older cloud screen (FragmentDetailsCloudService): the account's folders
 * (FragmentExplorerDeviceCloudService) or the files a filter or search finds
 * (FragmentExplorerSearchCloudService). A picked file is downloaded and opens the preview of its type.
 */
public class FragmentExplorerCloudService extends ListFragment {

	protected CloudService cloudService;
	protected List<DriveItem> fileItems = new ArrayList<DriveItem>();
	/**
	 * Set once in onCreate and kept for the download callbacks, which run after the tap and may
	 * outlast this fragment.
	 */
	protected BaseActivity hostActivity;

	/** Mode 0 browses the account's folders, mode 1 searches them; signed out, nothing is listed. */
	public static FragmentExplorerCloudService newInstance(int listMode, boolean signedIn, String serviceName, boolean serviceAvailable, String accountType) {
		// Any mode other than 0 gives the search subclass; "service_available" and "type" are
		// stored exactly as passed.
		FragmentExplorerCloudService fragment = listMode == 0 ? new FragmentExplorerDeviceCloudService() : new FragmentExplorerSearchCloudService();
		Bundle args = new Bundle();
		args.putBoolean("signed_in", signedIn);
		args.putString("service", serviceName);
		args.putBoolean("service_available", serviceAvailable);
		args.putString("type", accountType);
		fragment.setArguments(args);
		return fragment;
	}

	/** The rows: each file or folder, under the title of the group it starts. */
	public static class CloudFileAdapter extends BaseAdapter {
		private final Activity activity;
		private final List<DriveItem> items;

		public CloudFileAdapter(Activity activity, List<DriveItem> items) {
			this.activity = activity;
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they do not stay stable when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses recycled rows; every view in the row is set again below, so nothing from an
			// earlier item remains.
			View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.cloud_picker_item, parent, false);
			DriveItem item = items.get(position);
			((TextView) row.findViewById(R.id.title)).setText(item.name);
			// The view with id date shows the item's title and is hidden when that title is null.
			TextView title = row.findViewById(R.id.date);
			title.setText(item.title);
			title.setVisibility(item.title == null ? View.GONE : View.VISIBLE);
			// The per-row action view is always hidden in this list.
			row.findViewById(R.id.action).setVisibility(View.GONE);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(item.type == DriveItem.TYPE_FOLDER ? R.drawable.ic_folder : R.drawable.icon_file);
			return row;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = (BaseActivity) requireActivity();
		if (requireArguments().getBoolean("signed_in")) {
			cloudService = CloudAccountManager.create(requireArguments().getString("service"), hostActivity).getService();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns no view when there is no container to put it in.
		return container == null ? null : inflater.inflate(R.layout.list_explorer_search, container, false);
	}

	/** Lists what the screen shows; moveTop starts again from an empty list. */
	protected void loadFiles(boolean moveTop) {
	}

	public void reload(boolean reset) {
		// With no service, that is when signed out, loadFiles is never called, so its overrides
		// can rely on cloudService being set.
		if (cloudService != null) {
			loadFiles(reset);
		}
	}

	protected boolean hasSearchFilter() {
		// Expects the parent to be a FragmentDetailsCloudService; with no parent it returns false.
		// A filter counts as set when filterIndex is not 0 or the text is not empty.
		FragmentDetailsCloudService details = (FragmentDetailsCloudService) getParentFragment();
		return details != null && (details.filterIndex != 0 || details.textFilter.length() > 0);
	}

	public void showProgress(boolean show) {
		View progress = getView() == null ? null : getView().findViewById(R.id.progress_bar);
		if (progress != null) {
			progress.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final DriveItem item = fileItems.get(position);
		// Folders and rows without a cloud file are ignored here; subclasses handle folders before
		// they call this method.
		if (item.file == null || !item.file.isFile()) {
			return;
		}
		final BaseActivity activity = hostActivity;
		final String progress = UUID.randomUUID().toString();
		activity.showProgress(progress, getString(R.string.loading));
		new Thread(() -> {
			// Only the last part of the name is kept, so the file goes directly into the cache
			// folder; "a/b.pdf" becomes "b.pdf". Files with the same name replace each other.
			File file = new File(activity.getCacheDir(), new File(item.name).getName());
			boolean saved = false;
			try {
				// Only IOException is caught; the flag decides which outcome the UI thread shows.
				cloudService.download(item.file, file);
				saved = true;
			} catch (IOException e) {
				AppLog.e(e);
			}
			final boolean done = saved;
			activity.runOnUiThread(() -> {
				activity.hideProgress(progress);
				if (!done) {
					// The error text names the service through the _error format string.
					activity.showError(activity.getString(R.string._error, cloudService.getName()));
					return;
				}
				int dot = item.name.lastIndexOf('.');
				// The type comes from the extension, as in FragmentExplorer; a name with no dot
				// passes a null type, which openPreview sends to the files preview.
				String type = dot < 0 ? null : com.torrofen.printhand.PrintHandSettings.getMimeTypeForExtension(item.name.substring(dot + 1).toLowerCase(Locale.ROOT));
				// The service name is also used as the preview's source.
				FragmentExplorerGDrive.openPreview(activity, requireArguments().getString("service"), Uri.fromFile(file), type);
			});
		}).start();
	}
}
