/*
 * Renders one page's Picture into a bitmap sized for its PageView, on a background thread. It
 * reuses the render manager's cached bitmap for that page number when one exists. initRenderTask
 * must run before run(): it snapshots the page number and view size, and it holds the view only
 * weakly. run() always reports one final state to the RenderManager: 1 for a fresh render, 2 for a
 * cache hit, 3 for no bitmap.
 */
package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Process;

import com.torrofen.UEH;
import com.torrofen.printhand.services.PreviewService;
import com.torrofen.printhand.ui.widget.PageView;
import com.torrofen.printservice.IPage;

import java.lang.ref.WeakReference;

public class RenderTask implements Runnable {
	
	public Thread mCurrentThread;
	private WeakReference<PageView> pageViewReference;
	private IPage pagePicture;
	/**
	 * Static, so every task shares the manager from the most recent initRenderTask;
	 * getCurrentThread locks on it.
	 */
	private static RenderManager sRenderManager;
	private Bitmap previewBitmap;
	private int pageNum;
	private int targetWidth;
	private int targetHeight;
	
	public void initRenderTask(RenderManager renderManager, PageView pageView,
			IPage pagePicture) {
		sRenderManager = renderManager;
		pageViewReference = new WeakReference<PageView>(pageView);
		this.pagePicture = pagePicture;
		this.pageNum = pageView.getPageNum();
		this.targetWidth = pageView.getViewWidth();
		this.targetHeight = pageView.getViewHeight();
	}
	
	public void recycle() {
		if (pageViewReference != null) {
			pageViewReference.clear();
			pageViewReference = null;
		}
		pagePicture = null;
		previewBitmap = null;
	}

	public int getPageNum() {
		return pageNum;
	}

	public PageView getPageView() {
		return pageViewReference != null ? pageViewReference.get() : null;
	}

	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public Thread getCurrentThread() {
		synchronized (sRenderManager) {
			return mCurrentThread;
		}
	}

	@Override
	public void run() {

	    	Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

		mCurrentThread = Thread.currentThread();

		if (Thread.interrupted()) {
			return;
		}

		previewBitmap = sRenderManager.imageCache.getBitmapFromCache(String.valueOf(getPageNum()));
		boolean fromCache = previewBitmap != null;
		
		OutOfMemoryError oom = null;
		try {
			if (!fromCache && pagePicture != null) {
				Picture picture = pagePicture.getPicture();
				if (picture != null) {
					int targWidth = targetWidth;
					int targHeight = targetHeight;
					// The XOR is true when the view and picture orientations differ. Example: a
					// 600x800 view with a 1000x700 picture gives a 800x600 target.
					if (targWidth>targHeight ^ picture.getWidth()>picture.getHeight()) {
						targWidth = targetHeight;
						targHeight = targetWidth;
					}
					// Makes up to three allocation attempts, calling freeMem after each
					// OutOfMemoryError. The second failure also clears external bytes. A third
					// failure leaves no bitmap, so state 3 is reported.
					for (int i=0; i<3; i++) {
				    	try {
							if (Thread.interrupted()) {
								return;
							}
				    		previewBitmap = Bitmap.createBitmap(targWidth, targHeight, Bitmap.Config.ARGB_8888);
							oom = null;
							break;
				    	} catch (OutOfMemoryError e) {
				    		oom = e;
				    		Kernel.freeMem();
				    		if (i==1) {
					    		Kernel.clearExternalBytesAllocated();
				    		} else if (i==2) {
				    			previewBitmap = null;
				    		}
				    	}
					}
					if (oom==null) {
						Canvas canvas = new PreviewService.PCanvas(previewBitmap);
						// drawPicture scales the whole picture into the target rectangle.
						canvas.drawPicture(picture, new Rect(0, 0, targWidth, targHeight));
					}
				}
			}
			return;	
		} catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		} finally {
			// Also runs after the early interrupted returns. An interrupt before any bitmap exists
			// therefore reports state 3.
			if (previewBitmap == null) {
				sRenderManager.handleState(this, 3);
			} else if (fromCache) {
				sRenderManager.handleState(this, 2);
			} else {
				sRenderManager.handleState(this, 1);
			}	
			mCurrentThread = null;
			// Clears the interrupt flag so a pooled thread does not start its next task already
			// interrupted.
			Thread.interrupted();
		}
		
		return;
	}
	
}
