/*
 * Renders a job to a file instead of a printer. defineOptions offers the default paper sizes, a
 * single 150 dpi resolution and the output type, and renderJob picks one of two sink callbacks by
 * that type. Both place each page's bands, which are pixels at the chosen resolution, by the
 * paper's margins.
 */
package app.driver.impl;

import app.core.PrinterSearch;
import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;

import options.InputTypeOption;
import options.MediaList;
import options.MediaUtils;
import options.OptionRegistry;
import options.ResolutionList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;

import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The driver of print to file: it speaks no printer language but writes the job as the document
 * type chosen, a PDF document ("pdf": one PDF page of the chosen paper size per page) or a ZIP
 * archive ("archive": one JPEG image of the paper per page, 001.jpg, 002.jpg, ...), with the
 * page's bands drawn at their place in the printable area.
 */
public class NullDriverTask extends BasePrintDriver {
    private static final int DPI = 150;

    /** Makes the one print-to-file driver; it lists no printers and no drivers. */
    public static class Factory extends DriverConfig {
        public Factory() {
            super("null");
        }

        @Override
        public List listPrinters(Context ctx, PrinterSearch search) {
            return Collections.EMPTY_LIST;
        }

        @Override
        public BasePrintDriver createDriver(String id, String deviceDescription) {
            return new NullDriverTask(this);
        }

        @Override
        public List listDrivers(Context ctx) {
            return Collections.EMPTY_LIST;
        }
    }

    public NullDriverTask(DriverConfig cfg) {
        // stripes is true, so pages come as bands with a y offset, which both writers add to the
        // top margin.
        super(cfg, "internal|||pdf", "PDF document", false, true);
    }

    @Override
    protected void defineOptions(Context ctx, OptionRegistry opts) {
        List<MediaList.MediaSize> sizes = MediaUtils.defaultMedia(false);
        opts.register(new MediaList(MediaUtils.pickDefault(sizes, null), sizes.toArray(new MediaList.MediaSize[0])));
        opts.register(new ResolutionList("default", new ResolutionList.Resolution[] {new ResolutionList.Resolution("default", DPI, DPI)}));
        // pdf is selected by default, and any type other than archive takes the PDF path in
        // renderJob.
        opts.register(new InputTypeOption("pdf", new InputTypeOption.Value[] {
                new InputTypeOption.Value("pdf", null, "pdf"), new InputTypeOption.Value("archive", null, "archive")}));
    }

    @Override
    protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
        MediaList media = dc.registry.get(MediaList.class);
        ResolutionList rs = dc.registry.get(ResolutionList.class);
        MediaList.MediaSize paper = media.selected;
        // Points per pixel: at the registered 150 dpi each scale is 72/150 = 0.48.
        float xScale = 72f / rs.selected.xDpi;
        float yScale = 72f / rs.selected.yDpi;
        InputTypeOption type = dc.registry.get(InputTypeOption.class);
        if (type.selected.id.equals("archive")) {
            output.writeTo(null, (in, out, starter) -> {
                ZipOutputStream zip = new ZipOutputStream(out);
                starter.start((sequence, hasContent, source) -> {
                    // Paper points times dpi over 72, multiplied before the integer divide: 595 by
                    // 842 points at 150 dpi gives 1239 by 1754 pixels.
                    Bitmap sheet = Bitmap.createBitmap(paper.width * rs.selected.xDpi / 72, paper.height * rs.selected.yDpi / 72, Bitmap.Config.ARGB_8888);
                    // A fresh ARGB bitmap starts transparent, so the sheet is painted white before
                    // the bands go on.
                    sheet.eraseColor(0xFFFFFFFF);
                    Canvas canvas = new Canvas(sheet);
                    // The margins are converted from points to pixels, and y, already in pixels,
                    // is added unscaled.
                    source.forEachPage((y, bitmap) -> canvas.drawBitmap(bitmap,
                            paper.leftMargin * rs.selected.xDpi / 72f, paper.topMargin * rs.selected.yDpi / 72f + y, null));
                    // Names are one-based and zero-padded: sequence 0 gives 001.jpg and sequence
                    // 11 gives 012.jpg.
                    zip.putNextEntry(new ZipEntry(String.format("%03d.jpg", sequence + 1)));
                    sheet.compress(Bitmap.CompressFormat.JPEG, 90, zip);
                    zip.closeEntry();
                    // Frees the sheet's pixels before the next page allocates its own.
                    sheet.recycle();
                });
                // finish, not close: the transport closes its stream.
                zip.finish();
            });
            return;
        }
        output.writeTo(null, (in, out, starter) -> {
            PdfDocument document = new PdfDocument();
            try {
                starter.start((sequence, hasContent, source) -> {
                    PdfDocument.Page page = document.startPage(
                            new PdfDocument.PageInfo.Builder(paper.width, paper.height, sequence + 1).create());
                    Canvas canvas = page.getCanvas();
                    source.forEachPage((y, bitmap) -> {
                        Matrix matrix = new Matrix();
                        matrix.setScale(xScale, yScale);
                        // Scale first, then shift: a band at y = 300 pixels lands 300 × 0.48 = 144
                        // points below the top margin, and its pixels shrink to points the same
                        // way.
                        matrix.postTranslate(paper.leftMargin, paper.topMargin + y * yScale);
                        canvas.drawBitmap(bitmap, matrix, null);
                    });
                    document.finishPage(page);
                });
                // Written only after every page is finished; a failure on any page skips the
                // write, but the finally still closes the document.
                document.writeTo(out);
            } finally {
                document.close();
            }
        });
    }
}
