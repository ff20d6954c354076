package com.torrofen.printservice;

import android.graphics.Rect;

/**
 * A driver's printer context: the selected paper in points, its printable area and the resolution
 * in dpi. The drivers ask for these under their own names, which the defaults hand on.
 */
public interface MemoryManager {

    Rect getPrintableArea();

    int getWidth();

    int getHeight();

    int getXResolution();

    int getYResolution();

    default Rect getImageArea() {
        return getPrintableArea();
    }

    default Rect getMargins() {
        return getPrintableArea();
    }

    default int getPaperWidth() {
        return getWidth();
    }

    default int getPaperHeight() {
        return getHeight();
    }

    default int getPageWidth() {
        return getWidth();
    }

    default int getPageHeight() {
        return getHeight();
    }

    default int getDpiX() {
        return getXResolution();
    }

    default int getDpiY() {
        return getYResolution();
    }

    default int getResolutionX() {
        return getXResolution();
    }

    default int getResolutionY() {
        return getYResolution();
    }

    default int getHorizontalResolution() {
        return getXResolution();
    }

    default int getVerticalResolution() {
        return getYResolution();
    }

    default int getHorizontalDpi() {
        return getXResolution();
    }

    default int getVerticalDpi() {
        return getYResolution();
    }
}
