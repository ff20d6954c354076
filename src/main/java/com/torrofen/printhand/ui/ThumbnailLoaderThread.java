/*
 * Decodes the scanned page off the main thread at the given height. Then, on the UI thread, it
 * sizes the activity's preview image to that height, keeping the page's aspect ratio, and shows
 * it.
 */
package com.torrofen.printhand.ui;

import android.graphics.Bitmap;
import android.view.ViewGroup;

class ThumbnailLoaderThread extends Thread {

    final ActivityScan scan;
    final int size;

    ThumbnailLoaderThread(ActivityScan scan, int size) {
        super();
        this.scan = scan;
        this.size = size;
    }

    @Override
    public void run() {
        Bitmap page = scan.decodeScannedBitmap(size);
        scan.runOnUiThread(() -> showThumbnail(page, size));
    }

    private void showThumbnail(Bitmap page, int height) {
        if (page != null) {
            // Example: a 1700×2200 bitmap at height 1000 gives width 1700 × 1000 / 2200 = 772
            // after integer division.
            int width = page.getWidth() * height / page.getHeight();
            ViewGroup.LayoutParams params = scan.previewImage.getLayoutParams();
            params.width = width;
            params.height = height;
            scan.previewImage.setLayoutParams(params);
            scan.previewImage.setImageBitmap(page);
        }
    }
}
