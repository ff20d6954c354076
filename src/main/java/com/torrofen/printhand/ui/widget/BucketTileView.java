/*
 * Builds a horizontal tile from an icon view and a text view, both added in the constructor, and
 * keeps a checked flag for it. setChecked keeps the flag, the view's activated state and the text
 * color in step, and toggle and the Checkable interface go through it, so a list in choice mode
 * can mark tiles. setBitmapIcon replaces the icon and shows it even on a tile built without one.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.R;

/**
 * A tile of the files screen's side toolbar (a storage device or a file filter), of a gallery
 * bucket or a Facebook album: an optional icon (or a picture set later) and its text, marked while
 * it is the current choice. kind names what the tiles stand for (the files screen's are all
 * "files_device").
 */
public class BucketTileView extends LinearLayout implements Checkable {
    private final TextView textView;
    private final ImageView icon;
    private boolean checked;

    public BucketTileView(Context context, int iconResId, String text, String kind) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.checkable_row_background);
        setClickable(true);
        // The icon's place is kept, hidden, when the tile has none, for a picture set later.
        icon = new ImageView(context);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
        } else {
            icon.setVisibility(GONE);
        }
        addView(icon);
        textView = new TextView(context);
        textView.setText(text);
        addView(textView);
    }

    public String getText() {
        return textView.getText().toString();
    }

    /** Where a picture loaded later (an album's cover) is shown. */
    public ImageView getImageView() {
        return icon;
    }

    public void setBitmapIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
        // Needed for tiles built with an icon id of 0, whose icon view starts out GONE.
        icon.setVisibility(VISIBLE);
    }

    @Override
    public void setChecked(boolean checked) {
        // The flag, the activated state and the text color change together, so isChecked and what
        // is drawn always agree; setting the same value again only repeats them.
        this.checked = checked;
        setActivated(checked);
        // Passing a null theme reads the color resource as declared, without resolving theme
        // attributes.
        textView.setTextColor(getResources().getColor(checked ? R.color.item_text_color_checked : R.color.item_text_color, null));
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
