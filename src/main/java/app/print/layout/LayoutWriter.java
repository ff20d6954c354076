/*
 * Lays out drawing calls into pages of fixed-width columns, turning each call into positioned
 * text, line, rectangle and bitmap items on the current PageLayout.PageContent. The cursor
 * (columnX, y), the current page and the finished page list live in Ref holders and a list owned
 * by the caller, so the caller reads the final cursor and collects the last page after the drawing
 * calls end. Each draw method scales its point sizes by scale, asks wrapColumn to make room for
 * the block before adding items, and then advances y. A maxHeight of -1 means an unbounded column:
 * nothing wraps and everything lands on the first page.
 */
package app.print.layout;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * Stored coordinates are in points relative to the top-left corner of the content area; sizes
 * passed in are multiplied by scale first.
 */
public final class LayoutWriter implements PageLayout.PageDrawer {
    /**
     * Font-size factor chosen in PageLayout.onRender, applied to every point value a caller
     * passes, including gaps, paddings and image heights.
     */
    final float scale;
    final int columnWidth;
    /**
     * Holds the PageContent that new items go into; wrapColumn replaces it when a page fills.
     */
    final ObjectRef contentRef;
    /**
     * Left edge of the current column; steps by gap + columnWidth.
     */
    final IntRef columnX;
    /**
     * Top of the free space in the current column; blocks start here and text baselines sit one
     * text size below it.
     */
    final IntRef y;
    /**
     * Column height in points, or -1 for no limit.
     */
    final int maxHeight;
    final int gap;
    /**
     * Full content width; once columnX reaches it, the page is complete.
     */
    final int totalWidth;
    /**
     * Finished pages in order; the page still being filled is not in this list until the caller
     * adds it.
     */
    final List pages;

    LayoutWriter(float scale, int columnWidth, ObjectRef contentRef, IntRef columnX, IntRef y, int maxHeight, int gap, int totalWidth, List pages) {
        this.scale = scale;
        this.columnWidth = columnWidth;
        this.contentRef = contentRef;
        this.columnX = columnX;
        this.y = y;
        this.maxHeight = maxHeight;
        this.gap = gap;
        this.totalWidth = totalWidth;
        this.pages = pages;
    }

    // Moves to the next column, or to a new page, when a block of the given height does not fit
    private final void wrapColumn(int height) {
        // With maxHeight -1 there is no bottom, so y only grows and no page is ever added here.
        if (this.maxHeight != -1) {
            IntRef currentY = this.y;
            // The move happens at most once per call, so a block taller than maxHeight is still
            // placed, from the top of the next column, and runs past the bottom.
            if (currentY.element + height > this.maxHeight) {
                currentY.element = 0;
                IntRef currentX = this.columnX;
                // Example: width 500, gap 14 and columnWidth 243 give columns at 0 and 257; the
                // next step reaches 514, which is at least 500, so a new page starts.
                currentX.element += this.gap + this.columnWidth;
                if (currentX.element >= this.totalWidth) {
                    currentX.element = 0;
                    // The filled page goes into pages before the holder is replaced, so the items
                    // already added stay with it.
                    this.pages.add(this.contentRef.element);
                    this.contentRef.element = new PageLayout.PageContent();
                }
            }
        }
    }

