/*
 * Receives a scan's progress, preview and outcome; the scan methods of a ScanDriver take one to
 * report to.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;

/** Follows a scan: its progress in percent, the preview image, and the file written (null: none) with the error. */
public interface IScanCallback {

    void scanProgress(int percent);

    void finishPreview(Bitmap preview);

    void finishScan(String fileName, int error);
}
