/*
 * Inflates the grid cell layout into itself and keeps a checked flag. The flag's only visible
 * effect is the check mark's visibility. getImageView looks the image up by id on each call, so
 * callers load pictures into the inflated layout.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torrofen.printhand.R;

/** A cell of a photo grid: the picture and, while it is marked, the check mark. */
public class CheckableItemView extends FrameLayout implements Checkable {
    private boolean checked;

    public CheckableItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_gallery_image, this, true);
    }

    public ImageView getImageView() {
        return findViewById(R.id.image);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // GONE rather than INVISIBLE, so the mark takes no room while the cell is unchecked.
        findViewById(R.id.check_mark).setVisibility(checked ? VISIBLE : GONE);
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
