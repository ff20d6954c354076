/*
 * A Paint with bitmap filtering on, so scaled bitmaps are smoothed.
 */
package util;

import android.graphics.Paint;

/** The paint bitmaps are drawn with when a rendered page is turned or copied: filtered pixels. */
public class BitmapPaint extends Paint {
	public BitmapPaint() {
		super(Paint.FILTER_BITMAP_FLAG);
	}
}
