/*
 * Lists an Evernote account as a checkable tree and opens notes from it, using the session held by
 * the parent FragmentDetailsEvernote. reload cancels any running loader and starts a
 * FolderLoaderThread, which calls loadFolder on its own thread and then updates the screen through
 * FolderUiUpdater. Tapping a note starts a NoteLoaderThread instead. Both thread kinds share the
 * single loader slot, the fileList and childMap fields and the error fields, so a new load of
 * either kind cancels the previous one.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.R;
import logging.ErrorLogger;
import model.DriveItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class FragmentExplorerEvernote extends ListFragment {

    final com.evernote.client.android.EvernoteSession getClient() {
        return ((FragmentDetailsEvernote) getParentFragment()).evernoteSession;
    }

    final boolean isLoggedIn() {
        return getClient().isLoggedIn();
    }

    ArrayList<DriveItem> fileList;
    private HashMap<String, ArrayList<DriveItem>> childMap;

    com.torrofen.printhand.ui.widget.ExplorerAdapter adapter;

    Parcelable listState;

    protected String textFilter = FragmentDetailsEvernote.searchText;
    protected String currentDir = "root";
    protected String currentDirName = "/";

    ListView listView;
    BaseActivity host;

    /**
     * Moves checked positions after a stack header when its children are shown or hidden. Rows at
     * or before start keep their index. For example, with start 2 and shift -3, a check at 6 moves
     * to 3 and a check at 2 stays put.
     */
    private void shiftChecked(int start, int shift) {
        SparseBooleanArray array = listView.getCheckedItemPositions();
        SparseBooleanArray newArray = new SparseBooleanArray();
        for (int i = 0; i < array.size(); i++) {
            int p = array.keyAt(i);
            if (p > start) {
                newArray.put(p + shift, array.valueAt(i));
            } else {
                newArray.put(p, array.valueAt(i));
            }
        }
        listView.clearChoices();
        restoreChecked(newArray);
    }

    public static FragmentExplorerEvernote newInstance(boolean showTabs) {
        FragmentExplorerEvernote fragment = new FragmentExplorerEvernote();
        Bundle args = new Bundle();

        args.putBoolean("is_tablet", showTabs);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The random requestId pairs this progress entry with the hideProgress call in
     * NoteOpenUiUpdater.
     */
    private void openItem(DriveItem dItem) {
        String requestId = UUID.randomUUID().toString();
        host.showProgress(requestId, getString(R.string.loading));

        if (loader != null && loader.isAlive()) {
            loader.cancel();
            loader = null;
        }
        loader = new NoteLoaderThread(this, dItem, requestId);
        loader.start();
    }

    private void restoreChecked(SparseBooleanArray array) {
        for (int i = 0; i < array.size(); i++) {
            listView.setItemChecked(array.keyAt(i), array.valueAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no list is built, so listView stays null and later calls that use it
        // need onCreateView to have returned a view.
        if (container == null) {
            return null;
        }

        listView = (ListView) inflater.inflate(R.layout.list_explorer, container, false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed on key release only when below the root, where it returns to
                // the root. Every other key or action returns false so the default handling runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!isAtRoot()) {
                            return goToRoot();
                        }
                    }
                }
                return false;
            }
        });
        return listView;

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // childMap is stored as a Serializable, so its lists and items go through Java
        // serialization along with the rest of the bundle.
        outState.putParcelableArrayList("file_list", fileList);
        outState.putSerializable("child_map", childMap);
        outState.putParcelable("list_state", listView.onSaveInstanceState());
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putString("m_text_filter", textFilter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        DriveItem dItem = fileList.get(position);
        // 9: "..", 11: stack header, 12/13: notebook, anything else: note
        if (dItem.type == 9) {
            goToRoot();
        } else if (dItem.type == 11) {
            // When toggleGroup returns true, the stack's child count is applied as a negative
            // shift, and otherwise as a positive one. This keeps checks on rows below the header
            // aligned with their items.
            shiftChecked(position, adapter.toggleGroup(position + 1, childMap.get(dItem.name)) ? -childMap.get(dItem.name).size() : childMap.get(dItem.name).size());
        } else if (dItem.type == 13 || dItem.type == 12) {
            currentDir = dItem.id;
            // Notebooks only appear at the root, so the path is one level deep. For example, "/"
            // plus "Recipes" gives "/Recipes".
            currentDirName = currentDirName + dItem.name;
            reload(true);
        } else {
            openItem(dItem);
        }
    }

    /**
     * Cancellation is only a flag. The thread keeps running until its code checks cancelled or
     * isLoaderCancelled.
     */
    protected class CancelableThread extends Thread {
        protected volatile boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Holds either a folder or a note loader. It is volatile because worker threads read it while
     * the UI thread replaces it.
     */
    public volatile CancelableThread loader;

    public void stopLoader() {
        if (loader != null && loader.isAlive()) {
            loader.cancel();
        }
    }

    public boolean isAtRoot() {
        return "root".equals(currentDir);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // host is set here, before any loader starts, because loaders and UI updaters read it.
        host = (BaseActivity) getActivity();

        // A fresh start fetches from scratch. After a restore, the saved list, map, path and
        // filter are reused, and reload(false) only rebuilds the adapter without calling
        // loadFolder.
        if (savedInstanceState == null) {
            reload(true);
        } else {
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            childMap = (HashMap<String, ArrayList<DriveItem>>) savedInstanceState.getSerializable("child_map");
            listState = savedInstanceState.getParcelable("list_state");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            textFilter = savedInstanceState.getString("m_text_filter");
            reload(false);
        }
    }

    // The unfiltered root lists notebooks grouped by stack; otherwise notes are fetched page by page
    protected void loadFolder(String folderGuid) {
        try {
            String token = getClient().getAuthToken();
            // With no filter, the root shows notebooks. Unstacked notebooks become type 12 rows,
            // and each stack name becomes one type 11 header, whose notebooks are kept as type 13
            // items in childMap under that name.
            if (folderGuid.equals("root") && (textFilter == null || textFilter.length() == 0)) {
                for (com.evernote.edam.type.Notebook item : getClient().getClientFactory().createNoteStoreClient().getClient().listNotebooks(token)) {
                    if (isLoaderCancelled()) {
                        return;
                    }
                    if (!item.isSetStack()) {
                        fileList.add(new DriveItem(item.getGuid(), item.getName(), 12));
                    } else {
                        String name = item.getStack();
                        DriveItem directoryItem = new DriveItem("", name, 11);
                        // Skipping a header that is already present depends on DriveItem equality
                        // and keeps one header per stack.
                        if (!fileList.contains(directoryItem)) {
                            fileList.add(directoryItem);
                        }
                        if (!childMap.containsKey(name)) {
                            childMap.put(name, new ArrayList<DriveItem>(Arrays.asList(new DriveItem[]{new DriveItem(item.getGuid(), item.getName(), 13)})));
                        } else {
                            childMap.get(name).add(new DriveItem(item.getGuid(), item.getName(), 13));
                        }
                    }
                }
                return;
            }
            com.evernote.edam.notestore.NotesMetadataResultSpec spec = new com.evernote.edam.notestore.NotesMetadataResultSpec();
            spec.setIncludeTitle(true);
            com.evernote.edam.notestore.NoteFilter filter = new com.evernote.edam.notestore.NoteFilter();
            // A non-empty filter searches note titles by prefix across all notebooks and ignores
            // folderGuid. Without a filter, only that notebook is searched.
            if (textFilter != null && textFilter.length() > 0) {
                filter.setWords("intitle:" + textFilter + "*");
            } else {
                filter.setNotebookGuid(folderGuid);
            }
            // Notes are fetched ten at a time as type 10 rows. offset grows by the count returned
            // until it reaches the reported total. For example, a total of 23 is fetched as pages
            // of 10, 10 and 3, and the loop stops at offset 23.
            int offset = 0;
            com.evernote.edam.notestore.NotesMetadataList metadataList;
            do {
                metadataList = getClient().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(token, filter, offset, 10, spec);
                if (isLoaderCancelled()) {
                    return;
                }
                for (com.evernote.edam.notestore.NoteMetadata meta : metadataList.getNotes()) {
                    fileList.add(new DriveItem(meta.getGuid(), meta.getTitle(), 10));
                }
                offset += metadataList.getNotesSize();
            } while (metadataList.getTotalNotes() > offset);
        } catch (Exception e) {
            ErrorLogger.e(e);
            // On failure, rows already added are kept and one row with the network error text is
            // appended, so the error appears in the list.
            fileList.add(new DriveItem("", host.getResources().getString(R.string.network_error), ""));
        }

    }
    /**
     * This is only true on a cancelled loader thread, so a call from any other thread never stops
     * early.
     */
    private boolean isLoaderCancelled() {
        Thread t = Thread.currentThread();
        return t instanceof CancelableThread && ((CancelableThread) t).cancelled;
    }

    /**
     * Written by loader threads and read and cleared by the UI updaters on the UI thread.
     */
    boolean hasPendingError = false;
    int errorResId;

    /**
     * Disables the parent's reload control until FolderUiUpdater re-enables it. With reset, it
     * also replaces fileList and childMap with empty collections and detaches the adapter before
     * the new loader fills them.
     */
    protected void reload(boolean reset) {
        FragmentDetailsEvernote fragmentDetailsEvernote = (FragmentDetailsEvernote) getParentFragment();
        if (fragmentDetailsEvernote != null) {
            fragmentDetailsEvernote.setReloadEnabled(false);
        }
        if (reset) {
            fileList = new ArrayList<>();
            childMap = new HashMap<>();
            setListAdapter(null);
        }
        setScanningVisible(true);
        // The old loader is only flagged, and it may still be running when the new one starts.
        if (loader != null && loader.isAlive()) {
            loader.cancel();
            loader = null;
        }
        loader = new FolderLoaderThread(this, reset, fragmentDetailsEvernote);
        loader.start();
    }

    /**
     * This does nothing once the activity is gone or finishing, so late loader callbacks cannot
     * touch a dead screen.
     */
    protected void setScanningVisible(boolean visible) {
        Activity activity = getActivity();
        if (activity != null) {
            if (!activity.isFinishing()) {
                View view = activity.findViewById(R.id.scanning);
                if (view != null) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Always returns true, so the back key handler reports the event as consumed.
     */
    public boolean goToRoot() {
        currentDir = "root";
        currentDirName = "/";
        reload(true);
        return true;
    }
}
