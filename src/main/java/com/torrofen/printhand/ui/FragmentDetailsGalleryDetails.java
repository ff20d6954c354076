/*
 * Shows the images of one MediaStore bucket in a grid, lets the user mark them and sends the
 * marked ids to ActivityPreviewImages. newInstance stores the bucket id, type and tablet flag as
 * arguments, which getBucketId and isTablet read back. onCreateView builds the grid and its
 * GalleryImageAdapter; onResume and the sort button call queryImages, and QueryHandler hands the
 * resulting cursor to the adapter asynchronously, reapplying checkedIds and any saved scroll
 * position. Marked ids are copied from the adapter into checkedIds before a re-sort and on save,
 * so marks survive both. updateToolbar picks one of two toolbars by orientation and rebinds the
 * fields the click listeners use.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.GalleryImageAdapter;
import app.diagnostics.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class FragmentDetailsGalleryDetails extends Fragment {

    View rootView;
    /**
     * Read from the print button's worker thread as well as from the UI thread.
     */
    volatile GalleryImageAdapter adapter;
    private boolean focused;
    /**
     * Marked image ids kept across requeries and recreation; the adapter holds the live marks, and
     * this list is refreshed from it before each re-sort and on save.
     */
    private ArrayList<Long> checkedIds;
    GridView grid;
    boolean isTablet;
    /**
     * True only on a non-tablet in landscape, which selects the top (_v) toolbar.
     */
    boolean isLandscape;

    public static ExecutorService executor;
    private QueryHandler queryHandler;
    private String type;
    TextView markedText;
    boolean sortDescending;
    ImageButton markAllButton;
    ImageButton sortButton;

    /**
     * Keeping the values in arguments rather than fields lets the framework recreate the fragment
     * with the same bucket, type and tablet flag.
     */
    public static FragmentDetailsGalleryDetails newInstance(String type, int bucketId, boolean isTablet) {
        FragmentDetailsGalleryDetails frag = new FragmentDetailsGalleryDetails();
        Bundle args = new Bundle();
        args.putInt("bucket_id", bucketId);
        args.putString("type", type);
        args.putBoolean("is_tablet", isTablet);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        Bundle args;
        if (savedInstanceState != null) {
            // Scroll state and focus are held in fields and applied after the first query returns,
            // because the grid has no rows until then.
            listState = savedInstanceState.getParcelable("liststate");
            focused = savedInstanceState.getBoolean("focused");
            checkedIds = toLongList(savedInstanceState.getLongArray("checked"));
        } else {
            checkedIds = new ArrayList<>();
        }
        args = getArguments();
        type = args.getString("type");
        rootView = inflater.inflate(R.layout.fragment_details_gallery_details, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        grid = (GridView) rootView.findViewById(R.id.images);
        // Columns are 95dp wide, converted to pixels, and AUTO_FIT places as many as the width
        // allows.
        grid.setColumnWidth((int) (95 * getResources().getDisplayMetrics().density));
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setClipToPadding(false);
        adapter = new GalleryImageAdapter(this, grid);
        grid.setAdapter(adapter);
        // The adapter also receives scroll events; its scrollState field is reset in onResume.
        grid.setOnScrollListener(adapter);
        grid.setOnItemClickListener(new ItemClickListener());
        // saved in separate field
        grid.setSaveEnabled(false);
        queryHandler = new QueryHandler(this);

        rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
        rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
        rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllClickListener);
        rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllClickListener);

        isTablet = isTablet();
        // The sort direction lives in the activity's preferences and defaults to descending
        // DATE_TAKEN, newest first.
        sortDescending = getActivity().getPreferences(0).getBoolean("sort_direction_desc", true);
        updateToolbar(getResources().getConfiguration().orientation);
        return rootView;
    }

    private void updateToolbar(int newOrientation) {
        // Tablets always count as portrait here, so they keep the bottom (_h) toolbar.
        isLandscape = !isTablet && newOrientation == Configuration.ORIENTATION_LANDSCAPE;
        View topBar = rootView.findViewById(R.id.image_toolbar_v);
        View bottomBar = rootView.findViewById(R.id.image_toolbar_h);
        if (isLandscape) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
            // markedText, markAllButton and sortButton are rebound to the visible toolbar, so
            // later updates and listeners act on the bar the user sees.
            markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
            markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
            sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_v);
        } else {
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
            markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
            markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
            sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_h);
        }
        sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
        sortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            sortDescending = !sortDescending;
            sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
                getActivity().getPreferences(0).edit().putBoolean("sort_direction_desc", sortDescending).commit();
                // Current marks are copied out of the adapter before the requery, so
                // onQueryComplete reapplies them to the new cursor.
                checkedIds = adapter.getCheckedIds();
                queryImages();
            }
        });
        updateMarkedState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Resetting the scroll state and then requerying refreshes the grid each time the
            // fragment returns to the foreground.
            adapter.scrollState = 0;
        }
        queryImages();
    }

    private Parcelable listState = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (grid != null) {
            outState.putParcelable("liststate", grid.onSaveInstanceState());
            outState.putBoolean("focused", grid.hasFocus());
        }
        // checkedIds is null when onCreateView returned early without a container; then no marks
        // are saved.
        if (checkedIds != null && adapter != null) {
            checkedIds = adapter.getCheckedIds();
            outState.putLongArray("checked", toLongArray(checkedIds));
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A tap toggles the mark instead of opening the image, and the count text is updated
            // to match.
            adapter.toggleChecked(position);
            adapter.notifyDataSetChanged();
            updateMarkedState();
        }
    }

    public int getBucketId() {
        return getArguments().getInt("bucket_id");
    }

    public boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((ActivityWithProgress) getActivity()).showProgress(getResources().getString(R.string.processing));
            // The host activity must implement ActivityWithProgress. The progress shown before the
            // thread starts is hidden on the UI thread in both branches.
            new Thread() {
                @Override
                public void run() {
                    final ArrayList<Long> ids = adapter.getCheckedIds();
                    // With nothing marked, a toast is shown instead of opening the preview.
                    if (ids.size() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityWithProgress) getActivity()).hideProgress();
                                Toast.makeText(getActivity(), R.string.nothing_selected, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ActivityPreviewImages.class);
                                intent.putExtra("type", type);
                                // The ArrayList of ids is sent as a Serializable extra, together
                                // with the type taken from the arguments.
                                intent.putExtra("image_id", ids);
                                startActivity(intent);
                                ((ActivityWithProgress) getActivity()).hideProgress();
                            }
                        });
                    }
                }
            }.start();
        }
    };


    @Override
    public void onStop() {
        super.onStop();
        // While stopped, the adapter is paused and its cursor dropped; onResume runs a fresh
        // query.
        adapter.setPaused(true);
        adapter.changeCursor(null);
        adapter.release();
    }

    public void queryImages() {
        if (adapter != null) {
            adapter.setPaused(true);
        }
        if (queryHandler == null) {
            queryHandler = new QueryHandler(this);
        }
        // Token 41 identifies this query. Cancelling it first drops a pending request that has not
        // started yet, before the new one is queued.
        queryHandler.cancelOperation(41);
        String[] values = new String[]{BaseColumns._ID, Media.BUCKET_ID, Media.DATE_TAKEN};
        Uri images = Media.EXTERNAL_CONTENT_URI;
        // Selects only this bucket's images, ordered by DATE_TAKEN; for bucket 7 sorted
        // descending, the selection argument is "7" and the order is Media.DATE_TAKEN + " DESC".
        queryHandler.startQuery(41, null, images, values, Media.BUCKET_ID + "=?", new String[]{String.valueOf(getBucketId())}, Media.DATE_TAKEN + (sortDescending ? " DESC" : " ASC"));
    }

    /**
     * Holds the fragment weakly so a pending query does not keep it alive. If the fragment was
     * collected or isDetached() returns true, the cursor is closed instead of handed to the adapter.
     */
    private static class QueryHandler extends AsyncQueryHandler {

        protected final WeakReference<FragmentDetailsGalleryDetails> detailsRef;

        public QueryHandler(FragmentDetailsGalleryDetails details) {
            super(details.getActivity().getContentResolver());
            detailsRef = new WeakReference<>(details);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            FragmentDetailsGalleryDetails details = detailsRef.get();
            if (details == null || details.isDetached()) {
                cursor.close();
            } else {
                // The adapter is unpaused, given the new cursor and handed checkedIds before the
                // scroll restore, so the restored position refers to rows that are loaded.
                details.adapter.setPaused(false);
                details.adapter.changeCursor(cursor);
                details.adapter.setCheckedIds(details.checkedIds);
                if (details.listState != null) {
                    details.grid.onRestoreInstanceState(details.listState);
                    if (details.focused) {
                        details.grid.requestFocus();
                    }
                    details.focused = false;
                    // Clearing listState makes the restore happen once, so later requeries such as
                    // a re-sort do not apply the saved position again.
                    details.listState = null;
                }
                details.updateMarkedState();
            }
            // Hides the grid when the bucket has no images; this check also runs for a detached
            // fragment that is still reachable.
            if (details != null && details.grid != null && details.adapter != null) {
                details.grid.setVisibility(details.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    private View.OnClickListener markAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.setAllChecked(true);
            // invalidateViews redraws the visible cells so their marks change without a new
            // cursor.
            grid.invalidateViews();
            updateMarkedState();
        }
    };

    private View.OnClickListener unmarkAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adapter.setAllChecked(false);
            grid.invalidateViews();
            updateMarkedState();
        }
    };


    /**
     * The text shows marked of total, and the mark-all button flips role. With 3 of 10 marked it
     * marks all and shows icon_not_ok3; with 10 of 10 it unmarks all and shows icon_ok3; with 0 of
     * 0 it is wired to unmark but still shows icon_not_ok3. Before updateToolbar runs, markedText
     * is null and nothing happens; exceptions are logged.
     */
    private void updateMarkedState() {
        try {
            if (markedText != null) {
                int marked = adapter.getCheckedCount();
                int total = grid.getCount();
                markedText.setText(String.format(getResources().getString(R.string.marked__of_), marked, total));
                markAllButton.setOnClickListener(marked == total ? unmarkAllClickListener : markAllClickListener);
                markAllButton.setImageResource(total == 0 || marked != total ? R.drawable.icon_not_ok3 : R.drawable.icon_ok3);
            }
        } catch (Exception e) {
            AppLog.error(e);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (!isTablet) {
            updateToolbar(newConfig.orientation);
        }
    }

    /**
     * Turns the saved long[] back into a list; null, as when nothing was saved under "checked",
     * gives an empty list.
     */
    public static ArrayList<Long> toLongList(long[] array) {
        ArrayList<Long> result = new ArrayList<>(0);
        if (array != null) {
            for (long value : array) {
                result.add(Long.valueOf(value));
            }
        }
        return result;
    }

    /**
     * A Bundle stores long[] rather than a list; a null list becomes a zero-length array.
     */
    public static long[] toLongArray(ArrayList<Long> list) {
        int length = list != null ? list.size() : 0;
        long[] result = new long[length];
        for (int i = 0; i < length; i++) {
            result[i] = list.get(i).longValue();
        }
        return result;
    }


}
