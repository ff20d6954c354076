/*
 * Lists the signed-in user's Facebook albums as tappable tiles and opens the chosen album's
 * contents. Once the activity exists, it shows a progress indicator and sends an AlbumLoader to a
 * worker pool. The loader pages through the Graph API, then posts the collected albums back to the
 * UI thread, where the tiles are rebuilt. A tap resolves the tile's id tag to an album. In
 * two-pane layout the tap swaps the sibling details fragment; otherwise it starts a details
 * activity. The selected album survives state saves through three bundle keys.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.BucketTileView;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDetailsFBAlbumsDashboard extends Fragment {

	/**
	 * Set in onActivityCreated; the loader's callbacks and onResume depend on it being set first.
	 */
	private BaseActivity host;

	private View rootView;
	private ArrayList<Album> albums;
	/**
	 * Every tile renderAlbums creates is appended here; two-pane selection walks this list to set
	 * each tile's checked state.
	 */
	private ArrayList<BucketTileView> albumViews;
	private boolean twoPane;
	private ExecutorService executor;
	private Album selectedAlbum;

	/**
	 * Holds one album's Graph id, its name and the URL of its chosen cover image; the URL is null
	 * when the album has no cover photo.
	 */
	public class Album {
		public long albumId;
		public String albumName;
		public String coverUrl;
		
		public Album(long albumId, String albumName, String coverUrl) {
			this.albumId = albumId;
			this.albumName = albumName;
			this.coverUrl = coverUrl;
		}
	};

	private ExecutorService getExecutor() {
		// A new pool is made lazily, and again if the current one was shut down, so a submit never
		// goes to a shut-down executor.
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}
		return executor;
	}

	private void renderAlbums(Album previouslySelectedAlbum) {
		LinearLayout bucketsHolder = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
		// Clearing first means a re-render rebuilds the tiles rather than appending duplicates.
		bucketsHolder.removeAllViews();
		for (Album album : albums) {
			try {
				BucketTileView b = new BucketTileView(getActivity(), R.drawable.thumbnail, album.albumName, "printer_dashboard");
				// The tag holds the album id as a boxed Long; the click listener and
				// findViewWithTag both look tiles up by it.
				b.setTag(album.albumId);
				bucketsHolder.addView(b);
				albumViews.add(b);
				b.setOnClickListener(albumClickListener);

				if (album.coverUrl != null) {
					try {
						App app = (App) requireContext().getApplicationContext();
						app.getImageLoader().displayImage(album.coverUrl, b.getImageView());
					} catch (Exception e) {
						ErrorLogger.e(e);
					}
				}
				// Only a matching id counts, so a selection restored from saved state re-checks
				// its tile without being the same object.
				if ((previouslySelectedAlbum != null) && (previouslySelectedAlbum.albumId == album.albumId)) {
					b.setChecked(true);
				}
			} catch (Exception e) {
				ErrorLogger.e(e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// No containing frame, so no view hierarchy is created.
			return null;
		}
		rootView = inflater.inflate(R.layout.fragment_fb_albums_dashboard, container, false);
		((TextView)rootView.findViewById(R.id.buckets_text_view)).setText(R.string.albums);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		AccessToken session = AccessToken.getCurrentAccessToken();
		// A missing or expired token closes the host activity on every resume, since the album
		// request cannot run without one.
		if (session == null || session.isExpired()) {
			host.finish();
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedAlbum != null) {
			// These keys must match the ones onActivityCreated reads back.
			outState.putLong("id", selectedAlbum.albumId);
			outState.putString("name", selectedAlbum.albumName);
			outState.putString("image_url", selectedAlbum.coverUrl);
		}
	}

	class AlbumLoader implements Runnable {

		final String requestKey;
		/**
		 * Filled on the worker thread and copied into albums only in onLoaded, which runs on the
		 * UI thread.
		 */
		private final ArrayList<Album> loaded = new ArrayList<Album>();

		private AlbumLoader(String requestKey2) {
			this.requestKey = requestKey2;
		}

		private void onLoaded() {
			host.hideProgress(requestKey);
			albums.clear();
			albums.addAll(loaded);
			renderAlbums(selectedAlbum);
		}

		private void onFailed(Exception e) {
			host.hideProgress(requestKey);
			// If the token is gone or expired, the error is dropped, because onResume already
			// closes the activity in that state.
			if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
				return;
			}
			host.showError(e.getMessage());
		}

		@Override
		public void run() {
			try {
				boolean has_more = true;
				// pos is one page ahead of the offset: pos 5 sends no offset, pos 10 sends offset
				// 5, pos 15 sends offset 10. If the second page returns 3 albums, paging stops
				// with 8 loaded.
				int pos = 5;
				while (has_more) {
					Bundle params = new Bundle();
					params.putString("limit", "5");
					params.putString("fields", "id,name,cover_photo{images}");
					if (pos != 5) {
						params.putString("offset", Integer.toString(pos - 5));
					}
					GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums", params, HttpMethod.GET);
					GraphResponse response = request.executeAndWait();
					FacebookRequestError error = response.getError();
					// A Graph error ends paging but keeps earlier pages; the message is kept in
					// the outer fields for display after onLoaded.
					if (error != null) {
						hasError = true;
						errorMessage = error.getErrorType();
						errorDetails = error.getErrorMessage();
						has_more = false;
						continue;
					}

					JSONObject graphResult = response.getJSONObject();
					if (graphResult != null) {
						try {
							JSONArray data = graphResult.getJSONArray("data");
							// A page shorter than the limit of 5 is taken as the last one.
							if (data.length() < 5) {
								has_more = false;
							}
							for (int i = 0; i < data.length(); i++) {
								JSONObject jsonAlbum = data.getJSONObject(i);
								String url = null;
								JSONObject cover_photo = jsonAlbum.optJSONObject("cover_photo");
								if (cover_photo != null) {
									JSONArray images = cover_photo.getJSONArray("images");
									int smallest_height = Integer.MAX_VALUE;
									int smallest_width = Integer.MAX_VALUE;
									for (int j = 0; j < images.length(); j++) {
										JSONObject image = images.getJSONObject(j);
										int height = image.getInt("height");
										int width = image.getInt("width");
										// A later image replaces the pick when either its height
										// or its width is smaller. With 100x300 then 200x150, the
										// second wins on width alone.
										if ((height < smallest_height) || (width < smallest_width)) {
											smallest_height = height;
											smallest_width = width;
											url = image.getString("source");
										}
									}
								}
								loaded.add(new Album(jsonAlbum.getLong("id"), jsonAlbum.getString("name"), url));
							}
						} catch (JSONException e) {
							ErrorLogger.e(e);
						}
					}
					pos += 5;
				}
				// onLoaded is posted even after a Graph error, so albums from earlier pages still
				// render before the error dialog.
				host.runOnUiThread(() -> onLoaded());
				if (hasError) {
					host.runOnUiThread(
						new Runnable() {
							public void run() {
								host.showError(errorMessage + "\n\n" + errorDetails);
								// Reset on the UI thread after display, so a later load starts
								// without the old error.
								hasError = false;
							};
						}
					);
				}
			} catch (Exception e) {
				ErrorLogger.e(e);
				host.runOnUiThread(() -> onFailed(e));
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		host = (BaseActivity) getActivity();

		// requestKey stays empty when albums already exists, so that load runs without a progress
		// indicator.
		String requestKey = "";
		if (albums == null) {
			albums = new ArrayList<Album>();
			albumViews = new ArrayList<BucketTileView>();
			
			requestKey = UUID.randomUUID().toString();
		}
		
		if (savedInstanceState != null) {
			// Bundle getters return 0 and null for absent keys, so a bundle saved with no
			// selection still yields an Album with id 0.
			long id = savedInstanceState.getLong("id");
			String name = savedInstanceState.getString("name");
			String url = savedInstanceState.getString("image_url");
			selectedAlbum = new Album(id, name, url);
		}

		if (!requestKey.isEmpty()) {
			host.showProgress(requestKey, getString(R.string.processing));
		}
		getExecutor().submit(new AlbumLoader(requestKey));

		View detailsFrame = getActivity().findViewById(R.id.details);
		// Computed after the load is submitted, but before any tap, which happens on the UI
		// thread.
		twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
	}

	private View.OnClickListener albumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < albums.size(); i++) {
				// Linear search by id; the first album whose id matches the tag is selected.
				if (((Long) v.getTag()).longValue() == albums.get(i).albumId) {
					selectAlbum(albums.get(i));
					break;
				}
			}
		}
	};

	void selectAlbum(Album album) {

		selectedAlbum = album;
		AccessToken session = AccessToken.getCurrentAccessToken();

		// Without a valid token, the details fragment is removed along with this dashboard, unless
		// the details fragment already shows this album.
		if (session == null || AccessToken.getCurrentAccessToken().isExpired()) {
			FragmentDetailsFBAlbumDetails detailsFragment = (FragmentDetailsFBAlbumDetails) getParentFragmentManager().findFragmentById(R.id.gallery_details2);
			if (detailsFragment == null || detailsFragment.getAlbumId() != album.albumId) {
				FragmentTransaction ft = getParentFragmentManager().beginTransaction();
	
				if (detailsFragment != null) {
					ft.remove(detailsFragment);
				}
				ft.remove(this);
				
				// Apply animation
				ft.setTransition(4099);
				ft.commit();
			}
			return;
		}

		if (twoPane) {
			if (album != null) {
				BucketTileView albumView = (BucketTileView) rootView.findViewWithTag(album.albumId);
				// Exactly one tile, the one tagged with this album's id, ends up checked.
				for (BucketTileView b : albumViews) {
					b.setChecked(albumView == b);
				}
	
				FragmentDetailsFBAlbumDetails detailsFragment = (FragmentDetailsFBAlbumDetails) getParentFragmentManager().findFragmentById(R.id.gallery_details2);
				// The details fragment is rebuilt only for a different album, so tapping the shown
				// album again does nothing.
				if (detailsFragment == null || detailsFragment.getAlbumId() != album.albumId) {
					detailsFragment = FragmentDetailsFBAlbumDetails.newInstance("gallery", album.albumId, twoPane);
					
					FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		
					ft.replace(R.id.gallery_details2, detailsFragment);
					
					// Apply animation
					ft.setTransition(4099);
					ft.commit();
				}
			}
		} else {
			if (album != null) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityGalleryDetails.class);
				intent.putExtra("type", "fb_albums");
				BucketTileView albumView = (BucketTileView) rootView.findViewWithTag(album.albumId);
				if (albumView != null) {
					// The tile's label is passed only when the tile is found, so the receiving
					// activity may get albumId without bucket.
					intent.putExtra("bucket", albumView.getText()); 
				}
				intent.putExtra("albumId", album.albumId);
				startActivity(intent);
			}	
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			// Tiles are rebuilt so the selected album's tile is checked again after the
			// configuration change.
			renderAlbums(selectedAlbum);
		}
	}

	/**
	 * Shared between the worker thread, which sets them, and the UI-thread runnable, which shows
	 * the error and clears hasError.
	 */
	String errorMessage;
	String errorDetails;
	boolean hasError = false;
}
