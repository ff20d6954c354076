// Stands in for com.torrofen.rendering.modpdfium.Modpdfium, the JNI binding of the native pdfium
// pack (lib_modpdfium), which is not part of this build: only the calls the app makes. As with the
// native library, a document opens only when the pack's library file is in the folder given as the
// render context; the pages are then read and drawn by PDFBox (org.apache.pdfbox). One document is
// open at a time. A document that needs a password other than the one given answers -2.
package com.torrofen.rendering.modpdfium;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;

public final class Modpdfium {

    private static PDDocument document;
    private static PDPage page;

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
            // The descriptor stays the caller's: it is read, not closed.
            document = Loader.loadPDF(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes(), password == null ? "" : password);
            return document.getNumberOfPages();
        } catch (InvalidPasswordException e) {
            return -2;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int getPageCount() {
        return document == null ? 0 : document.getNumberOfPages();
    }

    public static synchronized void openPage(int index) {
        closePage(index);
        page = document.getPage(index);
    }

    /** Width of the open page at the given dots per inch (72 gives points). */
    public static synchronized int getPageWidth(int index, int dpi) {
        return Math.round(page.getRotation() % 180 != 0 ? page.getCropBox().getHeight() : page.getCropBox().getWidth()) * dpi / 72;
    }

    /** Height of the open page at the given dots per inch (72 gives points). */
    public static synchronized int getPageHeight(int index, int dpi) {
        return Math.round(page.getRotation() % 180 != 0 ? page.getCropBox().getWidth() : page.getCropBox().getHeight()) * dpi / 72;
    }

    /**
     * Draws the open page scaled to width x height pixels, moved by x and y, into the bitmap.
     */
    public static synchronized void renderPage(int index, Bitmap bitmap, int x, int y, int width, int height) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        Graphics2D graphics = image.createGraphics();
        try {
            // The page is white paper, as the native library draws it.
            graphics.setBackground(java.awt.Color.WHITE);
            graphics.translate(x, y);
            new PDFRenderer(document).renderPageToGraphics(document.getPages().indexOf(page), graphics,
                    (float) width / getPageWidth(index, 72), (float) height / getPageHeight(index, 72));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        image.getRGB(0, 0, bitmap.getWidth(), bitmap.getHeight(), pixels, 0, bitmap.getWidth());
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public static synchronized void closePage(int index) {
        page = null;
    }

    public static synchronized void closeDocument() {
        closePage(-1);
        if (document != null) {
            try {
                document.close();
            } catch (Exception e) {
                // The document was read whole into memory; nothing is left open.
            }
        }
        document = null;
    }
}
