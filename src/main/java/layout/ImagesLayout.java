/*
 * Lays images out on printed sheets. onRender works out the grid, the margins and the page height
 * from the options, then hands the sheet count, the sheet height and a per-sheet callback to the
 * tile request. Each callback runs drawSheet, which walks the sheet's slots. For every image in a
 * slot it reads the pixel size, places a box with placeBox, decodes near the box's dot size with
 * decode, and draws through fitMatrix, clipped to the box. The option objects are the shared
 * state: each method reads their current values, so changing an option changes the next render.
 * Images are opened through the context's content resolver twice, once for bounds and once to
 * decode.
 */
package layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.InputStream;
import java.util.List;

import app.diagnostics.AppLog;
import app.print.layout.DriverCatalog;
import app.printing.PreviewRenderer;
import app.printing.Units;
import options.MediaList;
import options.ResolutionList;

/**
 * A print task over images: each sheet holds a grid of items (items per page), each item a box of
 * the chosen content size (or the whole cell for "fit", the image's own size for "original", one
 * pixel a point) placed in its cell by the alignments. Portrait and landscape turn the box to that
 * orientation, automatic turns it to the image's. The image fills the box, cut to it (crop), or
 * fits inside it (inside).
 */
public class ImagesLayout extends DriverCatalog {
    /**
     * Used only to open image streams through its content resolver.
     */
    private final Context context;
    /**
     * List order decides placement: image i goes on sheet i / count, in slot i % count.
     */
    private final List<Uri> images;
    /**
     * Each value ends in the item count, which perPage parses.
     */
    private final DriverOption itemsPerPage = new DriverOption("items_per_page", new String[]{"items_per_page_1", "items_per_page_2", "items_per_page_4", "items_per_page_6", "items_per_page_9", "items_per_page_16"}, "items_per_page_1");
    /**
     * Sized values end in width_height in inches, which contentBox reads; original and fit carry
     * no such suffix.
     */
    private final DriverOption contentSize = new DriverOption("content_size", new String[]{"content_size_original", "content_size_fit", "content_size_3_5", "content_size_4_6", "content_size_5_7", "content_size_8_10", "content_size_8_12", "content_size_11_14"}, "content_size_4_6");
    private final DriverOption orientation = new DriverOption("orientation", new String[]{"orientation_auto", "orientation_portrait", "orientation_landscape"}, "orientation_auto");
    /**
     * Converted to points by toMarginPoints and added on every side, on top of the paper's own
     * margins.
     */
    private final DriverOption margin = new DriverOption("margin", new String[]{"margin_zero", "margin_quarter", "margin_third", "margin_half"}, "margin_zero");
    private final DriverOption scaleType = new DriverOption("scale_type", new String[]{"scale_type_crop", "scale_type_inside"}, "scale_type_crop");
    private final DriverOption horizontalAlign = new DriverOption("horizontal_align", new String[]{"horizontal_align_left", "horizontal_align_center", "horizontal_align_right"}, "horizontal_align_left");
    private final DriverOption verticalAlign = new DriverOption("vertical_align", new String[]{"vertical_align_top", "vertical_align_center", "vertical_align_bottom"}, "vertical_align_top");
    /**
     * getOptions returns the options in this order.
     */
    private final List<DriverOption> options = java.util.Arrays.asList(itemsPerPage, contentSize, orientation, margin, scaleType, horizontalAlign, verticalAlign);

    public ImagesLayout(Context context, List<Uri> images, String source) {
        super(source);
        this.context = context;
        this.images = images;
    }

    public DriverOption getItemsPerPage() {
        return itemsPerPage;
    }

    public DriverOption getContentSize() {
        return contentSize;
    }

    public DriverOption getOrientation() {
        return orientation;
    }

    public DriverOption getMargin() {
        return margin;
    }

    public DriverOption getScaleType() {
        return scaleType;
    }

    public DriverOption getHorizontalAlign() {
        return horizontalAlign;
    }

    public DriverOption getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    public AppLog.Options.Content getContent() {
        return null;
    }

    @Override
    public List getOptions() {
        return options;
    }

    @Override
    public String getId() {
        return "images";
    }

    @Override
    public String getType() {
        return "IMAGES";
    }

    private int perPage() {
        // For example, items_per_page_9 gives 9.
        return Integer.parseInt(itemsPerPage.getValue().substring("items_per_page_".length()));
    }

    /** Columns of the grid: 2 items stand one above the other, 6 in two columns of three. */
    private int columnsFor(int count) {
        // Counts 1 and 2, and any count not listed, use a single column.
        switch (count) {
            case 4:
            case 6:
                return 2;
            case 9:
                return 3;
            case 16:
                return 4;
            default:
                return 1;
        }
    }

