package com.torrofen.printservice;

import android.graphics.Rect;

/** The paper of a driver's current context in points, its printable area and the resolution in dpi. */
public interface IPrinterContext {

    Rect getImageArea();

    int getPaperWidth();

    int getPaperHeight();

    int getHResolution();

    int getVResolution();

    /** A roll paper is cut to this length (the sizes in pixels at dpi). */
    void setRollPaperSize(int height, int width, int dpi);
}
