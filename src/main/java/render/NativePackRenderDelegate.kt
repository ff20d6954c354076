/*
 * Opens a PDF only when a native library file with the given name is in the given folder, and then
 * serves page counts, sizes and pixels from PDFBox. The document field links the calls: open loads
 * it, getPageSize and renderPage read it, and close releases it. The page calls throw
 * IllegalStateException when no document is open. A failed library check calls onLoadError and
 * then throws, which lets a caller such as FallbackRenderDelegate switch engines.
 */
package render

import android.graphics.Bitmap
import document.DocumentRenderer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException

/**
 * Stands in for a native rendering engine that comes as a native pack (K2Render, modpdfium): the
 * pack's library must be in its folder, as with the native engine; a missing library is reported
 * as an UnsatisfiedLinkError through onLoadError and the document is not opened. The native code
 * is not part of this build, so the PDF pages are read and drawn by PDFBox (org.apache.pdfbox).
 */
abstract class NativePackRenderDelegate(
    private val libraryDir: File,
    private val libraryName: String,
    private val onLoadError: (UnsatisfiedLinkError) -> Unit
) : DocumentRenderer.Delegate {
    private var document: PDDocument? = null

    @Throws(IOException::class)
    override fun open(file: File): Int {
        // Releases any previous document, so calling open again does not leak the last one.
        close()
        // mapLibraryName adds the platform's prefix and suffix, so modpdfium becomes
        // libmodpdfium.so on Android.
        val library = File(libraryDir, System.mapLibraryName(libraryName))
        if (!library.isFile) {
            val e = UnsatisfiedLinkError("native library not found: " + library.path)
            onLoadError(e)
            // Rethrown as the IOException that open declares, with the link error kept as its
            // cause.
            throw IOException(e.message, e)
        }
        val d = Loader.loadPDF(file)
        document = d
        return d.numberOfPages
    }

    /** The page as it is shown, in points: a page turned a quarter turn swaps its sides. */
    override fun getPageSize(page: Int): Pair<Int, Int> {
        // Page numbers start at 0.
        val p = (document ?: throw IllegalStateException("no document open")).getPage(page)
        val width = Math.round(p.cropBox.width)
        val height = Math.round(p.cropBox.height)
        // Only quarter turns swap the sides: a 612x792 crop box at rotation 90 or 270 gives (792,
        // 612), while at 180 it stays (612, 792).
        return if (p.rotation % 180 != 0) Pair(height, width) else Pair(width, height)
    }

    override fun renderPage(page: Int, bitmap: Bitmap) {
        val d = document ?: throw IllegalStateException("no document open")
        val (width, height) = getPageSize(page)
        // The page is drawn on white paper, scaled to the bitmap, then copied into it.
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        try {
            graphics.background = Color.WHITE
            graphics.clearRect(0, 0, bitmap.width, bitmap.height)
            // Separate x and y scales make the page fill the whole bitmap. For example, a 612x792
            // page drawn into a 1224x1584 bitmap is scaled by 2.0 on both axes.
            PDFRenderer(d).renderPageToGraphics(page, graphics, bitmap.width.toFloat() / width, bitmap.height.toFloat() / height)
        } finally {
            graphics.dispose()
        }
        // getRGB returns packed ARGB ints row by row, with bitmap.width as the stride, which is
        // the same layout setPixels takes.
        val pixels = image.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
        bitmap.setPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    override fun close() {
        document?.close()
        document = null
    }
}