    /** The box of the content size in points (width, height), or null for fit and original. */
    private int[] contentBox() {
        // content_size_fit splits into one part and gives null, and so does original.
        String[] parts = contentSize.getValue().substring("content_size_".length()).split("_");
        if (parts.length != 2) {
            return null;
        }
        // Sizes are in inches, e.g. 4_6 is 4 by 6 inches, 288 by 432 points.
        return new int[]{Integer.parseInt(parts[0]) * 72, Integer.parseInt(parts[1]) * 72};
    }

    /** The image's size in pixels, read without decoding it; 0 by 0 when it cannot be read. */
    private int[] imageSize(Uri uri) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is closed by try-with-resources; on any failure the error is logged and
        // whatever sizes the bounds pass left are used.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        } catch (Exception e) {
            AppLog.error(e);
        }
        // Negative sizes from a failed read become 0, which drawSheet treats as unreadable.
        return new int[]{Math.max(0, bounds.outWidth), Math.max(0, bounds.outHeight)};
    }

    /** Decodes the image at no less than the given size, halving it while it stays larger. */
    private Bitmap decode(Uri uri, int width, int height) {
        int[] size = imageSize(uri);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For a 4000 by 3000 image and a 1000 by 750 target, the sample size goes to 2 and then to
        // 4, since 1000 by 750 still meets the target. It stops before 8, so the bitmap comes out
        // at about 1000 by 750.
        while (size[0] / (options.inSampleSize * 2) >= width && size[1] / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        // A second stream is opened because the first was closed after the bounds pass.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            AppLog.error(e);
            return null;
        }
    }

    @Override
    protected void onRender(MediaList.MediaSize paper, ResolutionList.Resolution size, PreviewRenderer.TileRequest tileRequest) {
        final int count = perPage();
        final int columns = columnsFor(count);
        // Rounds up: 6 items in 2 columns give 3 rows, and 2 items in 1 column give 2.
        final int rows = (count + columns - 1) / columns;
        final int marginPt = DriverOption.Companion.toMarginPoints(margin.getValue());
        final int left = paper.leftMargin + marginPt;
        final int top = paper.topMargin + marginPt;
        // This is the width left for cells after the paper's side margins and the option margin on
        // both sides.
        final int areaWidth = paper.width - left - paper.rightMargin - marginPt;
        int pageHeight = paper.height;
        if (pageHeight == -1) {
            // Paper of open height: each row is as tall as the content box, or for fit and
            // original as the first image is at the cell's width.
            int[] box = contentBox();
            int rowHeight;
            if (box != null) {
                rowHeight = box[1];
            } else {
                int[] first = images.isEmpty() ? new int[]{0, 0} : imageSize(images.get(0));
                // The first image is scaled to the cell width: an area of 576, one column and a
                // 3000 by 2000 image give 576 * 2000 / 3000 = 384. An image of unknown width gives
                // rows as tall as a cell is wide.
                rowHeight = first[0] > 0 ? areaWidth / columns * first[1] / first[0] : areaWidth / columns;
            }
            // The page grows to hold every row plus the top and bottom margins.
            pageHeight = top + rows * rowHeight + paper.bottomMargin + marginPt;
        }
        final int areaHeight = pageHeight - top - paper.bottomMargin - marginPt;
        final int sheetHeight = pageHeight;
        // Rounds up: 7 images at 4 per page need 2 sheets, and no images give 0.
        final int sheets = (images.size() + count - 1) / count;
        // The lambda calls drawSheet only when the page's drawing function is invoked, using the
        // values fixed above.
        tileRequest.requestTile(sheets, sheets, sheetHeight, (sheet, pageCallback) ->
                pageCallback.onPage(false, (l, t, r, b) -> drawSheet(sheet, count, columns, rows, left, top, areaWidth, areaHeight, size, l, t, r, b)));
    }

    /** Draws the part between l, t, r and b (in dots) of one sheet. */
    private Bitmap drawSheet(int sheet, int count, int columns, int rows, int left, int top, int areaWidth, int areaHeight,
                             ResolutionList.Resolution size, int l, int t, int r, int b) {
        // The bitmap is at least 1 by 1, since Android rejects a bitmap with a zero side.
        Bitmap result = Bitmap.createBitmap(Math.max(1, r - l), Math.max(1, b - t), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // Translating before scaling keeps the tile offset in dots: at 300 dpi, a point at 72
        // lands at 300 - l.
        canvas.translate(-l, -t);
        // From here on the canvas is in points.
        canvas.scale(size.xDpi / 72f, size.yDpi / 72f);
        // Integer division leaves any remainder of the area empty at the right and bottom.
        int cellWidth = areaWidth / columns;
        int cellHeight = areaHeight / rows;
        for (int slot = 0; slot < count; slot++) {
            int index = sheet * count + slot;
            // The last sheet may hold fewer images than slots.
            if (index >= images.size()) {
                break;
            }
            Uri uri = images.get(index);
            int[] pixels = imageSize(uri);
            // An unreadable image leaves its slot blank and does not shift the images after it.
            if (pixels[0] <= 0 || pixels[1] <= 0) {
                continue;
            }
            // Slots run left to right, then down: with 2 columns, slot 3 is column 1 of row 1.
            int cellLeft = left + (slot % columns) * cellWidth;
            int cellTop = top + (slot / columns) * cellHeight;
            RectF box = placeBox(pixels, cellLeft, cellTop, cellWidth, cellHeight);
            // The target is the box in dots at the print resolution, so decode keeps at least that
            // much detail when the image has it.
            Bitmap bitmap = decode(uri, Units.pointsToDots((int) box.width(), size.xDpi), Units.pointsToDots((int) box.height(), size.yDpi));
            if (bitmap == null) {
                continue;
            }
            // The clip keeps a cropped image inside its box, and save and restore stop the clip
            // from reaching the next item.
            canvas.save();
            canvas.clipRect(box);
            canvas.drawBitmap(bitmap, fitMatrix(bitmap, box), DriverCatalog.Companion.createPaint());
            canvas.restore();
            // The bitmap is freed at once, since each one is drawn only once.
            bitmap.recycle();
        }
        return result;
    }

    /** The item's box in points: its size turned to the orientation, shrunk to the cell, aligned in it. */
    private RectF placeBox(int[] pixels, int cellLeft, int cellTop, int cellWidth, int cellHeight) {
        int[] box = contentBox();
        float width;
        float height;
        if (box != null) {
            width = box[0];
            height = box[1];
        } else if (contentSize.getValue().equals("content_size_original")) {
            width = pixels[0];
            height = pixels[1];
        } else {
            width = cellWidth;
            height = cellHeight;
        }
        boolean landscape;
        switch (orientation.getValue()) {
            case "orientation_portrait":
                landscape = false;
                break;
            case "orientation_landscape":
                landscape = true;
                break;
            default:
                // A square image counts as portrait.
                landscape = pixels[0] > pixels[1];
                break;
        }
        // Fit keeps the cell as it is; a size of its own is turned to the orientation.
        if (box != null && landscape != (width > height)) {
            float swap = width;
            width = height;
            height = swap;
        }
        // Shrinks with the aspect kept and never enlarges: 432 by 288 in a 288 by 396 cell scales
        // by min(0.667, 1.375) to 288 by 192.
        float shrink = Math.min(1f, Math.min(cellWidth / width, cellHeight / height));
        width *= shrink;
        height *= shrink;
        float x;
        switch (horizontalAlign.getValue()) {
            case "horizontal_align_center":
                // A 200-wide box in a 288-wide cell starting at 36 is placed at 36 + 44 = 80.
                x = cellLeft + (cellWidth - width) / 2;
                break;
            case "horizontal_align_right":
                x = cellLeft + cellWidth - width;
                break;
            default:
                x = cellLeft;
                break;
        }
        float y;
        switch (verticalAlign.getValue()) {
            case "vertical_align_center":
                y = cellTop + (cellHeight - height) / 2;
                break;
            case "vertical_align_bottom":
                y = cellTop + cellHeight - height;
                break;
            default:
                y = cellTop;
                break;
        }
        return new RectF(x, y, x + width, y + height);
    }

    /** Crop fills the box and cuts what is over, centred; inside fits the whole image in the box, centred. */
    private Matrix fitMatrix(Bitmap bitmap, RectF box) {
        float scaleX = box.width() / bitmap.getWidth();
        float scaleY = box.height() / bitmap.getHeight();
        // Crop takes the larger scale so the image covers the box; inside takes the smaller so the
        // whole image fits.
        float scale = scaleType.getValue().equals("scale_type_inside") ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scaling comes first, then the translation centres the scaled image. A 1000 by 750 bitmap
        // in a 288 by 192 box scales by 0.288 under crop to 288 by 216, shifted up 12 and cut by
        // the clip. Under inside it scales by 0.256 to 256 by 192, shifted right 16.
        matrix.postTranslate(box.left + (box.width() - bitmap.getWidth() * scale) / 2, box.top + (box.height() - bitmap.getHeight() * scale) / 2);
        return matrix;
    }
}
