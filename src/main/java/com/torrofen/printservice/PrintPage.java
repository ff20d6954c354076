package com.torrofen.printservice;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

/**
 * One page of a job. A page gives a part of itself as a bitmap (getBitmapFragment, or getBitmap),
 * or the whole page as a picture; the drivers ask for it under their own names.
 */
public interface PrintPage {

    default Bitmap getBitmapFragment(Rect fragment) {
        return getBitmap(fragment);
    }

    default Bitmap getBitmap(Rect fragment) {
        return getBitmapFragment(fragment);
    }

    default Bitmap render(Rect fragment) {
        return getBitmapFragment(fragment);
    }

    default Bitmap getImage(Rect fragment) {
        return getBitmapFragment(fragment);
    }

    default Picture getPicture() {
        return null;
    }

    default void release() {
    }
}