    // Splits the text into lines no wider than maxWidth, breaking words that are too long by character
    private final List<String> wrapText(String text, int textSize, int fontStyle, int maxWidth) {
        // Measures in the same point units as maxWidth, with the size and typeface the text will
        // be drawn with.
        Paint paint = DriverCatalog.Companion.createPaint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(-16777216);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.defaultFromStyle(fontStyle));
        List<String> result = new ArrayList<>();
        // Each newline-separated line is wrapped on its own; an empty line stays as an empty entry
        // so blank lines keep their height.
        for (String line : StringsKt.split(text, new String[]{"\n"}, false, 0)) {
            if (line.length() <= 0) {
                result.add(line);
            } else {
                String empty = "";
                String current = "";
                for (String word : StringsKt.split(line, new String[]{" "}, false, 0)) {
                    // The separating space is added before measuring, so a line flushed by the
                    // next branch ends with that space.
                    if (current.length() > 0) {
                        current = current + " ";
                    }
                    String candidate = current + word;
                    if (paint.measureText(candidate) <= maxWidth) {
                        current = candidate;
                    } else if (paint.measureText(word) <= maxWidth) {
                        result.add(current);
                        current = word;
                    } else {
                        // A word wider than maxWidth is cut by character, filling the current line
                        // first. Example: with room for four characters and an empty line,
                        // abcdefghij gives abcd and efgh, and ij stays in current so following
                        // words can join it.
                        while (word.length() > 0) {
                            while (word.length() > 0 && paint.measureText(current + StringsKt.first(word)) <= maxWidth) {
                                current = current + StringsKt.first(word);
                                word = StringsKt.drop(word, 1);
                            }
                            // If not even one character fits, one is taken anyway, so word always
                            // shrinks and the loop ends.
                            if (current.length() == 0) {
                                current = current + StringsKt.first(word);
                                word = StringsKt.drop(word, 1);
                            }
                            if (word.length() > 0) {
                                result.add(current);
                                current = empty;
                            }
                        }
                    }
                }
                // Emits the last partial line of this input line.
                if (current.length() > 0) {
                    result.add(current);
                }
            }
        }
        return result;
    }

    /**
     * Each wrapped line is placed on its own, so a paragraph may break across columns and pages.
     * Unlike drawHeading, carriage returns and tabs are not replaced here.
     */
    @Override
    public void drawText(String text, int fontPt, int fontStyle, int indentPt) {
        Intrinsics.checkNotNullParameter(text, "text");
        // Example: fontPt 12 at scale 0.7 gives size 8, since the cast truncates 8.4.
        int size = (int) (fontPt * this.scale);
        for (String line : wrapText(text, size, fontStyle, this.columnWidth - ((int) (indentPt * this.scale)))) {
            // Each line reserves only its own height; the gap skipSpace adds afterwards is not
            // reserved.
            wrapColumn(size);
            ((PageLayout.PageContent) this.contentRef.element).getTexts().add(new PageLayout.PageContent.TextItem(line, size, fontStyle, this.columnX.element + ((int) (indentPt * this.scale)), this.y.element + size));
            this.y.element += size;
            // Adds the 3-point line gap, which skipSpace drops when it would reach the column
            // bottom.
            skipSpace(3);
        }
    }

    /**
     * At the top of a column (y 0) it does nothing, so columns and pages never start with blank
     * space. Space that would reach maxHeight is dropped rather than forcing a wrap; the next
     * block's wrapColumn decides that.
     */
    @Override
    public void skipSpace(int heightPt) {
        IntRef currentY = this.y;
        if (currentY.element <= 0) {
            return;
        }
        int space = (int) (heightPt * this.scale);
        if (this.maxHeight == -1 || currentY.element + space < this.maxHeight) {
            currentY.element += space;
        }
    }

    /**
     * The heading and its underline are kept together: wrapColumn is asked once for the combined
     * height before any line is placed.
     */
    @Override
    public void drawHeading(String text, int fontPt, int fontStyle) {
        Intrinsics.checkNotNullParameter(text, "text");
        int size = (int) (fontPt * this.scale);
        List<String> lines = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), size, fontStyle, this.columnWidth);
        int lineGap = (int) (3 * this.scale);
        int extraLines = lines.size() - 1;
        int lineStep = size + lineGap;
        // Example: fontPt 20 at scale 0.7 with two lines gives size 14, lineGap 2, lineStep 16,
        // textHeight 30, topPad 3 and underline 1, so the block is 34 high.
        int textHeight = size + extraLines * lineStep;
        int topPad = (int) (5 * this.scale);
        int underlineHeight = (int) (2 * this.scale);
        int blockHeight = textHeight + topPad + underlineHeight;
        wrapColumn(blockHeight);
        int index = 0;
        for (String line : lines) {
            ((PageLayout.PageContent) this.contentRef.element).getTexts().add(new PageLayout.PageContent.TextItem(line, size, fontStyle, this.columnX.element, this.y.element + index * lineStep + size));
            index++;
        }
        // The underline is centered in its reserved strip and spans the whole column width; in the
        // example above it sits at y + 33.
        int underlineY = this.y.element + textHeight + topPad + (underlineHeight / 2);
        ((PageLayout.PageContent) this.contentRef.element).getLines().add(new PageLayout.PageContent.LineItem(this.columnX.element, underlineY, this.columnX.element + this.columnWidth, underlineY, underlineHeight));
        this.y.element += blockHeight;
    }

    /**
     * Places bitmaps in rows of one fixed height, each scaled to keep its aspect ratio, starting a
     * new row when the next one would pass the column width.
     */
    @Override
    public void drawBitmaps(List bitmaps) {
        Intrinsics.checkNotNullParameter(bitmaps, "bitmaps");
        int rowHeight = (int) (160 * this.scale);
        int spacing = (int) (5 * this.scale);
        wrapColumn(rowHeight);
        int offsetX = 0;
        for (Bitmap bitmap : (List<Bitmap>) bitmaps) {
            // Example: at scale 0.7 the row is 112 high, so a 400 by 300 bitmap becomes 149 wide
            // after integer division.
            int width = (bitmap.getWidth() * rowHeight) / bitmap.getHeight();
            if (offsetX + width > this.columnWidth) {
                // A new row moves down by the row height plus spacing and may itself move to the
                // next column or page.
                this.y.element += rowHeight + spacing;
                wrapColumn(rowHeight);
                offsetX = 0;
            }
            ((PageLayout.PageContent) this.contentRef.element).getBitmaps().add(new PageLayout.PageContent.BitmapItem(this.columnX.element + offsetX, this.y.element, this.columnX.element + offsetX + width, this.y.element + rowHeight, bitmap));
            offsetX += width + spacing;
        }
        // Only the last filled row adds its height, with no trailing spacing; an empty list still
        // calls wrapColumn once but adds no height.
        if (offsetX > 0) {
            this.y.element += rowHeight;
        }
    }

    /**
     * Draws a filled rectangle at the column's left edge with wrapped text beside it, the text
     * limited to the width left after the box and an 8-point padding.
     */
    @Override
    public void drawBoxedText(int color, int boxWidth, int boxHeight, String text, int fontPt, int fontStyle) {
        Intrinsics.checkNotNullParameter(text, "text");
        int boxW = (int) (boxWidth * this.scale);
        int boxH = (int) (boxHeight * this.scale);
        int textSize = (int) (fontPt * this.scale);
        int padding = (int) (8 * this.scale);
        List<String> listWrapText = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), textSize, fontStyle, this.columnWidth - (boxW + padding));
        int lineGap = (int) (3 * this.scale);
        int textHeight = ((listWrapText.size() - 1) * (lineGap + textSize)) + textSize;
        // When the box is taller than one text line, the first line is centered against the box;
        // otherwise the box is centered on the first line. The block height is whichever bottom is
        // lower.
        boolean boxTaller = boxH > textSize;
        int textTop = boxTaller ? (boxH / 2) - (textSize / 2) : 0;
        int boxTop = boxTaller ? 0 : (textSize / 2) - (boxH / 2);
        // Example: scale 1, a 20 by 20 box and font 10 give textTop 5, boxTop 0 and, for one line,
        // height max(20, 15) = 20; the baseline sits at y + 15.
        int height = Math.max(boxTop + boxH, textTop + textHeight);
        wrapColumn(height);
        ((PageLayout.PageContent) this.contentRef.element).getRects().add(new PageLayout.PageContent.RectItem(this.columnX.element, this.y.element + boxTop, this.columnX.element + boxW, this.y.element + boxTop + boxH, color));
        int index = 0;
        for (String line : listWrapText) {
            ((PageLayout.PageContent) this.contentRef.element).getTexts().add(new PageLayout.PageContent.TextItem(line, textSize, fontStyle, this.columnX.element + boxW + padding, this.y.element + textTop + (((lineGap + textSize) * index) + textSize)));
            index++;
        }
        this.y.element += height;
    }

    /**
     * Same layout as drawBoxedText with a bitmap in place of the rectangle; the bitmap is
     * stretched to the given scaled size.
     */
    @Override
    public void drawImageWithText(Bitmap bitmap, int bitmapWidth, int bitmapHeight, String text, int fontPt, int fontStyle) {
        Intrinsics.checkNotNullParameter(text, "text");
        int imageW = (int) (bitmapWidth * this.scale);
        int imageH = (int) (bitmapHeight * this.scale);
        int textSize = (int) (fontPt * this.scale);
        int padding = (int) (8 * this.scale);
        List<String> listWrapText = wrapText(StringsKt.replace(StringsKt.replace(text, "\r\n", "\n", false), "\t", " ", false), textSize, fontStyle, this.columnWidth - (imageW + padding));
        int lineGap = (int) (3 * this.scale);
        int textHeight = ((listWrapText.size() - 1) * (lineGap + textSize)) + textSize;
        boolean imageTaller = imageH > textSize;
        int textTop = imageTaller ? (imageH / 2) - (textSize / 2) : 0;
        int imageTop = imageTaller ? 0 : (textSize / 2) - (imageH / 2);
        int height = Math.max(imageTop + imageH, textTop + textHeight);
        wrapColumn(height);
        // With a null bitmap the image space is still reserved, so the text stays indented as if
        // the image were there.
        if (bitmap != null) {
            ((PageLayout.PageContent) this.contentRef.element).getBitmaps().add(new PageLayout.PageContent.BitmapItem(this.columnX.element, this.y.element + imageTop, this.columnX.element + imageW, this.y.element + imageTop + imageH, bitmap));
        }
        int index = 0;
        for (String line : listWrapText) {
            ((PageLayout.PageContent) this.contentRef.element).getTexts().add(new PageLayout.PageContent.TextItem(line, textSize, fontStyle, this.columnX.element + imageW + padding, this.y.element + textTop + (((lineGap + textSize) * index) + textSize)));
            index++;
        }
        this.y.element += height;
    }
}
