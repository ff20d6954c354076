/*
 * Turns a subclass's content into printable page bitmaps. It offers five options; onRender derives
 * the page size, margins, column count and font scale from them and the paper, then either lays
 * out the subclass's fillContent calls through a LayoutWriter into PageContent pages, or, when
 * getPreferredHeight returns a value, draws one page through drawOverlay. Layout is in points;
 * each page is recorded as a Picture at the larger printer resolution, placed inside the margins
 * of a full-page Picture, and cut into bitmaps on request, turned a quarter turn in landscape. A
 * paper height of -1 means unknown length, and the page then grows to fit.
 */
package app.print.layout;

import kotlin.Pair;
import kotlin.Unit;

import app.printing.PreviewRenderer;
import app.printing.Units;

import kotlin.collections.CollectionsKt;

import options.MediaList;
import options.ResolutionList;

import kotlin.jvm.internal.Ref.IntRef;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public abstract class PageLayout extends DriverCatalog {
    private final DriverCatalog.DriverOption fontSize;
    private final DriverCatalog.DriverOption orientation;
    private final DriverCatalog.DriverOption margin;
    private final DriverCatalog.DriverOption columns;
    private final DriverCatalog.DriverOption contentArea;
    /**
     * Returned by getOptions in this order.
     */
    private final List<DriverCatalog.DriverOption> settings;

    /**
     * Called once per render from layoutPages with a LayoutWriter; not called when
     * getPreferredHeight returns a value.
     */
    protected abstract void fillContent(PageDrawer pageDrawer);

    public PageLayout(String source) {
        super(source);
        Intrinsics.checkNotNullParameter(source, "source");
        // Each option gets a key, its allowed values and a default; onRender matches these exact
        // strings, so renaming a value here changes which branch it takes there.
        DriverCatalog.DriverOption fontSize = new DriverCatalog.DriverOption("font_size", new String[]{"font_size_small", "font_size_normal", "font_size_large"}, "font_size_normal");
        this.fontSize = fontSize;
        DriverCatalog.DriverOption orientation = new DriverCatalog.DriverOption("orientation", new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"}, "orientation_auto");
        this.orientation = orientation;
        DriverCatalog.DriverOption margin = new DriverCatalog.DriverOption("margin", new String[]{"margin_zero", "margin_quarter", "margin_third", "margin_half"}, "margin_third");
        this.margin = margin;
        DriverCatalog.DriverOption columns = new DriverCatalog.DriverOption("columns", new String[]{"columns_1", "columns_2", "columns_3", "columns_4", "columns_5"}, "columns_1");
        this.columns = columns;
        DriverCatalog.DriverOption contentArea = new DriverCatalog.DriverOption("content_area", new String[]{"content_area_paper_fully", "content_area_paper_content_area"}, "content_area_paper_content_area");
        this.contentArea = contentArea;
        this.settings = CollectionsKt.listOf(new DriverCatalog.DriverOption[]{fontSize, orientation, margin, columns, contentArea});
    }

    protected final DriverCatalog.DriverOption getFontSize() {
        return this.fontSize;
    }

    protected final DriverCatalog.DriverOption getOrientation() {
        return this.orientation;
    }

    public final DriverCatalog.DriverOption getMargin() {
        return this.margin;
    }

    protected final DriverCatalog.DriverOption getColumns() {
        return this.columns;
    }

    protected final DriverCatalog.DriverOption getContentArea() {
        return this.contentArea;
    }

    /**
     * A non-null result switches onRender to a single page drawn by drawOverlay; null, the
     * default, means column layout of fillContent. The returned height is used only when the
     * paper's height is unknown; otherwise the paper fixes it.
     */
    protected Integer getPreferredHeight(int widthPt) {
        return null;
    }

    /**
     * Draws nothing by default. The canvas is scaled so drawing is in points over a widthPt by
     * heightPt area.
     */
    protected void drawOverlay(Canvas canvas, int widthPt, int heightPt) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
    }

    @Override
    public List getOptions() {
        return this.settings;
    }

    /**
     * Works out the rotated page size, margins, column count and font scale, produces the pages,
     * and asks the renderer for pageCount pages, each drawn by renderPage when the callback is
     * invoked with its index.
     */
    @Override
    public void onRender(final MediaList.MediaSize paper, final ResolutionList.Resolution printout, final PreviewRenderer.TileRequest renderPagesConsumer) {
        int width;
        int height;
        boolean landscape;
        float fontScale;
        int pageHeight;
        final int renderHeight;
        final int imageMax;
        int maxHeight;
        int imageShort;
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        // The content is turned when the chosen orientation does not match the paper; paper of unknown height is never turned
        if (paper.height != -1) {
            String orientationValue = this.orientation.getValue();
            int orientationHash = orientationValue.hashCode();
            // The hash is compared first and then the exact string. The result is landscape only
            // for portrait on paper wider than tall, or landscape on paper taller than wide; auto
            // and any other value keep the paper's own orientation.
            if (orientationHash != -1546026710) {
                if (orientationHash != -383983860) {
                    if (orientationHash == 1622590142) {
                        orientationValue.equals("orientation_auto");
                    }
                    landscape = false;
                } else if (!orientationValue.equals("orientation_landscape") || paper.height <= paper.width) {
                    landscape = false;
                } else {
                    landscape = true;
                }
            } else if (!orientationValue.equals("orientation_portrait") || paper.width <= paper.height) {
                landscape = false;
            } else {
                landscape = true;
            }
        } else {
            landscape = false;
        }
        // Width and height describe the page as laid out, swapped from the paper in landscape.
        if (landscape) {
            width = paper.height;
        } else {
            width = paper.width;
        }
        if (landscape) {
            height = paper.width;
        } else {
            height = paper.height;
        }
        int margin = DriverCatalog.DriverOption.Companion.toMarginPoints(this.margin.getValue());
        int areaLeft = 0;
        int areaTop = 0;
        int areaRight = 0;
        int areaBottom = 0;
        String leftArea = this.contentArea.getValue();
        // With the paper's content area, the paper's own margins are added to the chosen margin.
        // In landscape the paper edges are taken a quarter turn round: left from top, top from
        // right, right from bottom and bottom from left.
        if (Intrinsics.areEqual(leftArea, "content_area_paper_content_area")) {
            areaLeft = landscape ? paper.topMargin : paper.leftMargin;
        } else if (Intrinsics.areEqual(leftArea, "content_area_paper_fully")) {
            areaLeft = 0;
        }
        int marginLeft = areaLeft + margin;
        String topArea = this.contentArea.getValue();
        if (Intrinsics.areEqual(topArea, "content_area_paper_content_area")) {
            areaTop = landscape ? paper.rightMargin : paper.topMargin;
        } else if (Intrinsics.areEqual(topArea, "content_area_paper_fully")) {
            areaTop = 0;
        }
        int marginTop = areaTop + margin;
        int remainingWidth = width - marginLeft;
        String rightArea = this.contentArea.getValue();
        if (Intrinsics.areEqual(rightArea, "content_area_paper_content_area")) {
            areaRight = landscape ? paper.bottomMargin : paper.rightMargin;
        } else if (Intrinsics.areEqual(rightArea, "content_area_paper_fully")) {
            areaRight = 0;
        }
        // Example: portrait paper 612 wide with 18-point side margins and a chosen margin of 24
        // points gives widthPt 612 - 42 - 42 = 528.
        final int widthPt = remainingWidth - areaRight - margin;
        String bottomArea = this.contentArea.getValue();
        if (Intrinsics.areEqual(bottomArea, "content_area_paper_content_area")) {
            areaBottom = landscape ? paper.leftMargin : paper.bottomMargin;
        } else if (Intrinsics.areEqual(bottomArea, "content_area_paper_fully")) {
            areaBottom = 0;
        }
        int marginBottom = areaBottom + margin;
        // -1 carries the unknown paper length into the layout as an unbounded column.
        int contentHeight = height != -1 ? (height - marginTop) - marginBottom : -1;
        int columnCount = 0;
        switch (this.columns.getValue()) {
            case "columns_1":
                columnCount = 1;
                break;
            case "columns_2":
                columnCount = 2;
                break;
            case "columns_3":
                columnCount = 3;
                break;
            case "columns_4":
                columnCount = 4;
                break;
            case "columns_5":
                columnCount = 5;
                break;
            default:
                break;
        }
        String fontSizeValue = this.fontSize.getValue();
        int fontSizeHash = fontSizeValue.hashCode();
        // The font scale multiplies every point size in the layout: 0.5 small, 0.7 normal, 1.0
        // large, and 0 for any other value.
        if (fontSizeHash != -1951331475) {
            if (fontSizeHash != -1944525511) {
                if (fontSizeHash == -291540235 && fontSizeValue.equals("font_size_normal")) {
                    fontScale = 0.7f;
                } else {
                    fontScale = 0.0f;
                }
            } else if (fontSizeValue.equals("font_size_small")) {
                fontScale = 0.5f;
            } else {
                fontScale = 0.0f;
            }
        } else if (fontSizeValue.equals("font_size_large")) {
            fontScale = 1.0f;
        } else {
            fontScale = 0.0f;
        }
        final Integer preferredHeight = getPreferredHeight(widthPt);
        // The pair holds the pages and a content height: the final cursor y from layoutPages, or
        // the preferred height with no pages.
        Pair pagesAndHeight = preferredHeight != null ? new Pair(CollectionsKt.emptyList(), preferredHeight) : layoutPages(widthPt, contentHeight, columnCount, fontScale);
        final List pages = (List) pagesAndHeight.getFirst();
        int length = ((Number) pagesAndHeight.getSecond()).intValue();
        // The overlay path always yields one page; otherwise a layout that drew nothing gives zero
        // pages.
        int pageCount = preferredHeight != null ? 1 : pages.size();
        // For paper of unknown length the measured content height becomes the content height, and
        // the page height adds the top and bottom margins to it.
        if (contentHeight == -1) {
            contentHeight = length;
        }
        if (height == -1) {
            pageHeight = contentHeight + marginTop + marginBottom;
        } else {
            pageHeight = height;
        }
        // renderHeight is the page's extent along the paper's own height axis, which in landscape
        // is the laid-out width.
        if (landscape) {
            renderHeight = width;
        } else {
            renderHeight = pageHeight;
        }
        // Content pictures are recorded at the larger of the two resolutions and later stretched
        // to fit each axis.
        imageMax = Math.max(printout.xDpi, printout.yDpi);
        // maxHeight holds the resolution for horizontal page values and imageShort the one for
        // vertical values; they swap in landscape because the laid-out width then runs along the
        // paper's height.
        if (landscape) {
            maxHeight = printout.yDpi;
        } else {
            maxHeight = printout.xDpi;
        }
        if (landscape) {
            imageShort = printout.xDpi;
        } else {
            imageShort = printout.yDpi;
        }
        // These sizes and offsets are dots in the laid-out frame, rotated from the paper in
        // landscape.
        final int pixelWidth = Units.pointsToDots(width, maxHeight);
        final int pixelHeight = Units.pointsToDots(pageHeight, imageShort);
        final int pixelLeft = Units.pointsToDots(marginLeft, maxHeight);
        final int pixelTop = Units.pointsToDots(marginTop, imageShort);
        final int pixelContentWidth = Units.pointsToDots(widthPt, maxHeight);
        final int pixelContentHeight = Units.pointsToDots(contentHeight, imageShort);
        // Captures contentHeight after it may have been replaced by the measured height.
        final int layoutHeight = contentHeight;
        final boolean landscape2 = landscape;
        // Every callback reuses the pages list computed once above, so pages are not laid out
        // again per call.
        renderPagesConsumer.requestTile(pageCount, pageCount, renderHeight,
                (pageIndex, tileConsumer) -> renderPage(pixelWidth, pixelHeight, preferredHeight, this, widthPt, layoutHeight, imageMax, pages, pixelLeft, pixelTop, pixelContentWidth, pixelContentHeight, landscape2, pageIndex, tileConsumer));
    }

    /**
     * Records a full-page Picture in dots and draws the page's content into the margin rectangle.
     * The content Picture uses one resolution for both axes, so drawing it into a destination Rect
     * stretches it to the per-axis dot counts. In the overlay path pages is empty and pageIndex is
     * not used.
     */
    private static final void renderPage(int pixelWidth, int pixelHeight, Integer preferredHeight, PageLayout pageLayout, int widthPt, int heightPt, int resolution, List pages, int pixelLeft, int pixelTop, int pixelContentWidth, int pixelContentHeight, boolean landscape, int pageIndex, PreviewRenderer.PageCallback tileConsumer) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(pixelWidth, pixelHeight);
        Intrinsics.checkNotNullExpressionValue(canvas, "beginRecording(...)");
        canvas.drawPicture(preferredHeight != null ? pageLayout.recordPage(widthPt, heightPt, resolution) : ((PageContent) pages.get(pageIndex)).toPicture(widthPt, heightPt, resolution),
                new Rect(pixelLeft, pixelTop, pixelLeft + pixelContentWidth, pixelTop + pixelContentHeight));
        picture.endRecording();
        // The tile factory keeps the recorded picture, so every tile the consumer asks for is cut
        // from the same page without drawing the content again.
        tileConsumer.onPage(landscape, (left, top, right, bottom) -> createTileBitmap(landscape, pixelHeight, picture, left, top, right, bottom));
    }

    /**
     * Renders the part of the page between left, top, right and bottom into a new bitmap of
     * exactly that size. In landscape the canvas is turned 90 degrees and shifted so tile pixel
     * (dx, dy) shows picture point (top + dy, pageHeight - left - dx): tile coordinates follow the
     * paper's own frame while the picture follows the laid-out frame.
     */
    private static final Bitmap createTileBitmap(boolean landscape, int pageHeight, Picture picture, int left, int top, int right, int bottom) {
        Bitmap bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.rotate(landscape ? 90.0f : 0.0f);
        canvas.translate(0.0f, landscape ? -(float) bitmap.getWidth() : 0.0f);
        // Fills the whole tile first so parts the picture does not cover come out as a solid
        // background instead of transparent.
        canvas.drawColor(-1);
        canvas.translate(-(float) (landscape ? top : left), -(float) (landscape ? pageHeight - right : top));
        canvas.drawPicture(picture);
        return bitmap;
    }

    private final Pair layoutPages(int width, int height, int columns, float fontScale) {
        int gap = (int) (20 * fontScale);
        // The width is split into equal columns after the gaps. Example: width 500, two columns
        // and scale 0.7 give gap 14 and colWidth (500 - 14) / 2 = 243.
        int colWidth = (width - (columns - 1) * gap) / columns;
        List pages = new ArrayList();
        // These holders are shared with the LayoutWriter, which advances them and swaps pages;
        // this method reads them back after fillContent returns.
        ObjectRef currentPage = new ObjectRef();
        currentPage.element = new PageContent();
        IntRef columnX = new IntRef();
        IntRef y = new IntRef();
        fillContent(new LayoutWriter(fontScale, colWidth, currentPage, columnX, y, height, gap, width, pages));
        // The last page is kept only if the cursor left the origin, so a layout that drew nothing
        // adds no page.
        if (columnX.element > 0 || y.element > 0) {
            pages.add(currentPage.element);
        }
        // The second value is the final y, the used height of the last column; with an unbounded
        // column that is the height of all content.
        return new Pair(CollectionsKt.toList(pages), Integer.valueOf(y.element));
    }

    /**
     * Records drawOverlay into a Picture sized in dots at maxResolution, with the canvas scaled by
     * maxResolution / 72 so the overlay draws in points; at 300 dpi the factor is about 4.17.
     */
    private final Picture recordPage(int width, int height, int maxResolution) {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Units.pointsToDots(width, maxResolution), Units.pointsToDots(height, maxResolution));
        Intrinsics.checkNotNullExpressionValue(canvas, "beginRecording(...)");
        float f = maxResolution / 72.0f;
        canvas.scale(f, f);
        drawOverlay(canvas, width, height);
        picture.endRecording();
        return picture;
    }

    /**
     * One page's display list in points, relative to the content area's top-left. toPicture draws
     * it by kind, texts, then lines, then rectangles, then bitmaps, so rectangles and bitmaps
     * cover texts and lines whatever order they were added in.
     */
    static final class PageContent {
        private final List texts = new ArrayList();
        private final List lines = new ArrayList();
        private final List rects = new ArrayList();
        private final List bitmaps = new ArrayList();

        /**
         * When drawn, the whole bitmap is stretched into the box from left, top to right, bottom.
         */
        public static final class BitmapItem {
            private final Bitmap bitmap;
            private final int bottom;
            private final int left;
            private final int right;
            private final int top;

            public BitmapItem(int left, int top, int right, int bottom, Bitmap bitmap) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
                this.bitmap = bitmap;
            }

            public final Bitmap getBitmap() {
                return this.bitmap;
            }

            public final int getBottom() {
                return this.bottom;
            }

            public final int getLeft() {
                return this.left;
            }

            public final int getRight() {
                return this.right;
            }

            public final int getTop() {
                return this.top;
            }
        }

        /**
         * x and y give the start of the text baseline, as toPicture passes them to
         * Canvas.drawText.
         */
        public static final class TextItem {
            private final int style;
            private final String text;
            private final int textSize;
            private final int x;
            private final int y;

            public TextItem(String text, int textSize, int style, int x, int y) {
                Intrinsics.checkNotNullParameter(text, "text");
                this.text = text;
                this.textSize = textSize;
                this.style = style;
                this.x = x;
                this.y = y;
            }

            public final int getTextSize() {
                return this.textSize;
            }

            public final int getStyle() {
                return this.style;
            }

            public final String getText() {
                return this.text;
            }

            public final int getX() {
                return this.x;
            }

            public final int getY() {
                return this.y;
            }
        }

        /**
         * A straight stroke from (x1, y1) to (x2, y2) whose strokeWidth is in points like the
         * coordinates.
         */
        public static final class LineItem {
            private final int strokeWidth;
            private final int x1;
            private final int x2;
            private final int y1;
            private final int y2;

            public LineItem(int x1, int y1, int x2, int y2, int strokeWidth) {
                this.x1 = x1;
                this.y1 = y1;
                this.x2 = x2;
                this.y2 = y2;
                this.strokeWidth = strokeWidth;
            }

            public final int getX1() {
                return this.x1;
            }

            public final int getY1() {
                return this.y1;
            }

            public final int getX2() {
                return this.x2;
            }

            public final int getY2() {
                return this.y2;
            }

            public final int getStrokeWidth() {
                return this.strokeWidth;
            }
        }

        /**
         * A filled rectangle; color is an Android color int applied as given.
         */
        public static final class RectItem {
            private final int bottom;
            private final int color;
            private final int left;
            private final int right;
            private final int top;

            public RectItem(int left, int top, int right, int bottom, int color) {
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
                this.color = color;
            }

            public final int getBottom() {
                return this.bottom;
            }

            public final int getColor() {
                return this.color;
            }

            public final int getLeft() {
                return this.left;
            }

            public final int getRight() {
                return this.right;
            }

            public final int getTop() {
                return this.top;
            }
        }

        public final List getBitmaps() {
            return this.bitmaps;
        }

        public final List getLines() {
            return this.lines;
        }

        public final List getRects() {
            return this.rects;
        }

        public final List getTexts() {
            return this.texts;
        }

        /**
         * Converts every point value with Units.pointsToDots at maxResolution; the picture covers
         * width by height points, and renderPage then scales it into the page.
         */
        public final Picture toPicture(int width, int height, int maxResolution) {
            Picture picture = new Picture();
            Canvas canvas = picture.beginRecording(Units.pointsToDots(width, maxResolution), Units.pointsToDots(height, maxResolution));
            Intrinsics.checkNotNullExpressionValue(canvas, "beginRecording(...)");
            Paint paint = DriverCatalog.Companion.createPaint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-16777216);
            // One paint serves all texts; its size and typeface are set again for each item.
            for (TextItem textItem : (List<TextItem>) this.texts) {
                paint.setTextSize(Units.pointsToDots(textItem.getTextSize(), maxResolution));
                paint.setTypeface(Typeface.defaultFromStyle(textItem.getStyle()));
                canvas.drawText(textItem.getText(), Units.pointsToDots(textItem.getX(), maxResolution), Units.pointsToDots(textItem.getY(), maxResolution), paint);
            }
            for (LineItem lineItem : (List<LineItem>) this.lines) {
                float startX = Units.pointsToDots(lineItem.getX1(), maxResolution);
                float startY = Units.pointsToDots(lineItem.getY1(), maxResolution);
                float stopX = Units.pointsToDots(lineItem.getX2(), maxResolution);
                float stopY = Units.pointsToDots(lineItem.getY2(), maxResolution);
                // Each line gets its own paint so its stroke width is set on its own.
                Paint linePaint = DriverCatalog.Companion.createPaint();
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(-16777216);
                linePaint.setStrokeWidth(Units.pointsToDots(lineItem.getStrokeWidth(), maxResolution));
                Unit unit = Unit.INSTANCE;
                canvas.drawLine(startX, startY, stopX, stopY, linePaint);
            }
            for (RectItem rectItem : (List<RectItem>) this.rects) {
                float left = Units.pointsToDots(rectItem.getLeft(), maxResolution);
                float top = Units.pointsToDots(rectItem.getTop(), maxResolution);
                float right = Units.pointsToDots(rectItem.getRight(), maxResolution);
                float bottom = Units.pointsToDots(rectItem.getBottom(), maxResolution);
                Paint rectPaint = DriverCatalog.Companion.createPaint();
                rectPaint.setStyle(Paint.Style.FILL);
                rectPaint.setColor(rectItem.getColor());
                Unit unit = Unit.INSTANCE;
                canvas.drawRect(left, top, right, bottom, rectPaint);
            }
            for (BitmapItem bitmapItem : (List<BitmapItem>) this.bitmaps) {
                // The source rect covers the whole bitmap, so all of it is drawn into the
                // destination box.
                canvas.drawBitmap(bitmapItem.getBitmap(), new Rect(0, 0, bitmapItem.getBitmap().getWidth(), bitmapItem.getBitmap().getHeight()), new RectF(Units.pointsToDots(bitmapItem.getLeft(), maxResolution), Units.pointsToDots(bitmapItem.getTop(), maxResolution), Units.pointsToDots(bitmapItem.getRight(), maxResolution), Units.pointsToDots(bitmapItem.getBottom(), maxResolution)), null);
            }
            picture.endRecording();
            return picture;
        }
    }

    /**
     * Sizes are given in points before the font scale; LayoutWriter applies the scale.
     */
    protected interface PageDrawer {
        void skipSpace(int heightPt);

        void drawBoxedText(int color, int width, int height, String text, int fontSize, int fontStyle);

        void drawHeading(String text, int fontSize, int fontStyle);

        void drawImageWithText(Bitmap bitmap, int width, int height, String text, int fontSize, int fontStyle);

        void drawText(String text, int fontSize, int fontStyle, int margin);

        void drawBitmaps(List bitmaps);

        /**
         * Bridge for calling drawText with its margin left out: bit value 8 in defaultsMask marks
         * the fourth argument as missing, so margin becomes 0. A non-null handler is refused with
         * an exception.
         */
        abstract class DrawTextDefaults {
            public static void drawTextWithDefaults(PageDrawer pageDrawer, String text, int fontSize, int fontStyle, int margin, int defaultsMask, Object handler) {
                if (handler != null) {
                    throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: drawText");
                }
                pageDrawer.drawText(text, fontSize, fontStyle, (defaultsMask & 8) != 0 ? 0 : margin);
            }
        }
    }
}
