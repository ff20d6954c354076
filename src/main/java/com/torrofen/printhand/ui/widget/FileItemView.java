/*
 * Inflates the file row layout into a vertical layout and keeps its four views. The constructor
 * runs every setter once, so a reused row can be updated later with the same setters. The title
 * and the description collapse when null, and the type only chooses between a folder icon and a
 * generic file icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.R;

import util.DriveItem;

/**
 * A row of a files list: the group title above it when it starts a group, a folder or file icon,
 * the name and a line of description.
 */
public class FileItemView extends LinearLayout {
    private final TextView titleView;
    private final TextView nameView;
    private final TextView descriptionView;
    private final ImageView iconView;

    public FileItemView(Context context, String name, int type, String description, String title) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.file_item, this, true);
        setOrientation(VERTICAL);
        titleView = findViewById(R.id.file_title);
        nameView = findViewById(R.id.file_name);
        descriptionView = findViewById(R.id.file_description);
        iconView = findViewById(R.id.file_icon);
        setName(name);
        setType(type);
        setDescription(description);
        setTitle(title);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setType(int type) {
        // Any type other than DriveItem.TYPE_FOLDER, including unknown ones, gets the generic file
        // icon.
        iconView.setImageResource(type == DriveItem.TYPE_FOLDER ? R.drawable.ic_folder : R.drawable.icon_file);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
        // Only null hides the line; an empty string keeps it visible with no text.
        descriptionView.setVisibility(description == null ? View.GONE : View.VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // A null title hides the group header, so rows inside a group show none.
        titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }
}
