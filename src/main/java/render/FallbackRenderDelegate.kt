/*
 * Chooses which of two rendering engines serves each opened document, and keeps that choice in the
 * active field. Page size, rendering and close are forwarded to that engine. open must be called
 * first, since the other calls go to whichever engine the last open settled on.
 */
package render

import android.graphics.Bitmap
import document.DocumentRenderer
import java.io.File
import java.io.IOException

/**
 * Opens a document with the primary engine; when that fails, the K2 engine is created (only then)
 * and used for that document instead.
 */
class FallbackRenderDelegate(
    private val primary: DocumentRenderer.Delegate,
    private val fallback: () -> K2RenderDelegate
) : DocumentRenderer.Delegate {
    private var active: DocumentRenderer.Delegate = primary

    @Throws(IOException::class)
    override fun open(file: File): Int {
        // This is reset on every open, so a document that needed the fallback does not keep the
        // next one off the primary engine.
        active = primary
        return try {
            primary.open(file)
        } catch (e: IOException) {
            // Reached only when the primary engine throws IOException. If the fallback's open also
            // throws, that IOException leaves this method and the fallback stays active.
            active = fallback()
            active.open(file)
        }
    }

    override fun getPageSize(page: Int): Pair<Int, Int> = active.getPageSize(page)

    override fun renderPage(page: Int, bitmap: Bitmap) {
        active.renderPage(page, bitmap)
    }

    override fun close() {
        active.close()
    }
}
