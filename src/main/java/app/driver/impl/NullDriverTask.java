package app.driver.impl;

import app.core.PrinterSearch;
import app.driver.config.DriverConfig;
import app.printing.ErrorCallback;

import options.MediaList;
import options.MediaUtils;
import options.OptionRegistry;
import options.ResolutionList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;

import java.util.Collections;
import java.util.List;

/**
 * The driver of print to file: it speaks no printer language but writes the job as a PDF
 * document, one PDF page of the chosen paper size per page, with the page's bands drawn at
 * their place in the printable area.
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
        super(cfg, "internal|||pdf", "PDF document", false, true);
    }

    @Override
    protected void defineOptions(Context ctx, OptionRegistry opts) {
        List<MediaList.MediaSize> sizes = MediaUtils.defaultMedia(false);
        opts.register(new MediaList(MediaUtils.pickDefault(sizes, null), sizes.toArray(new MediaList.MediaSize[0])));
        opts.register(new ResolutionList("default", new ResolutionList.Resolution[] {new ResolutionList.Resolution("default", DPI, DPI)}));
    }

    @Override
    protected void renderJob(Context ctx, ErrorCallback cb, DriverContext dc, OutputSink output) {
        MediaList media = (MediaList) dc.registry.get(MediaList.class);
        ResolutionList rs = (ResolutionList) dc.registry.get(ResolutionList.class);
        MediaList.MediaSize paper = media.selected;
        float xScale = 72f / rs.selected.xDpi;
        float yScale = 72f / rs.selected.yDpi;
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
                        matrix.postTranslate(paper.leftMargin, paper.topMargin + y * yScale);
                        canvas.drawBitmap(bitmap, matrix, null);
                    });
                    document.finishPage(page);
                });
                document.writeTo(out);
            } finally {
                document.close();
            }
        });
    }
}
