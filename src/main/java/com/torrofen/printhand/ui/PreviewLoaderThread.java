/*
 * Decodes the scanned page off the main thread at twice the given height. Then, on the UI thread,
 * it hides the progress with the given id and opens the full-page preview when decoding succeeded.
 */
package com.torrofen.printhand.ui;

import android.graphics.Bitmap;

class PreviewLoaderThread extends Thread {

    final ActivityScan scan;
    final int size;
    final String id;

    PreviewLoaderThread(ActivityScan scan, int size, String id) {
        super();
        this.scan = scan;
        this.size = size;
        this.id = id;
    }

    @Override
    public void run() {
        Bitmap page = scan.decodeScannedBitmap(size * 2);
        scan.runOnUiThread(() -> showPreview(id, page));
    }

    private void showPreview(String id, Bitmap page) {
        scan.hideProgress(id);
        if (page != null) {
            ActivityPagePreview.savePreviewAndOpen(scan, page);
        }
    }
}
