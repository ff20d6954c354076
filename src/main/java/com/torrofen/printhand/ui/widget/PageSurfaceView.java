/*
 * Draws a stored preview bitmap over white, or clears to transparent when none is set.
 * setPreviewBitmap and clearPreview only change the field, and the change shows on the next draw.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class PageSurfaceView extends View {

	private Bitmap previewBitmap;
	
	public PageSurfaceView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public void clearPreview() {
		previewBitmap = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (previewBitmap != null) {
		
			canvas.drawColor(Color.WHITE);
			// Offsetting by the view's position draws the bitmap in parent coordinates: with left
			// 20 and top 40, bitmap pixel (20, 40) lands at the view's origin.
			canvas.drawBitmap(previewBitmap, -getLeft(), -getTop(), null);
			
		} else {
			
			canvas.drawColor(Color.TRANSPARENT);
			
		}
	}

	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}
	
	
}
