/*
 * Holds a list of PhotoItem, and each item carries its own mark, so marks live in the items and
 * not in the grid. Access to the list is synchronized on the adapter, so items may be added from
 * another thread, and callers notify the grid themselves after addItem. getView reuses
 * CheckableItemView cells, sets each cell's mark from its item and has the app's image loader show
 * the thumbnail.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.App;

import java.util.ArrayList;

/** The photos of an online album in a grid, each cell showing its thumbnail and its mark. */
public class PhotoGridAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<PhotoItem> items = new ArrayList<>();

    public PhotoGridAdapter(Context context) {
        this.context = context;
    }

    public synchronized void addItem(PhotoItem item) {
        items.add(item);
    }

    public synchronized ArrayList<PhotoItem> getSelectedItems() {
        ArrayList<PhotoItem> selected = new ArrayList<>();
        for (PhotoItem item : items) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /** The full-size addresses of the marked photos, in the grid's order. */
    public ArrayList<String> getSelectedUrls() {
        ArrayList<String> urls = new ArrayList<>();
        // getSelectedItems builds its copy under the lock, so this loop runs over the copy without
        // holding it.
        for (PhotoItem item : getSelectedItems()) {
            urls.add(item.url);
        }
        return urls;
    }

    /**
     * Only the items change; the grid shows the new marks once it rebinds.
     */
    public synchronized void setAllChecked(boolean checked) {
        for (PhotoItem item : items) {
            item.setChecked(checked);
        }
    }

    public int getCheckedCount() {
        // Counts by building the selected list, so each call walks all items.
        return getSelectedItems().size();
    }

    /** Drops the photos; the grid shows nothing until new ones are added. */
    public synchronized void dispose() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The photo's own id, not its position, so an id stays with its photo.
        return ((PhotoItem) getItem(position)).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A convertView of any other type is not reused, and a new cell is made instead.
        CheckableItemView view = convertView instanceof CheckableItemView ? (CheckableItemView) convertView : new CheckableItemView(context);
        PhotoItem item = (PhotoItem) getItem(position);
        view.setChecked(item.isChecked());
        ((App) context.getApplicationContext()).getImageLoader().displayImage(item.thumbUrl, view.getImageView());
        return view;
    }
}
