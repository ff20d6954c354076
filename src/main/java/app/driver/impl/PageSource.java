/*
 * The callback's write may throw IOException, yet forEachPage declares none, so the source itself
 * decides what happens when a band fails to write.
 */
package app.driver.impl;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * The bitmaps of one page, top first: the whole printable area, or bands of it when the driver
 * takes stripes. Each comes with its top row in dots.
 */
public interface PageSource {
    void forEachPage(BandCallback callback);

    interface BandCallback {
        void write(int y, Bitmap bitmap) throws IOException;
    }
}
