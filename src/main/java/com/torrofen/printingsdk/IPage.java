/*
 * Supplies page content piece by piece, one requested rectangle at a time.
 */
package com.torrofen.printingsdk;

import android.graphics.Bitmap;
import android.graphics.Rect;

/** A page the app prints through the SDK: a part of it (in pixels at the job's resolution) as a bitmap. */
public interface IPage {

    Bitmap getBitmapFragment(Rect fragment);
}
