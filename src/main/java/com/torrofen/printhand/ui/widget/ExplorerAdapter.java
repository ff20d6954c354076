/*
 * Shows a mutable list of DriveItem rows that it holds by reference from its caller, so
 * toggleGroup's inserts and removals change the caller's list too. The row id is the position, so
 * ids move whenever a group opens or closes. getView reuses rows, sets the title and an optional
 * description, hides the action view and picks the icon from the item's type code.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.printhand.R;

import java.util.List;

import model.DriveItem;

/**
 * The rows of an account's file list (model.DriveItem): folders, notebooks and their stacks, notes
 * and files; a stack's notebooks are shown below it while it is open.
 */
public class ExplorerAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<DriveItem> items;

    public ExplorerAdapter(Activity activity, List<DriveItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * Opens the group whose children start at position (puts them there), or closes it when they
     * are shown; true when it was closed.
     */
    public boolean toggleGroup(int position, List<DriveItem> children) {
        // A group counts as open when its first child already sits at position, compared by
        // equals. children must not be empty, or get(0) throws. Example: for children [x,y] with
        // items[4] equal to x, items 4 and 5 are removed; otherwise x and y are inserted at 4.
        boolean open = position < items.size() && items.get(position).equals(children.get(0));
        if (open) {
            // subList().clear() removes the range from items itself, and it assumes the whole run
            // of children still follows position.
            items.subList(position, position + children.size()).clear();
        } else {
            items.addAll(position, children);
        }
        notifyDataSetChanged();
        return open;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.cloud_picker_item, parent, false);
        DriveItem item = items.get(position);
        ((TextView) row.findViewById(R.id.title)).setText(item.name);
        TextView description = row.findViewById(R.id.date);
        description.setText(item.description);
        description.setVisibility(item.description == null ? View.GONE : View.VISIBLE);
        // Set on every bind, so a reused row never shows it.
        row.findViewById(R.id.action).setVisibility(View.GONE);
        // Type 9 gets the up icon, 10 and 1 the text file icon, any negative type the alert icon,
        // and every other type the folder icon.
        int icon = item.type == 9 ? R.drawable.ic_up : item.type == 10 || item.type == 1 ? R.drawable.icon_file_txt
                : item.type < 0 ? R.drawable.ic_banner_alert : R.drawable.ic_folder;
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icon);
        return row;
    }
}
