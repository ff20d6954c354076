/*
 * Shows a tile for each of the SugarSync user's places, with a details pane below. When
 * authorized, it fetches the user document on a background thread using the stored access token.
 * Back on the UI thread, it adds one tile for each link element the document contains. Tapping a
 * tile checks that tile alone and replaces the details pane. When not authorized, the pane is
 * shown at once, disabled and with no place.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.util.UUID;

import app.diagnostics.AppLog;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SugarSync account's places (its user's links: the Magic Briefcase, the sync folders, the web
 * archive, the mobile photos), a tile each; a tile opens the place's files below. Signed out
 * ("authorized" false), the files screen is shown disabled.
 */
public class FragmentDetailsSugarSyncDashboard extends Fragment {
	/**
	 * LINKS and TITLES are parallel arrays: index i pairs a tag in the user document with its tile
	 * title, so both must keep the same length and order.
	 */
	private static final String[] LINKS = {"magicBriefcase", "syncfolders", "webArchive", "mobilePhotos"};
	private static final int[] TITLES = {R.string.sugarsync_magic_briefcase, R.string.sugarsync_sync_folders,
			R.string.sugarsync_web_archive, R.string.sugarsync_mobile_photos};

	private ViewGroup tiles;

	public static FragmentDetailsSugarSyncDashboard newInstance(boolean authorized) {
		FragmentDetailsSugarSyncDashboard fragment = new FragmentDetailsSugarSyncDashboard();
		Bundle args = new Bundle();
		args.putBoolean("authorized", authorized);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the albums dashboard layout and sets only its heading text.
		View view = inflater.inflate(R.layout.fragment_fb_albums_dashboard, container, false);
		((TextView) view.findViewById(R.id.buckets_text_view)).setText(R.string.sugarsync);
		tiles = view.findViewById(R.id.buckets_holder);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!requireArguments().getBoolean("authorized")) {
			showDetails(null, false);
			return;
		}
		final DetailsHost host = (DetailsHost) requireActivity();
		// A random key, so that this load's progress dialog can later be hidden by the same key.
		final String progress = UUID.randomUUID().toString();
		host.showProgress(progress, getString(R.string.loading));
		new Thread(() -> {
			Document user = null;
			try {
				// Any exception from reading the tokens or from the fetch is logged and leaves
				// user null, which becomes the error branch below.
				DialogFragmentSugarSyncAuth.SugarSyncTokens tokens = new DialogFragmentSugarSyncAuth.SugarSyncTokens(host);
				user = FragmentExplorerSugarSync.fetch(DialogFragmentSugarSyncAuth.server(host) + "/user", tokens.getAccessToken());
			} catch (Exception e) {
				AppLog.e(e);
			}
			final Document answer = user;
			host.runOnUiThread(() -> {
				host.hideProgress(progress);
				if (answer == null) {
					// The error is shown through the host even when this fragment is no longer
					// added; tiles are added only while it is added.
					host.showErrorMessage(R.string.sugarsync_error, null);
				} else if (isAdded()) {
					addTiles(answer);
				}
			});
		}).start();
	}

	private void addTiles(Document user) {
		for (int i = 0; i < LINKS.length; i++) {
			// Only the first matching element is used; when a tag is missing, its tile is skipped
			// and the later tiles move up.
			NodeList found = user.getElementsByTagName(LINKS[i]);
			if (found.getLength() == 0) {
				continue;
			}
			final String link = found.item(0).getTextContent().trim();
			BucketTileView tile = new BucketTileView(requireContext(), 0, getString(TITLES[i]), "files_device");
			tile.setOnClickListener(v -> {
				// Leaves only the tapped tile checked. The cast holds because addTiles puts
				// nothing but BucketTileViews into tiles.
				for (int j = 0; j < tiles.getChildCount(); j++) {
					((BucketTileView) tiles.getChildAt(j)).setChecked(tiles.getChildAt(j) == v);
				}
				showDetails(link, true);
			});
			tiles.addView(tile);
		}
	}

	/** The files of one place in the SugarSync screen's lower pane. */
	private void showDetails(String link, boolean enabled) {
		// tablet is true only when the parent fragment is a FragmentDetails that reports tablet
		// mode; with no parent it is false.
		boolean tablet = getParentFragment() instanceof FragmentDetails && ((FragmentDetails) getParentFragment()).isTablet();
		// replace drops any earlier details fragment in sugarsync_details2, so repeated taps keep
		// only one.
		getParentFragmentManager().beginTransaction()
				.replace(R.id.sugarsync_details2, FragmentDetailsSugarSyncDetails.newInstance(link, tablet, enabled))
				.commit();
	}
}
