package com.torrofen.printhand;

import imaging.Bitmaps;
import imaging.TrayList;

import target.ImageTarget;

import com.ortiz.touchview.TouchImageView;

public final class ImageLoadCallback implements ImageTarget {

    final TouchImageView view;

    public ImageLoadCallback(TouchImageView view) {
        this.view = view;
    }

    // ImageTarget implementation
    @Override
    public void onStart(TrayList image) {
    }
    @Override
    public void onSuccess(TrayList image) {
        // onStart and onError do nothing, so the view keeps whatever it showed before.
        this.view.setImageBitmap(Bitmaps.toBitmap(image, 0, 0, 3, null));
    }
    @Override
    public void onError(TrayList image) {
    }
}
