package printing;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

/**
 * One page of a document as the printer's render pipeline asks for it: the page is drawn into
 * bitmaps of the viewport requested, and released once the page is done.
 */
public interface PagePainter {
	/** A picture whose shape carries the page orientation. */
	Picture createPicture();

	/** The page drawn into the given viewport, in printer pixels. */
	Bitmap renderBitmap(Rect viewport);

	/** Frees what rendering the page opened; a later renderBitmap opens it again. */
	void release();
}
