/*
 * Shows a cloud storage listing screen: a toolbar with filter tiles, a filter dialog and a search
 * field sits above a child explorer fragment that holds the actual listing. The selected type
 * filter index and the search text are kept in static fields, so every instance shares them, and
 * they are also written to saved state. Every filter change, whether from a tile, the dialog or a
 * search, goes through applyFilter. applyFilter updates the toolbar and captions, then replaces
 * the child explorer with a new one built with the current filter mode. The order of calls is
 * fixed: onCreateView builds the views and tiles, and onActivityCreated sets the host and shows
 * the toolbar that fits the orientation. On first creation, onActivityCreated also creates the
 * explorer, but only when the "enabled" argument is true.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.R;
import com.torrofen.printhand.ui.widget.BucketTileView;

import java.util.ArrayList;

public class FragmentDetailsSugarSyncDetails extends Fragment {
    View rootView;
    /**
     * Holds the current child listing fragment. applyFilter replaces it, and after a restore it is
     * looked up again in the child fragment manager. The reload and back-key handlers use it only
     * when it is non-null.
     */
    FragmentExplorerSugarSync explorer;

    private String[] filterNames;
    /**
     * Tiles are stored in the same order as filterNames, and each is tagged with its index, so
     * applyFilter can check the tile whose tag equals currentFilter.
     */
    ArrayList<BucketTileView> filterItems;

    /**
     * Index into filterNames. Because the field is static, it keeps its value across fragment
     * instances and recreation, as filterText does.
     */
    public static int currentFilter = 0;
    public static String filterText = "";

    EditText searchText;
    View searchButton;

    /**
     * Set from the activity in onActivityCreated. applyFilter does nothing while it is null or
     * finishing, and it is the context for the filter dialog.
     */
    DetailsHost host;
    Button reloadButton;

    /**
     * True in landscape. It decides which pair of search view ids setupToolbar binds.
     */
    boolean isVerticalToolbar;
    boolean isTablet;


    /**
     * Walks the tree depth first, setting the flag on the view and on every descendant, so a false
     * "enabled" argument turns off the whole layout.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    // 1 when a type filter or a text filter is active, 0 otherwise
    private int getFilterMode() {
        // Example: filter 0 with empty text gives 0, filter 2 with empty text gives 1, and filter
        // 0 with text "abc" gives 1.
        int filterMode = 1;
        if (currentFilter == 0) {
            if (0 == filterText.length()) {
                filterMode = 0;
            }
        }
        return filterMode;
    }

    private void setupToolbar(int orientation) {
        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorisontal = rootView.findViewById(R.id.files_toolbar_h);

        // Landscape picks the vertical toolbar. Any other orientation value, including undefined,
        // picks the horizontal one.
        isVerticalToolbar = (orientation == Configuration.ORIENTATION_LANDSCAPE);
        if (isVerticalToolbar) {
            toolbarVertical.setVisibility(View.VISIBLE);
            toolbarHorisontal.setVisibility(View.GONE);
        } else {
            toolbarVertical.setVisibility(View.GONE);
            toolbarHorisontal.setVisibility(View.VISIBLE);
        }

        // Each toolbar has its own search button and field. Rebinding them on every call keeps
        // searchButton and searchText pointing at the visible pair, so the Enter and IME handlers
        // click the right button.
        searchButton = rootView.findViewById(isVerticalToolbar ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchText = (EditText) rootView.findViewById(isVerticalToolbar ? R.id.item_search_text_v : R.id.item_search_text_h);
        // Copies the shared text into the newly bound field, so it still shows the active search
        // after a rotation.
        searchText.setText(filterText);
        searchText.setOnEditorActionListener(editorActionListener);
        searchText.setOnKeyListener(keyListener);
        searchText.clearFocus();
        // Moves focus onto the placeholder view so the search field does not keep focus when the
        // toolbar appears.
        rootView.findViewById(R.id.tmp_focus).requestFocus();
        // Runs last so that the freshly shown toolbar also gets the enabled state from the
        // arguments.
        setEnabledRecursive(rootView, isEnabledArg());
    }

    private boolean isEnabledArg() {
        Bundle args = getArguments();
        return args.getBoolean("enabled");
    }

    private boolean isTabletArg() {
        Bundle args = getArguments();
        return args.getBoolean("is_tablet");
    }

    /**
     * getLink, isTabletArg and isEnabledArg read these keys back from the arguments bundle, which
     * the fragment framework keeps across recreation.
     */
    public static FragmentDetailsSugarSyncDetails newInstance(String url, boolean isTablet, boolean enabled) {
        Bundle args = new Bundle();
        args.putString("link", url);
        args.putBoolean("is_tablet", isTablet);
        args.putBoolean("enabled", enabled);
        FragmentDetailsSugarSyncDetails result = new FragmentDetailsSugarSyncDetails();
        result.setArguments(args);
        return result;
    }

    /**
     * filterNames must already be loaded by onCreateView. Both captions show when the mode is 1
     * and both hide when it is 0.
     */
    private void updateCaption(int filterMode) {
        TextView captionTextFilter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        captionTextFilter.setText(filterText);
        TextView captionFilter = (TextView) rootView.findViewById(R.id.files_caption_filter);
        captionFilter.setText(filterNames[currentFilter]);

        if (filterMode == 1) {
            captionFilter.setVisibility(View.VISIBLE);
            captionTextFilter.setVisibility(View.VISIBLE);
        } else {
            captionFilter.setVisibility(View.GONE);
            captionTextFilter.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreateView reads these keys back to restore the statics and mark the matching tile.
        outState.putInt("cur_files_filter", currentFilter);
        outState.putString("cur_files_text_filter", filterText);
    }

    public String getLink() {
        Bundle args = getArguments();
        String url = args.getString("link");
        return url;
    }

    public void setReloadEnabled(boolean enabled) {
        // Calls that come before the view exists, or after the fragment is detached, are ignored.
        if (reloadButton != null && isAdded()) {
            reloadButton.setEnabled(enabled);
        }
    }

    /**
     * A negative filter keeps the current type filter, and a null text keeps the current text. For
     * example, the dialog passes (item, null) to change only the type, and the search passes (-1,
     * text) to change only the text.
     */
    public void applyFilter(int filter, String text) {
        // When this returns early, nothing changes, not even the static fields.
        if (host == null || host.isFinishing() || !isAdded()) {
            return;
        }

        if (filter >= 0) {
            currentFilter = filter;
        }

        if (text != null) {
            filterText = text;
        }
        // Writes the text back to the field so it stays in sync when the change came from a tile
        // or the dialog.
        searchText.setText(filterText);

        View button = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        TextView buttonFilter = (TextView) button.findViewById(R.id.files_toolbar_button_filter_text);
        buttonFilter.setText(filterNames[currentFilter]);

        //TODO: add support of tags in ArrayAdapter
        for (BucketTileView item : filterItems) {
            // Tags run from 0 to n-1, so only the tile matching currentFilter ends up checked and
            // every other tile is unchecked.
            item.setChecked(((Integer) item.getTag()).intValue() == currentFilter ? true : false);
        }

        int filterMode = getFilterMode();

        updateCaption(filterMode);

        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.files_cloud_storage_list);
        // The outgoing explorer is told it is being removed before the replace transaction below.
        if (null != f && f instanceof FragmentExplorerSugarSync) {
            ((FragmentExplorerSugarSync) f).prepareForRemoval();
        }

        // The field is assigned before the commit, so reload and back presses reach the new
        // explorer right away.
        explorer = FragmentExplorerSugarSync.newInstance(filterMode, getLink(), isTablet);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.files_cloud_storage_list, explorer);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    public void showFilterDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(host);
        ab.setTitle(R.string.choose_filter);
        // The dialog lists the same names as the tiles, so the clicked position is the filter
        // index.
        ab.setItems(filterNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                applyFilter(item, null);
            }
        })
                .show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before the applyFilter call below, because applyFilter returns while host is
        // null.
        host = (DetailsHost) getActivity();
        if (rootView != null) {
            setupToolbar(getResources().getConfiguration().orientation);

            // On first creation the explorer is built here, but only when the fragment is enabled.
            // On restore, the child manager has already recreated the explorer, so only the
            // reference is linked again.
            if (savedInstanceState == null) {
                if (isEnabledArg()) {
                    applyFilter(-1, null);
                }
            } else {
                FragmentManager fm = getChildFragmentManager();
                Fragment f = fm.findFragmentById(R.id.files_cloud_storage_list);
                if (null != f && f instanceof FragmentExplorerSugarSync) {
                    explorer = (FragmentExplorerSugarSync) f;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Cached because applyFilter passes it to each new explorer.
        isTablet = isTabletArg();

        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorisontal = rootView.findViewById(R.id.files_toolbar_h);
        // Both toolbars stay hidden until setupToolbar shows the one that fits the orientation.
        toolbarVertical.setVisibility(View.GONE);
        toolbarHorisontal.setVisibility(View.GONE);

        Button logout = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        logout.setVisibility(View.GONE);

        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (explorer != null) {
                    explorer.reload(true);
                }
            }
        });

        View button = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        filterItems = new ArrayList<BucketTileView>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, not density-independent units.
        params.setMargins(10, 4, 10, 4);
        // One listener serves every tile; the tag of the clicked view gives the filter index.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter((Integer) v.getTag(), null);
            }
        };

        filterNames = getResources().getStringArray(R.array.file_filters);
        LinearLayout filtersHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
        for (int i = 0; i < filterNames.length; i++) {
            BucketTileView filter = new BucketTileView(inflater.getContext(), 0, filterNames[i], "files_device");
            filter.setLayoutParams(params);
            filtersHolder.addView(filter);
            filterItems.add(filter);
            // The tag is a boxed Integer, which the casts in applyFilter and the findViewWithTag
            // lookup below depend on.
            filter.setTag(i);
            filter.setOnClickListener(listener);
        }

        if (savedInstanceState != null) {
            // The saved values overwrite the statics. Here only the tile and the button label are
            // updated; the explorer is handled in onActivityCreated.
            currentFilter = savedInstanceState.getInt("cur_files_filter");
            filterText = savedInstanceState.getString("cur_files_text_filter");
            BucketTileView item = (BucketTileView) filtersHolder.findViewWithTag(currentFilter);
            item.setChecked(true);

            TextView buttonFilter = (TextView) button.findViewById(R.id.files_toolbar_button_filter_text);
            buttonFilter.setText(filterNames[currentFilter]);
        }

        View.OnKeyListener onKeyListener = new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On key-up with the device explorer below its root, this navigates up and
                // consumes the key if navigateUp returns true. At the root, for other explorer
                // types, or on key-down, it returns false and the back press goes on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (explorer instanceof FragmentExplorerDeviceSugarSync) {
                            FragmentExplorerDeviceSugarSync deviceSugarSync = (FragmentExplorerDeviceSugarSync) explorer;
                            if (deviceSugarSync.isAtRoot()) {
                                return false;
                            }
                            return deviceSugarSync.navigateUp();
                        }
                    }
                }
                return false;
            }
        };
        rootView.setOnKeyListener(onKeyListener);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the search controls for the new orientation and shows the shared text in them.
        setupToolbar(newConfig.orientation);
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is consumed on both down and up so the field does not handle it itself, but it
            // clicks only on up, so one press starts one search.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The IME search action takes the same path as tapping the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any exception while hiding the keyboard is printed and ignored, so the filter below
            // is still applied.
            try {
                View focusedView = getView().findFocus();
                if (focusedView != null) {
                    InputMethodManager mgr = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (mgr != null) {
                        mgr.hideSoftInputFromWindow(focusedView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passing -1 keeps the type filter. An empty string clears the text filter, which with
            // filter 0 sets the mode back to 0.
            applyFilter(-1, searchText.getText().toString());
        }
    };

}
