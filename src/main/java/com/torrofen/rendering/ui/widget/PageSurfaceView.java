/*
 * Paints a caller-supplied bitmap, offset so that the bitmap lines up with the parent's
 * coordinates, or clears to transparent when none is set.
 */
package com.torrofen.rendering.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PageSurfaceView extends View {

    private Bitmap previewBitmap;

	public PageSurfaceView(Context context) {
		super(context);
	}

	public PageSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap bitmap = previewBitmap;
        if (bitmap != null) {
            // Drawing at minus left and top means a view at left 20, top 50 shows bitmap pixel
            // (20,50) at its own corner.
            canvas.drawBitmap(bitmap, -getLeft(), -getTop(), null);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        // Does not call invalidate, so the new bitmap appears only at the next draw pass.
        previewBitmap = bitmap;
    }
}
