/*
 * Wraps one rendering Delegate and tracks the page count of the open document. open, getPageSize,
 * renderPage and close all forward to the delegate. Calls go in order: open, then page queries and
 * renders, then close.
 */
package document

import android.graphics.Bitmap
import java.io.File
import java.io.IOException
import com.torrofen.printhand.PrintHand

/**
 * Renders the pages of a document file into bitmaps. The work is done by a [Delegate], one per
 * rendering engine (the render package has them); App.getDocumentRenderDelegate picks one. Without
 * one, the engine the app's settings choose for PDF (the print service's documents are PDF).
 */
class DocumentRenderer(private val delegate: Delegate = PrintHand.app.getDocumentRenderDelegate("application/pdf")) {

    /** One rendering engine. Page sizes are in points (1/72 inch). */
    interface Delegate {
        /** Opens the file and returns its page count. */
        @Throws(IOException::class)
        fun open(file: File): Int

        /** Width and height of a page of the open document, in points. */
        fun getPageSize(page: Int): Pair<Int, Int>

        /** Draws the whole page scaled to the bitmap. */
        fun renderPage(page: Int, bitmap: Bitmap)

        fun close()
    }

    private var pageCount = -1

    @Throws(IOException::class)
    fun open(file: File): Int {
        // If the delegate's open throws, the count keeps its previous value.
        pageCount = delegate.open(file)
        return pageCount
    }

    /** -1 until a document is open. */
    fun getPageCount(): Int = pageCount

    fun getPageSize(page: Int): Pair<Int, Int> = delegate.getPageSize(page)

    fun renderPage(page: Int, bitmap: Bitmap) {
        delegate.renderPage(page, bitmap)
    }

    fun close() {
        delegate.close()
        // The count is reset only after the delegate has closed; if close throws, the count still
        // reads as open.
        pageCount = -1
    }
}
