/*
 * Java side of a native page renderer: getInstance hands out one shared instance, whose native
 * methods open a file, report its page count and draw pages into a Bitmap.
 */
package com.torrofen.printhand.rendering.utils;

import android.graphics.Bitmap;

public class K2Render {
	public int widthPx;
	public int heightPx;
	public boolean ready;
	
	/**
	 * This field is static, so every constructor call or setRenderListener call replaces the
	 * listener for all instances.
	 */
	private static RenderListener renderListener;
	
	private static K2Render instance = null;
	
	public K2Render(RenderListener renderListener) {
		K2Render.renderListener = renderListener;
		ready = false;
	}
	
	/**
	 * Returns the shared renderer, creating it on first use.
	 */
	public static K2Render getInstance() {
		if (instance == null) {
			// The instance is created lazily with an empty listener, and a later setRenderListener
			// call replaces it.
			instance = new K2Render(new RenderListener() {
			});
		}
		return instance;
	}

	public void setRenderListener(RenderListener renderListener) {
		K2Render.renderListener = renderListener;
	}

	public native void init(int dpi, String imageDir, String[] fonts);
	
	public native int openFile(String fname);
	
	public native int setPassword(String password);

	public native int getPageCount();
	
	public native void setDisplayDpi(int dpi);
	
	public native void getPageImageSize(int page, int mode);
	
	public native int createPageImage(int page, int x, int y, int bppType, Bitmap bitmap);
	
	public native void closeFile();

	public native void destroy();
	
	public interface RenderListener {
		
	}	
		
}
