/*
 * Shows one album's photos from the Facebook Graph API as a selectable grid, with a "marked of
 * total" counter, a mark/unmark-all toggle, a reload button and print buttons. loadImages starts a
 * background thread that pages through the album's photos. For each photo it picks the largest and
 * the smallest image and sends the resulting PhotoItem through the handler into the adapter.
 * Progress text and the reload button are updated through host.runOnUiThread. The running loader
 * is kept in a static field, so starting a new load interrupts the previous one. Print collects
 * the selected URLs and opens the image preview screen with them.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.CheckableItemView;
import com.torrofen.printhand.ui.widget.PhotoGridAdapter;
import com.torrofen.printhand.ui.widget.PhotoItem;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import logging.ErrorLogger;

public class FragmentDetailsFBAlbumDetails extends Fragment {

	/**
	 * Static, so it is shared across instances; loadImages and the print action interrupt it.
	 */
	private static Thread loadThread = null;
	
	private BaseActivity host;
	boolean tablet;
	View rootView;
	TextView loadingText;
	View progressContainer;
	ProgressBar progressBar;
	Button reloadButton;
	GridView imageGrid;
	PhotoGridAdapter imageAdapter;
	
	/**
	 * True only on a phone in landscape; it decides which toolbar's text and button are live.
	 */
	boolean verticalToolbar;
	TextView markedText;
	ImageButton markAllButton;
	
	private View.OnClickListener printClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The random id pairs this showProgress with the matching hideProgress below.
			final String requestId = UUID.randomUUID().toString();
			((BaseActivity) getActivity()).showProgress(requestId, getString(R.string.processing));
			new Thread() {
				@Override
				public void run() {
					// The selection is read on a worker thread and handed to the UI thread. An
					// empty selection shows a toast; otherwise the loader is interrupted and the
					// preview opens with the URLs parsed into Uris and tagged "facebook".
					final ArrayList<PhotoItem> items = imageAdapter.getSelectedItems();
					final ArrayList<String> urls = imageAdapter.getSelectedUrls();
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((BaseActivity) getActivity()).hideProgress(requestId);
							if(items.size() == 0) {
								Toast.makeText(getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
							} else {
								loadThread.interrupt();
								ArrayList<Uri> temp = new ArrayList<Uri>();
								for (String url : urls) {
									temp.add(Uri.parse(url));
								}
								ActivityPreviewImages.startWithUris(requireContext(), "facebook", temp);
							}
						}
					});
				}
			}.start();
		}
	};
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CheckableItemView itemView = (CheckableItemView) view;
			// The tap flips both the view and the backing PhotoItem, so the adapter's checked
			// count matches what is shown.
			boolean checked = !itemView.isChecked();
			itemView.setChecked(checked);
			((PhotoItem) imageAdapter.getItem(position)).setChecked(checked);
			updateMarkedCount();
		}

	}
	
	private View.OnClickListener markAllListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			imageAdapter.setAllChecked(true);
			// invalidateViews redraws the visible cells so their check marks follow the adapter's
			// new state.
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};
	
	private View.OnClickListener unmarkAllListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			imageAdapter.setAllChecked(false);
			imageGrid.invalidateViews();
			updateMarkedCount();
		}
	};	
	
	private void updateToolbar(int orientation) {
		// For example, a phone in landscape gets the vertical toolbar, while a tablet in any
		// orientation gets the horizontal one.
		verticalToolbar = !tablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		View toolbar_v = rootView.findViewById(R.id.image_toolbar_v);
		View toolbar_h = rootView.findViewById(R.id.image_toolbar_h);
		if(verticalToolbar) {
			toolbar_v.setVisibility(View.VISIBLE);
			toolbar_h.setVisibility(View.GONE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
		} else {
			toolbar_v.setVisibility(View.GONE);
			toolbar_h.setVisibility(View.VISIBLE);
			markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
		}
		
		updateMarkedCount();
	}

	private void updateMarkedCount() {
		// Nothing happens until both the counter text and the adapter exist. With 3 of 5 marked,
		// the button marks all and shows icon_not_ok3; with 5 of 5, or 0 of 0, it unmarks all and
		// shows icon_ok3.
		if(markedText != null && imageAdapter != null) {
			int markedCount = imageAdapter.getCheckedCount();
			int totalCount = imageAdapter.getCount();
			markedText.setText(String.format(getResources().getString(R.string.marked__of_), markedCount, totalCount));
			markAllButton.setOnClickListener(markedCount == totalCount ? unmarkAllListener : markAllListener);
			markAllButton.setImageResource(markedCount == totalCount ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
		}
	}
	
	private void loadImages() {
		if(reloadButton != null) {
			// The button stays disabled until a load reaches an empty page, which re-enables it.
			reloadButton.setEnabled(false);
		}
		
		if(loadThread != null) {
			loadThread.interrupt();
		}
		
		setLoadingProgress(0, true);
		updateMarkedCount();
		loadThread = new Thread() {
			@Override
			public void run() {
				// Each request asks for 5 photos starting at offset. Pages of 5, 5 and 2 move the
				// offset to 5, 10 and 12; the request at 12 returns none, which ends the loop.
				int offset = 0;
				// Pages through the album's photos until a page yields nothing
				while(true) {
					// Counts photos whose id and image list parsed, including those later rejected
					// for a missing source.
					int total = 0;
					Bundle params = new Bundle();
					params.putString("limit", Integer.toString(5));
					params.putString("offset", Integer.toString(offset));
					params.putString("fields", "id,images");
					try {
						GraphResponse response = new GraphRequest(
								AccessToken.getCurrentAccessToken(), 
								getAlbumId() + "/photos",
								params, 
								HttpMethod.GET)
								.executeAndWait();
						if(response.getError() != null) {
							// A Graph error goes to the outer catch, which shows the message;
							// total stays 0, so loading stops and reload is re-enabled.
							throw new Exception(response.getError().getErrorMessage());
						}
						JSONArray data = response.getJSONObject().getJSONArray("data");
						for(int i = 0 ; i < data.length(); i ++) {
							// Interruption is checked only here, between the photos of a page.
							if(isInterrupted()) {
								break;
							}
							try {
								JSONObject photo = data.getJSONObject(i);
								long id = photo.getLong("id");
								JSONArray images = photo.getJSONArray("images");
								String thumbUrl = null;
								String url = null;
								int smallestHeight = Integer.MAX_VALUE;
								int smallestWidth = Integer.MAX_VALUE;
								int largestHeight = 0;
								int largestWidth = 0;
								for(int j = 0 ; j < images.length() ; j++) {
									JSONObject image = images.getJSONObject(j);
									int height = image.getInt("height");
									int width = image.getInt("width");
									// The largest image is taken when either side grows, the
									// thumbnail when either side shrinks. Images of 480x720,
									// 87x130 and 640x960 (height x width), in that order, give url
									// from 640x960 and thumbUrl from 87x130.
									if(height > largestHeight || width > largestWidth) {
										url = image.getString("source");
										largestHeight = height;
										largestWidth = width;
									}
									if(height < smallestHeight || width < smallestWidth) {
										thumbUrl = image.getString("source");
										smallestHeight = height;
										smallestWidth = width;
									}
								}
								total++;
								if(url != null && thumbUrl != null) {
									postImageMessage(new PhotoItem(id, url, thumbUrl));
								} else {
									// A photo with no chosen source is logged and skipped; the
									// rest of the page continues.
									throw new Exception("source is null");
								}
							} catch (Exception ex) {
								ErrorLogger.e(ex);
							}
						}
					} catch (final Exception ex) {
						ErrorLogger.e(ex);
						host.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								host.showError(ex.getMessage());
							}
						});
					}
					// An empty or failed page ends the loader, hides the progress and re-enables
					// reload.
					if(total == 0) {
						setLoadingProgress(0, false);
						host.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reloadButton.setEnabled(true);
							}
						});
						return;
					}
					offset += total;
					// An effectively final copy is needed so the UI runnable can capture the
					// running count.
					final int offsetCopy = offset;
					host.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setLoadingProgress(offsetCopy, true);
							updateMarkedCount();
						}
					});
				}
			}
		};
		loadThread.start();
	}
	
	private void postImageMessage(PhotoItem item) {
		// Items travel as message 111 to the handler, whose looper is that of the thread that
		// constructed this fragment.
		Message msg = handler.obtainMessage();
		msg.what = 111;
		msg.obj = item;
		handler.sendMessage(msg);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after onDestroyView has cleared imageAdapter are dropped.
			if(msg.what == 111 && imageAdapter != null) {
				imageAdapter.addItem((PhotoItem) msg.obj);
				imageAdapter.notifyDataSetChanged();
			}
		}
	};
	
	public FragmentDetailsFBAlbumDetails() {}
	
	public static FragmentDetailsFBAlbumDetails newInstance(String type, Long albumId, boolean is_tablet) {
		// Values go into the arguments bundle so getAlbumId and isTablet can read them after
		// recreation; albumId is unboxed, so it must not be null.
		FragmentDetailsFBAlbumDetails f = new FragmentDetailsFBAlbumDetails();
		Bundle args = new Bundle();
		args.putLong("albumId", albumId);
		args.putString("type", type);
		args.putBoolean("is_tablet", is_tablet);
		f.setArguments(args);
		return f;
	}
	
	public long getAlbumId() {
		return requireArguments().getLong("albumId");
	}
	
	public boolean isTablet() {
		return requireArguments().getBoolean("is_tablet");
	}
	
	private void setupGrid() {
		imageGrid = (GridView) rootView.findViewById(R.id.images);
		float density = getResources().getDisplayMetrics().density;
		// Column width is 95dp in pixels, e.g. 190px at density 2.0; AUTO_FIT fits as many columns
		// as the width allows.
		imageGrid.setColumnWidth((int) (95 * density));
		imageGrid.setNumColumns(GridView.AUTO_FIT);
		imageGrid.setClipToPadding(false);
		imageGrid.setOnItemClickListener(new FragmentDetailsFBAlbumDetails.ItemClickListener());
		imageAdapter = new PhotoGridAdapter(getActivity());
		imageGrid.setAdapter(imageAdapter);
	}

	private void setLoadingProgress(final int loaded, final boolean visible) {
		// Posts to the UI thread so the loader thread can call it; exceptions, such as those from
		// views that are gone, are only logged.
		host.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
					loadingText.setVisibility(visible ? View.VISIBLE : View.GONE);
					loadingText.setText(String.format(host.getResources().getString(R.string._images_loading), loaded));
					loadingText.invalidate();
				} catch (Exception ex) {
					ErrorLogger.e(ex);
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built and no load starts.
		if (container == null) {
			return null;
		}
		host = (BaseActivity) getActivity();
		rootView = inflater.inflate(R.layout.fragment_details_fb_albums_details, container, false);
		progressContainer = rootView.findViewById(R.id.progress_bar_fb);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		loadingText = (TextView) rootView.findViewById(R.id.text_fb_loading);
		reloadButton = (Button) rootView.findViewById(R.id.button_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Reload disposes the old adapter, installs a new empty one and restarts
					// loading, which interrupts the previous thread.
					imageAdapter.dispose();
					imageAdapter = new PhotoGridAdapter(getActivity());
					imageGrid.setAdapter(imageAdapter);
					imageGrid.invalidateViews();
					updateToolbar(getResources().getConfiguration().orientation);
					loadImages();
				} catch (Exception ex) {
					ErrorLogger.e(ex);
				}
			}
		});
		reloadButton.setEnabled(true);
		setupGrid();
		loadImages();		
		rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
		rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
		// Both toolbars start with mark-all; updateMarkedCount then chooses mark or unmark for the
		// live one from the counts.
		rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllListener);
		rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllListener);
		tablet = isTablet();
		updateToolbar(getResources().getConfiguration().orientation);
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		// Clearing the adapter makes the handler ignore late items from the loader.
		imageAdapter = null;
		if(imageGrid != null) {
			imageGrid.setAdapter(null);
		}
		imageGrid = null;
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(host == null) {
			host = (ActivityFacebook) getActivity();
		}
		// On phones, a missing or expired access token closes the host activity.
		if (!tablet && (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())) {
			host.finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only phones re-lay out the toolbar, since the toolbar choice depends on orientation only
		// when not on a tablet.
		if(!tablet) {
			updateToolbar(newConfig.orientation);
		}
	}

}
