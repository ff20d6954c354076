/*
 * Puts a layer between the subclass's layout and the caller, so that the printer and the preview
 * see sheets rather than source pages. render hands onRender a wrapping tile request, which counts
 * the source pages, groups them into sheets and keeps the chosen ones before it calls the caller's
 * request. A sheet of one page passes that page on as it is, and a sheet of several pages is drawn
 * by drawSheet into a single bitmap. Selection and grouping must be set through setPageIndexes and
 * setPagesPerSheet before render runs.
 */
package app.print.layout

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import app.diagnostics.AppLog
import app.printing.PreviewRenderer
import options.MediaList
import options.ResolutionList
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Base of a print task: a document from one source, with its driver options, that renders its
 * pages for the preview and the printer. The subclass lays out the source pages in onRender; the
 * task then keeps only the chosen pages (setPageIndexes) and puts several pages on one sheet
 * (setPagesPerSheet). Paper of open height (-1) always gets one page per sheet.
 */
abstract class DriverCatalog(private val source: String) : PreviewRenderer {
    private var pageIndexes: List<Int>? = null
    private var pagesPerSheet = 1
    private var paper: MediaList.MediaSize? = null

    /** Source pages counted by the last render, before pages were chosen or put on sheets. */
    @Volatile
    private var sourcePageCount = 0

    abstract fun getContent(): AppLog.Options.Content?

    /** The driver options of this task, each a DriverOption. */
    abstract fun getOptions(): List<*>

    abstract fun getId(): String?

    abstract fun getType(): String?

    /** Lays out the source pages on the paper and hands them to the tile request. */
    protected abstract fun onRender(paper: MediaList.MediaSize, size: ResolutionList.Resolution, tileRequest: PreviewRenderer.TileRequest)

    fun getSource(): String = source

    /** Sheet indexes to keep, in the order given; null keeps every sheet. */
    fun setPageIndexes(indexes: List<Int>?) {
        // The list is copied, so later changes to the caller's list do not change the selection.
        pageIndexes = indexes?.let { ArrayList(it) }
    }

    fun setPagesPerSheet(count: Int) {
        // A count of zero or below becomes one page per sheet.
        pagesPerSheet = maxOf(1, count)
    }

    fun getPagesPerSheet(): Int = pagesPerSheet

    fun setPaper(paper: MediaList.MediaSize?) {
        this.paper = paper
    }

    fun getPaper(): MediaList.MediaSize? = paper

    fun getSourcePageCount(): Int = sourcePageCount

    /** The renderer as the log names it: the kind of task ("document", "FILES", ...). */
    override fun getRenderer(): AppLog.Trace.Snapshot? = AppLog.Trace.Snapshot { getType() ?: "" }

    override fun render(mediaSize: MediaList.MediaSize, resolution: ResolutionList.Resolution, tileRequest: PreviewRenderer.TileRequest) {
        // The subclass only sees this wrapper, and sourcePageCount is set when it calls
        // requestTile, so the count is taken before any selection.
        onRender(mediaSize, resolution, PreviewRenderer.TileRequest { count, pageTotal, paperHeight, callback ->
            sourcePageCount = count
            // Open-height paper ignores pagesPerSheet here, whatever value was set.
            val perSheet = if (mediaSize.height == -1) 1 else pagesPerSheet
            // Ceiling division: 7 source pages at 4 per sheet give (7 + 3) / 4 = 2 sheets, and the
            // second sheet holds pages 4 to 6.
            val sheetCount = (count + perSheet - 1) / perSheet
            // Indexes outside 0 until sheetCount are dropped, while order and duplicates are kept,
            // so [1, 0, 1] gives the second sheet, then the first, then the second again.
            val sheets = pageIndexes?.filter { it in 0 until sheetCount } ?: (0 until sheetCount).toList()
            // The caller is told how many sheets were kept, and pageTotal and paperHeight pass
            // through from the subclass unchanged.
            tileRequest.requestTile(sheets.size, pageTotal, paperHeight, PreviewRenderer.TileCallback { index, pageCallback ->
                val sheet = sheets[index]
                if (perSheet == 1) {
                    // With one page per sheet, sheet numbers and source page numbers are the same,
                    // so the subclass's callback serves the tile directly.
                    callback.onTile(sheet, pageCallback)
                } else {
                    // Several pages become one upright tile, and its bitmap is put together for
                    // whatever bounds are asked.
                    pageCallback.onPage(false, PreviewRenderer.BitmapSource { left, top, right, bottom ->
                        drawSheet(callback, sheet, perSheet, count, left, top, right, bottom)
                    })
                }
            })
        })
    }

