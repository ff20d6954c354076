/*
 * Holds a printer's paper size, printable area and resolution, and moves them between processes as
 * a parcel of four ints and a Rect, written and read in the same fixed order.
 */
package com.torrofen.printingsdk;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The page a printer prints: the paper's size and printable area in points (1/72 inch) and the
 * printer's resolution in dpi.
 */
public class PrinterContext implements Parcelable {
    private final int paperWidth;
    private final int paperHeight;
    /**
     * Must not be null when the object is parcelled, since writeToParcel calls it directly; a
     * parcelled copy always has one.
     */
    private final Rect imageArea;
    private final int hResolution;
    private final int vResolution;

    public PrinterContext(int paperWidth, int paperHeight, Rect imageArea, int hResolution, int vResolution) {
        this.paperWidth = paperWidth;
        this.paperHeight = paperHeight;
        this.imageArea = imageArea;
        this.hResolution = hResolution;
        this.vResolution = vResolution;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public int getPaperHeight() {
        return paperHeight;
    }

    public Rect getImageArea() {
        return imageArea;
    }

    public int getHResolution() {
        return hResolution;
    }

    public int getVResolution() {
        return vResolution;
    }

    public static final Creator<PrinterContext> CREATOR = new Creator<PrinterContext>() {
        @Override
        public PrinterContext createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads run width, height, area,
            // horizontal and vertical resolution, the order writeToParcel uses.
            return new PrinterContext(in.readInt(), in.readInt(), Rect.CREATOR.createFromParcel(in), in.readInt(), in.readInt());
        }

        @Override
        public PrinterContext[] newArray(int size) {
            return new PrinterContext[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(paperWidth);
        dest.writeInt(paperHeight);
        // The rectangle's fields go inline with no presence flag, so CREATOR reads a Rect
        // unconditionally.
        imageArea.writeToParcel(dest, flags);
        dest.writeInt(hResolution);
        dest.writeInt(vResolution);
    }
}
