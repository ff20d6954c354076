/*
 * Draws a one-page printer test sheet onto an Android Canvas. It shows a header with logo, date
 * and version, an intro paragraph, optional sections chosen by four yes/no options (reference
 * grid, color swatches, grayscale ramp, type samples) and a footer. Layout uses a fixed
 * 540-unit-wide space: each section helper takes a top y and returns the y just below what it
 * drew, and drawContent chains them in order. With a null canvas every draw call is skipped but
 * the same y arithmetic runs, giving the total height that getPreferredHeight and drawOverlay need
 * before the real, scaled drawing.
 */
package app.print.layout

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.toBitmap
import app.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import app.diagnostics.AppLog
import settings.Options

internal class ReceiptRenderer(private val app: Application, source: String) : PageLayout(source) {
    /**
     * The four toggles are only ever tested by comparing value with their "_yes" choice, so any
     * other value hides the related part of the sheet.
     */
    private val cmyToggle = DriverCatalog.DriverOption("draw_cmy_colors", arrayOf("cmy_yes", "cmy_no"), "cmy_yes")
    private val rgbToggle = DriverCatalog.DriverOption("draw_rgb_colors", arrayOf("rgb_yes", "rgb_no"), "rgb_yes")
    private val blackToggle = DriverCatalog.DriverOption("draw_black_color", arrayOf("black_yes", "black_no"), "black_yes")
    private val textToggle = DriverCatalog.DriverOption("draw_text", arrayOf("text_yes", "text_no"), "text_yes")
    /**
     * getOptions exposes this list, and getContent reads the same seven options in the same order
     * to build its snapshot.
     */
    private val toggles: List<DriverCatalog.DriverOption> = listOf(
        cmyToggle,
        rgbToggle,
        blackToggle,
        textToggle,
        getOrientation(),
        getMargin(),
        getContentArea()
    )
    /**
     * setTranslations replaces this map, and the next measure or draw uses it. Its iteration order
     * decides which entry becomes the language row in the info grid.
     */
    private var translations: Map<String, String> = emptyMap()
    /**
     * Rasterized once at 192×192 when the renderer is built and scaled into a 40×40 box when
     * drawn. If the drawable is missing, the header is drawn without a logo.
     */
    private val logo: Bitmap? =
        AppCompatResources.getDrawable(app, R.drawable.font_mini_proof_logo)?.toBitmap(192, 192, null)
    /**
     * Typefaces are created once and shared by every paint built in the draw helpers.
     */
    private val regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL)
    private val mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val boldTypeface = Typeface.create("sans-serif", Typeface.BOLD)

    override fun getId(): String = "test"

    override fun getType(): String = "DEFAULT"

    override fun getOptions(): List<DriverCatalog.DriverOption> = toggles

    override fun getContent(): AppLog.Options.Content = Options.Page.SnapshotData(
        getSource(),
        cmyToggle.value,
        rgbToggle.value,
        blackToggle.value,
        textToggle.value,
        getOrientation().value,
        getMargin().value,
        getContentArea().value
    )

    /**
     * Call before getPreferredHeight, because the number of entries changes the grid's height and
     * so the measured height.
     */
    fun setTranslations(translations: Map<String, String>) {
        this.translations = translations
    }

    // A null canvas only measures the content height.
    protected override fun getPreferredHeight(pageWidth: Int): Int? {
        // Maps the 540-unit content height to page pixels with an 18-unit margin on each side,
        // adding 1 to cover the truncation. Example: measured height 700 on a 576-wide page gives
        // scale (576−36)/540 = 1, so 700 + 36 = 736, returned as 737.
        return (drawContent(null) * (pageWidth - 36f) / 540f + 36f).toInt() + 1
    }

    /**
     * Nothing goes through the content drawer; the whole sheet is painted in drawOverlay.
     */
    override fun fillContent(contentCanvas: PageLayout.PageDrawer) = Unit

    /**
     * Corner marks go on first in raw page pixels. The content is then scaled to fit both width
     * and height minus 36 and centered. Example: a 576×800 page with measured height 900 gives
     * min(1.0, 764/900 ≈ 0.849), so the content is 458.4 wide and offset by 58.8 horizontally and
     * 18 vertically.
     */
    protected override fun drawOverlay(canvas: Canvas, pageWidth: Int, pageHeight: Int) {
        val widthPx = pageWidth.toFloat()
        val heightPx = pageHeight.toFloat()
        drawCornerMarks(canvas, widthPx, heightPx)
        val rawHeight = drawContent(null)
        val margin = 36f
        val scale = minOf(
            (widthPx - margin) / 540f,
            (heightPx - margin) / rawHeight
        )
        // save/restore keeps the translate and scale from affecting anything the base class draws
        // afterwards.
        canvas.save()
        canvas.translate(
            (widthPx - 540f * scale) / 2f,
            (heightPx - rawHeight * scale) / 2f
        )
        canvas.scale(scale, scale)
        drawContent(canvas)
        canvas.restore()
    }

    /**
     * The text toggle controls two sections, reference and typography. The colors section appears
     * when either CMY or RGB is on. Each section adds an 18-unit gap above its title, and the
     * returned value is the total content height.
     */
    private fun drawContent(canvas: Canvas?): Float {
        var y = drawHeader(canvas, 0f) + 16f
        y = drawWrappedText(
            canvas,
            y,
            app.getString(R.string.font_mini_proof_intro, app.getString(R.string.font_mini_proof_name)),
            11.5f,
            -14671580
        )
        if (textToggle.value == "text_yes") {
            y = drawSectionTitle(canvas, y + 18f, app.getString(R.string.font_mini_proof_section_reference))
            y = drawInfoGrid(canvas, y)
        }
        if (cmyToggle.value == "cmy_yes" || rgbToggle.value == "rgb_yes") {
            y = drawSectionTitle(canvas, y + 18f, app.getString(R.string.font_mini_proof_section_colors))
            y = drawColorSwatches(canvas, y)
        }
        if (blackToggle.value == "black_yes") {
            y = drawSectionTitle(canvas, y + 18f, app.getString(R.string.font_mini_proof_section_grayscale))
            y = drawGrayscaleRamp(canvas, y)
        }
        if (textToggle.value == "text_yes") {
            y = drawSectionTitle(canvas, y + 18f, app.getString(R.string.font_mini_proof_section_typography))
            y = drawFontSamples(canvas, y)
        }
        return drawFooter(canvas, y + 18f)
    }

    /**
     * The logo sits at x 0–40 and the title and label start at x 52. The date and version are
     * right-aligned to x 540, and a 1.5-unit accent rule at top+50 closes the block. The returned
     * top+52 sits just below that rule.
     */
    private fun drawHeader(canvas: Canvas?, top: Float): Float {
        val ink = -14671580
        val muted = -10525848
        val accent = -15374912
        logo?.let { canvas?.drawBitmap(it, null, RectF(0f, top, 40f, top + 40f), Paint(Paint.FILTER_BITMAP_FLAG)) }
        canvas?.drawText(app.getString(R.string.font_mini_proof_name), 52f, top + 22f, createTextPaint(22f, boldTypeface, ink))
        canvas?.drawText(app.getString(R.string.font_mini_proof_label), 53f, top + 38f, createTextPaint(11f, regularTypeface, muted))
        val rightPaint = createTextPaint(9f, regularTypeface, muted).apply { textAlign = Paint.Align.RIGHT }
        canvas?.drawText(getFormattedDate(), 540f, top + 20f, rightPaint)
        canvas?.drawText(app.getString(R.string.font_mini_proof_print_version, getVersionName()), 540f, top + 34f, rightPaint)
        canvas?.drawRect(0f, top + 50f, 540f, top + 51.5f, createFillPaint(accent))
        return top + 52f
    }

    /**
     * Each line's baseline sits at y + textSize, and lines advance by 1.4 × textSize (16.1 units
     * at 11.5). Text that wraps to no lines returns top unchanged.
     */
    private fun drawWrappedText(canvas: Canvas?, top: Float, text: String, textSize: Float, color: Int): Float {
        var y = top
        val paint = createTextPaint(textSize, regularTypeface, color)
        for (line in wrapLines(text, paint, 540f)) {
            canvas?.drawText(line, 0f, y + textSize, paint)
            y += textSize * 1.4f
        }
        return y
    }

    /**
     * The title is uppercased with Locale.ROOT so the result does not depend on the device locale.
     * A thin rule follows at top+14, and the section body starts at top+24.
     */
    private fun drawSectionTitle(canvas: Canvas?, top: Float, title: String): Float {
        val accent = -15374912
        val rule = -2433824
        val paint = createTextPaint(9f, mediumTypeface, accent)
        paint.letterSpacing = 0.12f
        canvas?.drawText(title.uppercase(Locale.ROOT), 0f, top + 9f, paint)
        canvas?.drawRect(0f, top + 14f, 540f, top + 14.6f, createFillPaint(rule))
        return top + 24f
    }

    /**
     * Entries flow left to right in two columns at x 0 and 282, each ellipsized to 258 units, in
     * 30-unit rows. The height is ceil(n/2) rows: two translations plus the three fixed entries
     * make 5 entries, 3 rows and 90 units.
     */
    private fun drawInfoGrid(canvas: Canvas?, top: Float): Float {
        val ink = -14671580
        val muted = -10525848
        val entries = mutableListOf<Pair<String, String>>()
        var languageIndex = 0
        for ((key, value) in translations) {
            // The first entry is shown under the language label, the others under their own key.
            if (languageIndex == 0) {
                // Blank parts are dropped before joining, so a blank key leaves only the value
                // with no stray separator.
                val detail = listOf(key, value).filter { it.isNotBlank() }.joinToString(" · ")
                entries.add(app.getString(R.string.menu_print_preview_field_language) to detail)
            } else {
                entries.add(key to value)
            }
            languageIndex++
        }
        // These three rows are always added, so the grid is drawn even when translations is empty.
        entries.add(app.getString(R.string.label_device) to getDeviceName())
        entries.add(app.getString(R.string.font_mini_proof_name) to getVersionName())
        entries.add(app.getString(R.string.font_mini_proof_date) to getFormattedDate())
        val labelPaint = createTextPaint(8f, regularTypeface, muted)
        val valuePaint = createTextPaint(10.5f, regularTypeface, ink)
        entries.forEachIndexed { index, (label, value) ->
            val column = if (index % 2 == 0) 0f else 282f
            val rowTop = top + (index / 2) * 30f
            canvas?.drawText(ellipsize(label, labelPaint, 258f), column, rowTop + 8f, labelPaint)
            canvas?.drawText(ellipsize(value, valuePaint, 258f), column, rowTop + 21f, valuePaint)
        }
        val rows = (entries.size + 1) / 2
        return top + rows * 30f
    }

    /**
     * Swatches are 40×22 and spaced 62 apart. With all toggles on there are seven, and the last
     * one spans 372–412, inside 540. Black is added only when both the black and CMY toggles are
     * on.
     */
    private fun drawColorSwatches(canvas: Canvas?, top: Float): Float {
        val muted = -10525848
        val colors = ArrayList<Pair<Int, String>>()
        if (cmyToggle.value == "cmy_yes") {
            colors.addAll(
                listOf(
                    -16732433 to app.getString(R.string.font_mini_proof_color_cyan),
                    -1310580 to app.getString(R.string.font_mini_proof_color_magenta),
                    -3584 to app.getString(R.string.font_mini_proof_color_yellow)
                )
            )
        }
        if (blackToggle.value == "black_yes" && cmyToggle.value == "cmy_yes") {
            colors.add(-16777216 to app.getString(R.string.font_mini_proof_color_black))
        }
        if (rgbToggle.value == "rgb_yes") {
            colors.addAll(
                listOf(
                    -1754827 to app.getString(R.string.font_mini_proof_color_red),
                    -12345273 to app.getString(R.string.font_mini_proof_color_green),
                    -14776091 to app.getString(R.string.font_mini_proof_color_blue)
                )
            )
        }
        val swatchPaint = createTextPaint(7.5f, regularTypeface, muted).apply { textAlign = Paint.Align.CENTER }
        colors.forEachIndexed { index, (color, label) ->
            val left = index * 62f
            canvas?.drawRoundRect(RectF(left, top, left + 40f, top + 22f), 3f, 3f, createFillPaint(color))
            canvas?.drawText(label, left + 20f, top + 32f, swatchPaint)
        }
        // The gradient strip is built and drawn only when a canvas is present. The returned
        // height, top+46, is the same in both passes, so the measured and drawn layouts match.
        val stripTop = top + 40f
        if (canvas != null) {
            val gradient = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f,
                    0f,
                    540f,
                    0f,
                    intArrayOf(
                        Color.RED,
                        Color.YELLOW,
                        Color.GREEN,
                        Color.CYAN,
                        Color.BLUE,
                        Color.MAGENTA,
                        Color.RED
                    ),
                    null,
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, stripTop, 540f, stripTop + 6f, gradient)
        }
        return stripTop + 6f
    }

    /**
     * Eleven cells each take 540/11 ≈ 49.1 units. Integer division sets the gray level: index 1
     * gives 255 − 25 = 230, index 10 gives 0. Labels run from 0% to 100% in steps of 10.
     */
    private fun drawGrayscaleRamp(canvas: Canvas?, top: Float): Float {
        val rule = -2433824
        val muted = -10525848
        val steps = 11
        val rampWidth = 540f
        val swatch = rampWidth / steps
        val textPaint = createTextPaint(7.5f, regularTypeface, muted).apply { textAlign = Paint.Align.CENTER }
        repeat(steps) { index ->
            val value = 255 - index * 255 / (steps - 1)
            val left = index * swatch
            canvas?.drawRect(left, top, (index + 1) * swatch, top + 12f, createFillPaint(Color.rgb(value, value, value)))
            canvas?.drawText("${index * 10}%", left + swatch / 2f, top + 22f, textPaint)
        }
        // The outline is drawn after the cells so it stays visible over the white first cell.
        canvas?.drawRect(0f, top, 540f, top + 12f, createStrokePaint(rule, 0.6f))
        return top + 24f
    }

    /**
     * The left column has six sample rows, each advancing size + 7, for 114 units in total.
     * Samples start at x 34 and are ellipsized to 322.4, ending by 356.4, which leaves the column
     * from 376.4 to 540 for the line-width bars and the wheel.
     */
    private fun drawFontSamples(canvas: Canvas?, top: Float): Float {
        val ink = -14671580
        val muted = -10525848
        val labels = app.getString(R.string.font_mini_proof_sizes)
        val lineWidths = floatArrayOf(0.25f, 0.5f, 1f, 2f, 4f)
        var y = top
        val labelPaint = createTextPaint(7.5f, regularTypeface, muted)
        for (size in floatArrayOf(6f, 8f, 10f, 12f, 16f, 20f)) {
            val samplePaint = createTextPaint(size, regularTypeface, ink)
            canvas?.drawText("${size.toInt()} pt", 0f, y + size, labelPaint)
            canvas?.drawText(ellipsize(labels, samplePaint, 322.40002f), 34f, y + size, samplePaint)
            y += size + 7f
        }
        canvas?.drawText(app.getString(R.string.font_mini_proof_weights), 34f, y + 10f, createTextPaint(10f, regularTypeface, ink))
        canvas?.drawText(app.getString(R.string.font_mini_proof_weight_medium), 94f, y + 10f, createTextPaint(10f, mediumTypeface, ink))
        canvas?.drawText(app.getString(R.string.font_mini_proof_weight_bold), 154f, y + 10f, createTextPaint(10f, boldTypeface, ink))
        canvas?.drawText(app.getString(R.string.font_mini_proof_weight_italic), 199f, y + 10f, createTextPaint(10f, Typeface.create(regularTypeface, Typeface.ITALIC), ink))
        // The weight samples sit on one baseline at y+10, and 18 units clear that row.
        val textBottom = y + 18f
        val swatchLeft = 376.40002f
        var swatchY = top + 4f
        lineWidths.forEach { width ->
            canvas?.drawText("$width pt".replace(".0 ", " "), swatchLeft, swatchY + 7f, labelPaint)
            canvas?.drawRect(412.40002f, swatchY + 4f - width / 2f, 540f, swatchY + 4f + width / 2f, createFillPaint(ink))
            swatchY += 13f
        }
        // The wheel is centered in the 163.6-wide right column at x 458.2. After five bar rows 13
        // apart, swatchY is top+69, so centerY is top+97 and the wheel's bottom is top+117.
        val centerX = 376.40002f + 163.59998f / 2f
        val centerY = swatchY + 8f + 20f
        val radius = 20f
        val wheelFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink
            style = Paint.Style.FILL
        }
        // Every other 10° wedge is filled.
        for (segment in 0 until 36 step 2) {
            // Angles start on the +x axis and increase clockwise because canvas y points down. The
            // loop draws 18 triangular wedges.
            val start = Math.toRadians(segment * 10.0)
            val end = Math.toRadians((segment + 1) * 10.0)
            canvas?.drawPath(
                Path().apply {
                    moveTo(centerX, centerY)
                    lineTo(Math.cos(start).toFloat() * radius + centerX, Math.sin(start).toFloat() * radius + centerY)
                    lineTo(radius * Math.cos(end).toFloat() + centerX, Math.sin(end).toFloat() * radius + centerY)
                    close()
                },
                wheelFill
            )
        }
        canvas?.drawCircle(centerX, centerY, radius, createStrokePaint(ink, 0.5f))
        // With the fixed sizes, the text column ends at top+132, below the wheel at top+117, so
        // the text side sets the section's height.
        return maxOf(textBottom, centerY + radius)
    }

    /**
     * A rule, then left- and right-aligned notes on one baseline. The right paint is a copy, so
     * setting its alignment leaves the left paint as it was.
     */
    private fun drawFooter(canvas: Canvas?, top: Float): Float {
        val muted = -10525848
        val rule = -2433824
        canvas?.drawRect(0f, top, 540f, top + 0.6f, createFillPaint(rule))
        val paint = createTextPaint(8f, regularTypeface, muted)
        canvas?.drawText(app.getString(R.string.font_mini_proof_footer_left), 0f, top + 14f, paint)
        val rightPaint = Paint(paint).apply { textAlign = Paint.Align.RIGHT }
        canvas?.drawText(app.getString(R.string.font_mini_proof_footer_right), 540f, top + 14f, rightPaint)
        return top + 16f
    }

    /**
     * Each corner gets a 14-unit L made of two strokes meeting at the page corner. These are drawn
     * in unscaled page pixels, so they mark the true page edges.
     */
    private fun drawCornerMarks(canvas: Canvas, pageWidth: Float, pageHeight: Float) {
        val len = 14f
        val paint = createStrokePaint(-6643546, 0.75f)
        canvas.drawLine(0f, 0f, len, 0f, paint)
        canvas.drawLine(0f, 0f, 0f, len, paint)
        canvas.drawLine(pageWidth, 0f, pageWidth - len, 0f, paint)
        canvas.drawLine(pageWidth, 0f, pageWidth, len, paint)
        canvas.drawLine(0f, pageHeight, len, pageHeight, paint)
        canvas.drawLine(0f, pageHeight, 0f, pageHeight - len, paint)
        canvas.drawLine(pageWidth, pageHeight, pageWidth - len, pageHeight, paint)
        canvas.drawLine(pageWidth, pageHeight, pageWidth, pageHeight - len, paint)
    }

    private fun createStrokePaint(color: Int, width: Float): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = width
        }

    private fun createFillPaint(color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }

    private fun createTextPaint(size: Float, typeface: Typeface, color: Int): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.typeface = typeface
            this.color = color
        }

    /**
     * Text that fits is returned unchanged. Otherwise characters are dropped from the end until
     * the prefix plus "…" fits. Trailing spaces are trimmed, and if nothing fits the result is
     * just "…".
     */
    private fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) {
            return text
        }
        val ellipsis = "…"
        var end = text.length
        while (end > 0 && paint.measureText(text, 0, end) + paint.measureText(ellipsis) > maxWidth) {
            end--
        }
        return text.substring(0, end).trim() + ellipsis
    }

    /**
     * Greedy wrapping on single spaces: a word that would overflow starts a new line. A word wider
     * than maxWidth is still placed alone on its line and overflows, since an empty line always
     * accepts the candidate. An empty string yields no lines.
     */
    private fun wrapLines(text: String, paint: Paint, maxWidth: Float): List<String> {
        val lines = ArrayList<String>()
        var line = ""
        for (word in text.split(" ")) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(candidate) <= maxWidth || line.isEmpty()) {
                line = candidate
            } else {
                lines.add(line)
                line = word
            }
        }
        if (line.isNotEmpty()) {
            lines.add(line)
        }
        return lines
    }

    private fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val prefix = manufacturer.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
        val model = Build.MODEL
        // The manufacturer prefix is skipped when the model already begins with it, ignoring case.
        // For example, manufacturer "abc" with model "Abc Z1" gives "Abc Z1", while model "Z1"
        // gives "Abc Z1".
        val name = if (model.startsWith(manufacturer, ignoreCase = true)) model else "$prefix $model"
        return "$name · Android ${Build.VERSION.RELEASE}"
    }

    /**
     * Long date and short time in the default locale, taken from the current time on each call.
     * The header and the grid each call this separately.
     */
    private fun getFormattedDate(): String =
        DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(Date())

    /**
     * Returns a fixed string shown both in the header's version line and in the info grid.
     */
    private fun getVersionName(): String = "14.9.7 (6301.1)"

    companion object
}
