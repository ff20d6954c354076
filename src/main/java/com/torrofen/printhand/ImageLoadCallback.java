/*
 * Acts as a coil image target. On success it converts the loaded image to a Bitmap at the image's
 * own width and height and shows it in the TouchImageView given at construction. Start and error
 * leave the view unchanged.
 */
package com.torrofen.printhand;

import coil3.Image;
import coil3.Image_androidKt;

import coil3.target.Target;

import com.ortiz.touchview.TouchImageView;

public final class ImageLoadCallback implements Target {

    final TouchImageView view;

    public ImageLoadCallback(TouchImageView view) {
        this.view = view;
    }

    // ImageTarget implementation
    @Override
    public void onStart(Image image) {
    }
    @Override
    public void onSuccess(Image image) {
        this.view.setImageBitmap(Image_androidKt.toBitmap(image, image.getWidth(), image.getHeight()));
    }
    @Override
    public void onError(Image image) {
    }
}
