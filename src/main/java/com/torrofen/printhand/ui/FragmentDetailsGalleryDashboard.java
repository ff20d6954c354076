/*
 * Builds a list of image buckets from the device's external MediaStore images and shows one tile
 * per bucket, then opens the chosen bucket's images. onActivityCreated queries the images once and
 * keeps the first row seen for each bucket id. populateBuckets turns that list into tiles and
 * loads each bucket's thumbnail on a background thread. Thumbnails come back through
 * postBucketIcon and the handler, which finds the tile by its Integer tag. selectBucket either
 * swaps a FragmentDetailsGalleryDetails into the side pane when twoPane is set or starts
 * ActivityGalleryDetails, so twoPane must be computed before it is called.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.BucketTileView;
import imaging.ImageDownloader;
import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentDetailsGalleryDashboard extends Fragment {

    /**
     * Bucket id of the current selection; 0 means nothing chosen yet, and the value survives
     * recreation through the "curBucket" key.
     */
    int selectedBucket = 0;
    /**
     * Filled once from MediaStore and kept non-null afterwards, so a later onActivityCreated skips
     * the query and reuses it.
     */
    ArrayList<BucketInfo> buckets;
    /**
     * Tiles appended by populateBuckets; selectBucket walks them to move the check mark.
     */
    ArrayList<BucketTileView> bucketViews;
    /**
     * True when the activity has a visible R.id.details view, meaning details go into a pane
     * instead of a new activity.
     */
    boolean twoPane;
    View rootView;

    /**
     * Applies thumbnails posted by postBucketIcon on the thread whose Looper this Handler was
     * bound to when the fragment was constructed; if no tile carries the tag, setBitmapIcon throws
     * and the error is only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                ((BucketTileView) rootView.findViewWithTag(msg.getData().getInt("bucket_id"))).setBitmapIcon((Bitmap) msg.obj);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String[] values = new String[]{BaseColumns._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME};
        if (buckets == null) {
            buckets = new ArrayList<>();
            bucketViews = new ArrayList<>();
            ContentResolver cr = getActivity().getContentResolver();
            // Sorting by display name keeps the rows of one bucket mostly together, which lets the
            // bid check below skip repeats cheaply.
            Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, values, null, null, Media.BUCKET_DISPLAY_NAME);
            if (cur != null) {
                Set<Integer> bucketSet = new HashSet<>();
                if (cur.moveToFirst()) {
                    int bid = 0;
                    int i_id = cur.getColumnIndex(BaseColumns._ID);
                    int i_bid = cur.getColumnIndex(Media.BUCKET_ID);
                    int i_bdisplay = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
                    do {
                        int current_bid = cur.getInt(i_bid);
                        // The bid comparison skips a run of the same bucket, and the set catches a
                        // bucket whose rows reappear later. Rows with bucket ids 5, 5, 7, 5 yield
                        // two entries, 5 and 7, each carrying the _ID of its first row as its
                        // thumbnail image. A row with bucket id 0 is skipped while bid still holds
                        // its initial 0.
                        if (bid != current_bid && !bucketSet.contains(current_bid)) {
                            bid = current_bid;
                            bucketSet.add(bid);
                            buckets.add(new BucketInfo(bid, cur.getString(i_bdisplay), cur.getInt(i_id)));
                        }
                    } while (cur.moveToNext());
                }
                cur.close();
            }
        }
        // rootView is null when onCreateView had no container, so tiles are built only when a view
        // exists.
        if (rootView != null) {
            populateBuckets();
        }
        twoPane = getActivity().findViewById(R.id.details) != null && getActivity().findViewById(R.id.details).getVisibility() == View.VISIBLE;
        // A restored selection overrides any value already held on the instance.
        if (savedInstanceState != null) {
            selectedBucket = savedInstanceState.getInt("curBucket");
        }
        if (twoPane && bucketViews != null && bucketViews.size() > 0) {
            // Two-pane mode must show something, so the first tile's bucket is chosen when nothing
            // was selected.
            if (selectedBucket == 0) {
                selectedBucket = (Integer) bucketViews.get(0).getTag();
            }
            if (rootView != null) {
                selectBucket(selectedBucket);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tiles are rebuilt from the cached buckets without querying MediaStore again, and their
        // thumbnails are requested again.
        if (rootView != null) {
            populateBuckets();
        }
    }

    /**
     * Wraps the bitmap and bucket id in a Message, so the loader callback hands the icon to the
     * handler whatever thread the callback runs on.
     */
    private void postBucketIcon(Bitmap b, int bucketId) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        msg.obj = b;
        data.putInt("bucket_id", bucketId);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (container == null) {
            // Currently in a layout without a container, so no
            // reason to create our view.
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curBucket", selectedBucket);
    }

    private void populateBuckets() {
        LinearLayout buckets_holder = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
        // Clearing first lets this method run again on configuration changes without duplicating
        // tiles in the layout.
        buckets_holder.removeAllViews();
        for (final BucketInfo bucketInfo : buckets) {
            try {
                BucketTileView st;
                st = new BucketTileView(getActivity(), 0, bucketInfo.displayName, "printer_dashboard");
                st.setChecked(selectedBucket == bucketInfo.bucketId);
                // The Integer tag is how the handler, selectBucket and the click listener find a
                // bucket's tile.
                st.setTag(Integer.valueOf(bucketInfo.bucketId));
                buckets_holder.addView(st);
                bucketViews.add(st);
                st.setOnClickListener(bucketClickListener);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // Thumbnails are requested off the UI thread. getActivity is checked again for each bucket
        // because the fragment may be detached while the loop runs; once it is, the remaining
        // requests are skipped.
        Thread thread = new Thread() {
            @Override
            public void run() {
                for (final BucketInfo bucketInfo : buckets) {
                    try {
                        Activity activity = getActivity();
                        if (activity != null) {
                            ((App) activity.getApplicationContext()).getImageDownloader().loadThumbnail(bucketInfo.imageId, activity, new ImageDownloader.Callback() {
                                @Override
                                public void onResult(ImageDownloader.Result result) {
                                    if (result.bitmap != null) {
                                        postBucketIcon(result.bitmap, bucketInfo.bucketId);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }
        };
        thread.start();
    }

    private View.OnClickListener bucketClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        selectBucket((Integer) v.getTag());
        }
    };

    void selectBucket(int bucketId){
        selectedBucket = bucketId;
        if (twoPane) {
            // Check marks move only for a real bucket id; if no tile carries the tag, st is null
            // and every tile is unchecked.
            if (bucketId != 0) {
                BucketTileView st = (BucketTileView) rootView.findViewWithTag(bucketId);
                for (BucketTileView v : bucketViews) {
                    v.setChecked(st == v);
                }
            }
            FragmentDetailsGalleryDetails details = (FragmentDetailsGalleryDetails) getParentFragmentManager().findFragmentById(R.id.gallery_details2);
            // Replacing only when the pane is empty or shows another bucket avoids reloading the
            // same bucket on a repeated click or after recreation.
            if (details == null || details.getBucketId() != bucketId) {
                // Make new fragment to show this selection.
                details = FragmentDetailsGalleryDetails.newInstance("gallery", bucketId, twoPane);

                // Execute a transaction that puts the new fragment
                // inside the frame.
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.gallery_details2, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }

        } else {
            // Otherwise we need to launch a new activity to display
            // the selected bucket.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityGalleryDetails.class);
            intent.putExtra("type", "gallery");
            BucketTileView st = (BucketTileView) rootView.findViewWithTag(bucketId);
            // The tile's text supplies the bucket title, which is sent only when the tile is
            // found; bucket_id is always sent.
            if (st != null) {
                intent.putExtra("bucket", st.getText());
            }
            intent.putExtra("bucket_id", bucketId);
            startActivity(intent);
        }
    }

    /**
     * One bucket: its id, its display name and the _ID of the image used as its thumbnail.
     */
    public class BucketInfo {
        public int bucketId;
        public String displayName;
        public int imageId;

        public BucketInfo(int bucketId, String displayName, int imageId){
        this.bucketId = bucketId;
        this.displayName = displayName;
        this.imageId = imageId;
        }
    }
}
