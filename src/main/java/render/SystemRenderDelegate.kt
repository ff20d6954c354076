/*
 * Opens a PDF read-only through a file descriptor and the platform PdfRenderer, and keeps both
 * until close or the next open. The page calls throw IllegalStateException when no document is
 * open.
 */
package render

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import document.DocumentRenderer
import java.io.File
import java.io.IOException

/** Renders PDF documents with the platform's PdfRenderer. */
open class SystemRenderDelegate : DocumentRenderer.Delegate {
    private var descriptor: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null

    @Throws(IOException::class)
    override fun open(file: File): Int {
        close()
        val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        try {
            val r = PdfRenderer(fd)
            descriptor = fd
            renderer = r
            return r.pageCount
        } catch (e: Exception) {
            fd.close()
            // Any failure closes the descriptor. Exceptions other than IOException are wrapped, so
            // callers that catch only IOException still see the failure.
            throw if (e is IOException) e else IOException(e)
        }
    }

    override fun getPageSize(page: Int): Pair<Int, Int> {
        val r = renderer ?: throw IllegalStateException("no document open")
        // use closes the page before returning, because PdfRenderer allows only one open page at a
        // time.
        r.openPage(page).use { return Pair(it.width, it.height) }
    }

    override fun renderPage(page: Int, bitmap: Bitmap) {
        val r = renderer ?: throw IllegalStateException("no document open")
        // A fresh bitmap is transparent; the page is drawn on white paper.
        bitmap.eraseColor(0xFFFFFFFF.toInt())
        r.openPage(page).use { it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT) }
    }

    override fun close() {
        // The renderer is closed before the descriptor it reads from.
        renderer?.close()
        renderer = null
        descriptor?.close()
        descriptor = null
    }
}
