/*
 * Serves two kinds of list. Built from MenuItem objects, it uses the multiple-choice row and sets
 * each row's text and left icon from the item's resources, and the check mark follows the
 * ListView's checked state. Built from strings with textRows true, it keeps ArrayAdapter's plain
 * one-line row.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * The menu settings' rows: each source with its icon and title, checked while it is shown; or, for
 * the pop-up menus, a text a row.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {
    private boolean textRows;

    public MenuAdapter(Context context, List<MenuItem> items) {
        super(context, android.R.layout.simple_list_item_multiple_choice, items);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public MenuAdapter(Context context, List<String> texts, boolean textRows) {
        // The raw List cast lets strings fill an adapter typed for MenuItem, so for these rows
        // getItem must not be read as a MenuItem.
        super(context, android.R.layout.simple_list_item_1, (List) texts);
        this.textRows = textRows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Text rows show the string's toString and skip the MenuItem cast below.
        if (textRows) {
            return super.getView(position, convertView, parent);
        }
        CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parent);
        MenuItem item = getItem(position);
        row.setText(item.getTitleResId());
        row.setCompoundDrawablesWithIntrinsicBounds(item.getIconResId(), 0, 0, 0);
        return row;
    }
}
