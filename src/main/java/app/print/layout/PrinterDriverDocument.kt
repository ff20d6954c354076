package app.print.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import app.diagnostics.AppLog
import app.printing.PreviewRenderer
import app.printing.Units
import document.DocumentRenderer
import java.io.File
import options.MediaList
import options.ResolutionList

/**
 * A print task over a document file (PDF or image) that a [DocumentRenderer] draws. Each page of
 * the file becomes one sheet, scaled to fit the paper and centred on it; in landscape orientation
 * the page is turned a quarter turn first. The title and description describe the task.
 */
class PrinterDriverDocument(
    private val renderer: DocumentRenderer,
    private val file: File,
    val title: String,
    val description: String
) : DriverCatalog(file.path) {
    private val orientation = DriverOption(
        "orientation",
        arrayOf("orientation_auto", "orientation_portrait", "orientation_landscape"),
        "orientation_auto"
    )
    private val settings = Settings()

    /** The options of a document task that its owner sets directly. */
    inner class Settings {
        /** One of orientation_auto, orientation_portrait and orientation_landscape. */
        fun setOrientation(value: String) {
            orientation.value = value
        }

        fun getOrientation(): String = orientation.value
    }

    fun getSettings(): Settings = settings

    override fun getContent(): AppLog.Options.Content? = null

    override fun getOptions(): List<*> = listOf(orientation)

    override fun getId(): String = file.name

    override fun getType(): String = "document"

    /**
     * Opens the file, hands its pages to the tile request and closes the file again once the
     * request returns. Paper of open height (-1) is as tall as the first page at the paper's width.
     */
    override fun onRender(paper: MediaList.MediaSize, size: ResolutionList.Resolution, tileRequest: PreviewRenderer.TileRequest) {
        val count = renderer.open(file)
        try {
            val paperHeight = if (paper.height == -1 && count > 0) renderer.getPageSize(0).let { paper.width * it.second / it.first } else paper.height
            val sheetWidth = Units.pointsToDots(paper.width, size.xDpi)
            val sheetHeight = Units.pointsToDots(paperHeight, size.yDpi)
            tileRequest.requestTile(count, count, paperHeight, PreviewRenderer.TileCallback { page, pageCallback ->
                pageCallback.onPage(false, PreviewRenderer.BitmapSource { left, top, right, bottom ->
                    drawPage(page, sheetWidth, sheetHeight, left, top, right, bottom)
                })
            })
        } finally {
            renderer.close()
        }
    }

    /** Whether a page of the given size in points is turned on the paper. */
    private fun isTurned(pageWidth: Int, pageHeight: Int, paper: Pair<Int, Int>): Boolean = when (orientation.value) {
        "orientation_landscape" -> true
        "orientation_portrait" -> false
        // Automatic: turned when the page and the paper differ in which side is longer.
        else -> (pageWidth > pageHeight) != (paper.first > paper.second)
    }

    /** Draws the part of the sheet between left, top, right and bottom (in dots) of one page. */
    private fun drawPage(page: Int, sheetWidth: Int, sheetHeight: Int, left: Int, top: Int, right: Int, bottom: Int): Bitmap {
        val (pageWidth, pageHeight) = renderer.getPageSize(page)
        val turned = isTurned(pageWidth, pageHeight, sheetWidth to sheetHeight)
        // Size of the page as it lies on the sheet, in points, and the scale that fits it.
        val placedWidth = if (turned) pageHeight else pageWidth
        val placedHeight = if (turned) pageWidth else pageHeight
        val scale = minOf(sheetWidth.toFloat() / placedWidth, sheetHeight.toFloat() / placedHeight)
        val drawWidth = maxOf(1, (placedWidth * scale).toInt())
        val drawHeight = maxOf(1, (placedHeight * scale).toInt())
        // The page is rendered upright at its own proportions, then turned when needed.
        val pageBitmap = Bitmap.createBitmap(
            if (turned) drawHeight else drawWidth,
            if (turned) drawWidth else drawHeight,
            Bitmap.Config.ARGB_8888
        )
        pageBitmap.eraseColor(Color.WHITE)
        renderer.renderPage(page, pageBitmap)

        val result = Bitmap.createBitmap(maxOf(1, right - left), maxOf(1, bottom - top), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        val matrix = Matrix()
        if (turned) {
            matrix.postRotate(90f)
            matrix.postTranslate(pageBitmap.height.toFloat(), 0f)
        }
        matrix.postTranslate((sheetWidth - drawWidth) / 2f - left, (sheetHeight - drawHeight) / 2f - top)
        canvas.drawBitmap(pageBitmap, matrix, createPaint())
        pageBitmap.recycle()
        return result
    }
}
