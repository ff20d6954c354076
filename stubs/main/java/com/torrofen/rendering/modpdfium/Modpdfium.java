// Stands in for com.torrofen.rendering.modpdfium.Modpdfium, the JNI binding of the native pdfium
// pack (lib_modpdfium), which is not part of this build: only the calls the app makes. As with the
// native library, a document opens only when the pack's library file is in the folder given as the
// render context; the pages are then drawn by the platform PdfRenderer. One document is open at a
// time. Password-protected documents cannot be opened by the platform renderer and answer -2.
package com.torrofen.rendering.modpdfium;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;

public final class Modpdfium {

    private static PdfRenderer renderer;
    private static PdfRenderer.Page page;

    private Modpdfium() {
    }

    /**
     * Opens a document: the page count, -1 on failure (also when the library is missing from the
     * context folder) or -2 when a password is needed.
     */
    public static synchronized long openDocument(Object renderContext, ParcelFileDescriptor descriptor, String password) {
        closeDocument();
        if (!(renderContext instanceof File)
                || !new File((File) renderContext, System.mapLibraryName("modpdfium")).isFile()) {
            return -1;
        }
        try {
            renderer = new PdfRenderer(descriptor);
            return renderer.getPageCount();
        } catch (SecurityException e) {
            return -2;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    public static synchronized void openPage(int index) {
        closePage(index);
        page = renderer.openPage(index);
    }

    /** Width of the open page at the given dots per inch (72 gives points). */
    public static synchronized int getPageWidth(int index, int dpi) {
        return page.getWidth() * dpi / 72;
    }

    /** Height of the open page at the given dots per inch (72 gives points). */
    public static synchronized int getPageHeight(int index, int dpi) {
        return page.getHeight() * dpi / 72;
    }

    /**
     * Draws the open page scaled to width x height pixels, moved by x and y, into the bitmap.
     */
    public static synchronized void renderPage(int index, Bitmap bitmap, int x, int y, int width, int height) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) width / page.getWidth(), (float) height / page.getHeight());
        matrix.postTranslate(x, y);
        page.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
    }

    public static synchronized void closePage(int index) {
        if (page != null) {
            page.close();
        }
        page = null;
    }

    public static synchronized void closeDocument() {
        closePage(-1);
        if (renderer != null) {
            renderer.close();
        }
        renderer = null;
    }
}