    /**
     * Draws the pages of one sheet into a grid of equal cells, left to right and top to bottom,
     * each page scaled to fit its cell and centred in it. A bitmap source takes the bounds left,
     * top, right and bottom of the area wanted; each page of the sheet is asked for the same area
     * as the sheet.
     */
    private fun drawSheet(callback: PreviewRenderer.TileCallback, sheet: Int, perSheet: Int, count: Int,
                          left0: Int, top0: Int, right0: Int, bottom0: Int): Bitmap {
        // The bitmap is at least 1x1, because a bitmap cannot have a side of zero.
        val result = Bitmap.createBitmap(maxOf(1, right0 - left0), maxOf(1, bottom0 - top0), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawColor(Color.WHITE)
        // This gives a near-square grid: 2 pages give 2 columns and 1 row, 4 pages give 2x2, and 6
        // pages give 3 columns and 2 rows.
        val columns = ceil(sqrt(perSheet.toDouble())).toInt()
        val rows = (perSheet + columns - 1) / columns
        // The cell sizes use integer division, so up to columns minus one pixels at the right edge
        // stay white.
        val cellWidth = result.width / columns
        val cellHeight = result.height / rows
        val paint = createPaint()
        for (slot in 0 until perSheet) {
            val page = sheet * perSheet + slot
            // On the last sheet the cells left over stay white, so 7 pages at 4 per sheet leave
            // the last cell of sheet 1 empty.
            if (page >= count) break
            callback.onTile(page, PreviewRenderer.PageCallback { rotate, pageSource ->
                var bitmap = pageSource.createBitmap(left0, top0, right0, bottom0) ?: return@PageCallback
                if (rotate) {
                    val matrix = Matrix()
                    // The page is turned before it is fitted, so the sides of the turned bitmap
                    // decide the scale.
                    matrix.postRotate(270.0f)
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                }
                // The whole page fits in its cell and keeps its proportions: a 1000x1000 page in a
                // 500x400 cell is scaled by 0.4 to 400x400.
                val scale = minOf(cellWidth.toFloat() / bitmap.width, cellHeight.toFloat() / bitmap.height)
                val drawWidth = (bitmap.width * scale).toInt()
                val drawHeight = (bitmap.height * scale).toInt()
                // This centres the page within its cell, so that 400-wide page in a 500-wide cell
                // in column 1 starts at 500 + 50.
                val left = (slot % columns) * cellWidth + (cellWidth - drawWidth) / 2
                val top = (slot / columns) * cellHeight + (cellHeight - drawHeight) / 2
                canvas.drawBitmap(bitmap, null, Rect(left, top, left + drawWidth, top + drawHeight), paint)
            })
        }
        return result
    }

    /** One driver option: a key, the values it allows and the value chosen. */
    class DriverOption @JvmOverloads constructor(
        val key: String,
        val values: Array<String>,
        var value: String,
        val isChangeable: Boolean = true
    ) {
        /** Chooses one of the values, as a saved default does before the user changes it. */
        fun select(value: String) {
            this.value = value
        }

        /**
         * A quarter inch is 72 / 4 = 18 points, and a value not listed gives no margin.
         */
        companion object {
            /** Margin values are fractions of an inch; the result is in points at 72 per inch. */
            fun toMarginPoints(value: String): Int = when (value) {
                "margin_quarter" -> 18
                "margin_third" -> 24
                "margin_half" -> 36
                else -> 0
            }
        }
    }

    companion object {
        /**
         * Anti-aliasing and bitmap filtering smooth the pages when they are scaled down.
         */
        fun createPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /**
         * Option values that the paper rules out. Paper of open height (-1) is never turned, so
         * only automatic orientation applies, and its content runs in one unbounded column.
         */
        fun getUnsupportedValues(paper: MediaList.MediaSize, options: List<*>): List<String> {
            val result = ArrayList<String>()
            // Only open-height paper rules values out; any other paper gets an empty list.
            if (paper.height != -1) return result
            for (option in options) {
                if (option !is DriverOption) continue
                // Values come out in the order of the options, then in each option's own value
                // order, and other keys add nothing.
                when (option.key) {
                    "orientation" -> option.values.filterTo(result) { it != "orientation_auto" }
                    "columns" -> option.values.filterTo(result) { it != "columns_1" }
                }
            }
            return result
        }
    }
}
