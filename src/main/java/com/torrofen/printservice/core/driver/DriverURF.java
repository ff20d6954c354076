/*
 * Builds a network print driver that reads a printer's paper sizes, print modes and duplex support
 * from a feature list in its id, then prints jobs as a raster stream. The constructor parses the
 * text after the last '|' of the id into three options and registers each with applyOption.
 * canPrint reads the selected options back through getCurrentPrinterContext and renders each page
 * in horizontal bands into one reused bitmap. It compresses each band row by row and writes the
 * result to the transport's stream after a file header and one header per page. The transport is
 * configured before the stream opens and closed after the job, and progress and the final result
 * go to the PrintCallback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.Memory;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Adds no fields of its own; what the constructor learns is kept in the registered options, and
 * each canPrint call keeps its buffers local.
 */
public class DriverURF extends Driver {

    /**
     * Feature tokens such as "MT", "RS", "PQ", "W8", "SRGB24" and "DM1" are found by plain
     * substring search in the id's tail. A token's values run from two characters after it to the
     * next comma or the end of the text. Options are built and applied in the order paper,
     * print-out mode, duplex.
     */
    public DriverURF(String id, String driver, Transport transport, Context context) {
        super(id, driver, transport, context);
        // If the id has no '|', lastIndexOf returns -1 and the whole id becomes the feature text;
        // "x|W8,RS300-600" gives "W8,RS300-600".
        String rawFeatures = id.substring(id.lastIndexOf("|") + 1);

        // Sizes are in 1/72-inch units: 612 x 792 is 8.5 x 11 inches and 595 x 842 is A4, each
        // with a Rect over the full sheet. The base class's usesLetterPaper and usesA4Paper decide
        // which one is preselected.
        PrinterOption optionPaper = new PrinterOption(context, "paper", ResourceIds.PaperStrings.parameter_paper, true);
        optionPaper.addValueWithSelection(new Paper(context, "letter", ResourceIds.PaperStrings.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "na_letter_8.5x11in"), usesLetterPaper());
        optionPaper.addValueWithSelection(new Paper(context, "a4", ResourceIds.PaperStrings.paper_a4, 595, 842, new Rect(0, 0, 595, 842), "iso_a4_210x297mm"), usesA4Paper());
        // The photo size is offered only when the "MT" values, split on '-', include exactly "10";
        // "MT1-10-12" adds it, "MT100" does not. The break keeps it from being added twice.
        int indexMT = rawFeatures.indexOf("MT");
        if (indexMT >= 0) {
            int indexComma = rawFeatures.indexOf(",", indexMT);
            String values;
            if (indexComma < 0) {
                values = rawFeatures.substring(indexMT + 2);
            } else {
                values = rawFeatures.substring(indexMT + 2, indexComma);
            }
            String[] valueList = values.split("-");
            for (String value : valueList) {
                if ("10".equals(value)) {
                    optionPaper.addValue(new Paper(context, "photo", ResourceIds.PaperStrings.paper_photo, 288, 432, new Rect(0, 0, 288, 432), "na_index-4x6_4x6in"));
                    break;
                }
            }
        }
        optionPaper.sortValues();
        applyOption(optionPaper);

        PrinterOption optionPrintoutMode = new PrinterOption(context, "printoutmode", ResourceIds.PaperStrings.parameter_printoutmode, false);
        int tmp;
        int dpi = 300;
        int dpiGray = -1;
        // Resolution comes from the "RS" values. With no such token, dpi stays 300 and dpiGray
        // stays -1, which later rules out the high modes.
        int indexRS = rawFeatures.indexOf("RS");
        if (indexRS >= 0) {
            int stop = rawFeatures.indexOf(",", indexRS);
            String values;
            if (stop < 0) {
                values = rawFeatures.substring(indexRS + 2);
            } else {
                values = rawFeatures.substring(indexRS + 2, stop);
            }
            String[] valueList = values.split("-");
            int[] valuesInts = new int[valueList.length];
            // A value that fails to parse stays 0 in valuesInts.
            for (int i = 0; i < valueList.length; i++) {
                try {
                    valuesInts[i] = Integer.parseInt(valueList[i]);
                } catch (NumberFormatException e) {
                }
            }
            // Puts the smaller of the first two values first, so "RS600-300" is handled as 300
            // then 600; values past the second are ignored.
            if (valuesInts.length > 1 && valuesInts[1] < valuesInts[0]) {
                tmp = valuesInts[0];
                valuesInts[0] = valuesInts[1];
                valuesInts[1] = tmp;
            }
            // A first value above 400 means normal mode uses half of it and the high modes use it
            // whole: "RS600" gives dpi 300 and dpiGray 600. Otherwise "RS300-600" gives 300 and
            // 600, while "RS300" alone leaves dpiGray at -1.
            if (valuesInts[0] > 400) {
                dpi = valuesInts[0] / 2;
                dpiGray = valuesInts[0];
            } else {
                dpi = valuesInts[0];
                if (valuesInts.length > 1) {
                    dpiGray = valuesInts[1];
                }
            }
        }
        int dpiDraft = -1;
        // Draft uses half the normal resolution and exists only from 300 dpi up: 300 gives 150,
        // 200 gives none.
        if (dpi >= 300) {
            dpiDraft = dpi / 2;
        }

        boolean draftMode = false;
        boolean highMode = false;
        // Quality levels are found by character search in the "PQ" values: any '3' enables draft
        // and any '5' enables high, so "PQ3-4-5" enables both.
        int indexPQ = rawFeatures.indexOf("PQ");
        if (indexPQ >= 0) {
            int stop = rawFeatures.indexOf(",", indexPQ);
            String values;
            if (stop < 0) {
                values = rawFeatures.substring(indexPQ + 2);
            } else {
                values = rawFeatures.substring(indexPQ + 2, stop);
            }
            draftMode = values.contains("3");
            highMode = values.contains("5");
        }

        boolean grayMode = false;
        boolean colorMode = false;
        // "W8" adds the grayscale variants and "SRGB24" the color ones. With neither present the
        // color variants are still added, because each color branch tests colorMode || !grayMode.
        if (rawFeatures.contains("W8")) {
            grayMode = true;
        }
        if (rawFeatures.contains("SRGB24")) {
            colorMode = true;
        }

        // Each mode carries its resolution as "NxN", so dpiDraft 150 gives "150x150". Draft needs
        // both a '3' in PQ and a draft resolution.
        if (draftMode && dpiDraft != -1) {
            if (grayMode) {
                optionPrintoutMode.addValue(new PrintoutMode(context, "Draft.Gray", ResourceIds.PaperStrings.draft_grayscale, dpiDraft + "x" + dpiDraft, ""));
            }
            if (colorMode || !grayMode) {
                optionPrintoutMode.addValue(new PrintoutMode(context, "Draft", ResourceIds.PaperStrings.draft, dpiDraft + "x" + dpiDraft, ""));
            }
        }
        // Both normal variants ask to be selected; which one stays selected when both exist is up
        // to addValueWithSelection.
        if (grayMode) {
            optionPrintoutMode.addValueWithSelection(new PrintoutMode(context, "Normal.Gray", ResourceIds.PaperStrings.normal_grayscale, dpi + "x" + dpi, ""), true);
        }
        if (colorMode || !grayMode) {
            optionPrintoutMode.addValueWithSelection(new PrintoutMode(context, "Normal", ResourceIds.PaperStrings.printoutmode_normal, dpi + "x" + dpi, ""), true);
        }
        // High modes need a '5' in PQ and a second resolution, so "RS300" alone never offers them.
        if (highMode && dpiGray != -1) {
            if (grayMode) {
                optionPrintoutMode.addValue(new PrintoutMode(context, "High.Gray", ResourceIds.PaperStrings.high_quality_grayscale, dpiGray + "x" + dpiGray, ""));
            }
            if (colorMode || !grayMode) {
                optionPrintoutMode.addValue(new PrintoutMode(context, "High", ResourceIds.PaperStrings.high_quality, dpiGray + "x" + dpiGray, ""));
            }
        }
        applyOption(optionPrintoutMode);

        PrinterOption optionDuplexMode = new PrinterOption(context, "duplexmode", ResourceIds.PaperStrings.parameter_duplexmode, false);
        // "None" is always added and selected. Duplex is added when "DM1", "DM3" or "DM4" appears
        // anywhere in the feature text.
        optionDuplexMode.addValueWithSelection(new DuplexMode(context, "None", ResourceIds.PaperStrings.duplexmode_off), true);
        if (rawFeatures.contains("DM1") || rawFeatures.contains("DM3") || rawFeatures.contains("DM4")) {
            optionDuplexMode.addValue(new DuplexMode(context, "DuplexNoTumble", ResourceIds.PaperStrings.duplexmode_on));
        }
        applyOption(optionDuplexMode);

    }

    /**
     * Sends all copies of all pages as one job. Returns false when the base check fails. Otherwise
     * the outcome goes to onFinish and the method returns true.
     */
    @Override
    public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback progressCallback) {

        // Returning here comes before onStart, so onFinish is not called on this path.
        if (!super.canPrint(pages, copies, progressCallback)) {
            return false;
        }

        Result result = Result.OK;

        // Every path past this point reaches the single onFinish call at the end.
        progressCallback.onStart();

        Bitmap page = null;

        int pagesPrinted = 0;

        // Without a pid nothing is sent and the job fails as unsupported, with the printer name as
        // the message.
        if (pid != null) {

            try {

                // start printing

                int dpiX = getCurrentPrinterContext().getDpiX();
                // Both axes are halved together until neither exceeds 600: 1200 x 1200 becomes 600
                // x 600, 720 x 360 becomes 360 x 180. Only dpiX is later written into the page
                // headers.
                int dpiY = getCurrentPrinterContext().getDpiY();

                while (dpiX > 600 || dpiY > 600) {
                    dpiX = dpiX / 2;
                    dpiY = dpiY / 2;
                }

                // Bands start at 1024 rows and halve after each failed try: 1024, 512 and so on
                // down to 8, after which the loop ends.
                int bandHeight = 1024;

                // 1. Create a page bitmap of suitable size (it could vary depending on memory availability)

                int pageWidth = 0;
                int pageHeight = 0;
                Canvas canvas;

                byte[] stripPixels = null;

                int marginTop = 0;
                int marginRight = 0;
                int marginBottom = 0;
                int marginLeft = 0;

                boolean memoryReleased = false;

                while (bandHeight > 4) {

                    Memory.gc();

                    try {

                        // Sizes are converted from 1/72-inch units to pixels by multiplying by the
                        // dpi and dividing by 72. The right and bottom margins come from page
                        // width minus margins.right and page height minus margins.bottom. Width
                        // 612 at 300 dpi is 612 * 300 / 72 = 2550 pixels before the left and right
                        // margins are taken off.
                        marginLeft = getCurrentPrinterContext().getMargins().left * dpiX / 72;
                        marginRight = (getCurrentPrinterContext().getWidth() - getCurrentPrinterContext().getMargins().right) * dpiX / 72;
                        marginTop = getCurrentPrinterContext().getMargins().top * dpiY / 72;
                        marginBottom = (getCurrentPrinterContext().getHeight() - getCurrentPrinterContext().getMargins().bottom) * dpiY / 72;

                        pageWidth = getCurrentPrinterContext().getWidth() * dpiX / 72 - marginLeft - marginRight;
                        pageHeight = getCurrentPrinterContext().getHeight() * dpiY / 72 - marginTop - marginBottom;

                        // The band must stay under 32 MiB at 4 bytes per pixel; 2550 * 4 * 1024 =
                        // 10,444,800 passes on the first try. stripPixels is sized to the bitmap's
                        // rows, and a 1024 x 256 test bitmap must also fit before the loop stops.
                        // The test bitmap is recycled at once, so it only checks for headroom.
                        if (pageWidth * 4 * bandHeight < 32 * 1024 * 1024) {
                            page = Bitmap.createBitmap(pageWidth, bandHeight, Bitmap.Config.ARGB_8888);
                            if (page != null) {
                                stripPixels = new byte[page.getRowBytes() * bandHeight];
                                Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (test != null) {
                                    test.recycle();
                                    break;
                                }
                            }
                        }

                    } catch (OutOfMemoryError e) {

                        // The band bitmap is released if it was created. If it wasn't,
                        // Memory.freeMemory is tried once, but only after the band has dropped
                        // below 256 rows. The loop then halves the height and tries again.
                        if (page != null) {
                            page.recycle();
                            page = null;
                        } else {
                            // release memory
                            if (!memoryReleased) {
                                if (bandHeight < 256) {
                                    Memory.freeMemory();
                                    memoryReleased = true;
                                }
                            }
                        }

                        stripPixels = null;
                    }

                    bandHeight = bandHeight / 2;

                }

                Memory.gc();

                // Still null after the smallest band means no band fits, reported as page size too
                // large; nothing is sent.
                if (page == null) {
                    result = Result.PRINTING_ERROR;
                    result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
                }

                // 2. Configure transport (if needed)

                if (result == Result.OK) {

                    progressCallback.onPrepared();

                    // Each getValue2 result is cast to the value type that the constructor stored
                    // under "paper", "duplexmode" and "printoutmode".
                    Paper paper = (Paper) getCurrentPrinterContext().getOption("paper").getValue2();
                    DuplexMode dm = (DuplexMode) getCurrentPrinterContext().getOption("duplexmode").getValue2();
                    PrintoutMode pMode = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue2();

                    // Quality is 3 for the draft ids and 5 for the high ids; any other id keeps 4.
                    // The number goes into the transport configuration and into byte 3 of every
                    // page header.
                    int quality = 4;
                    switch (pMode.getId()) {
                        case "Draft":
                        case "Draft.Gray":
                            quality = 3;
                            break;
                        case "Normal":
                        case "Norma.Gray":
                            quality = 4;
                            break;
                        case "High":
                        case "High.Gray":
                            quality = 5;
                            break;
                    }

                    // Only an IppTransport gets credentials, paper parameters, a duplex flag and
                    // the quality; other transports just supply the stream.
                    if (transport instanceof IppTransport) {
                        ((IppTransport) transport).setCredentials(login, password);

                        ((IppTransport) transport).configure(
                                paper.drv_params,
                                dm.getId().equals("DuplexNoTumble"),
                                quality);
                    }

                    // The body runs once and ends with the break at its bottom, unless the
                    // transport raises an HTTP 426 on a connection not yet upgraded. In that case
                    // the whole job is sent again, starting from the file header.
                    while (result == Result.OK) {

                        OutputStream os = transport.openStream(false);

                        // The header announces every copy of every page, 3 pages times 2 copies
                        // giving 6, even if the job is cancelled part way.
                        int pagesTotal = pages.size() * copies;

                        // 3. Send a file header

                        byte[] header = new byte[12];
                        header[0] = 0x55;
                        header[1] = 0x4E;
                        header[2] = 0x49;
                        header[3] = 0x52;
                        header[4] = 0x41;
                        header[5] = 0x53;
                        header[6] = 0x54; // UNIRAST\0
                        header[7] = 0x00;
                        // The count is stored big-endian in bytes 8 to 11, so 6 becomes 00 00 00
                        // 06.
                        header[8] = (byte) ((pagesTotal >> 24) & 0xff); // number of pages
                        header[9] = (byte) ((pagesTotal >> 16) & 0xff);
                        header[10] = (byte) ((pagesTotal >> 8) & 0xff);
                        header[11] = (byte) (pagesTotal & 0xff);
                        os.write(header);
                        os.flush();

                        // Each copy renders and encodes every page again. Cancellation is checked
                        // before each copy and each page, and the stream is still flushed and
                        // closed afterwards.
                        for (int copy = 0; copy < copies; copy++) {

                            if (progressCallback.isCancelled()) {
                                break;
                            }

                            for (int p = 0; p < pages.size(); p++) {

                                if (progressCallback.isCancelled()) {
                                    break;
                                }

                                progressCallback.onPageStart(p);

                                PrintPage pPage = pages.elementAt(p);

                                // The ".Gray" suffix of the mode id sets the header's color fields
                                // and decides whether pixels are packed to 1 byte or 3.
                                boolean grayMode = pMode.getId().endsWith(".Gray");

                                // 4. Send a page header

                                byte[] pageHeader = new byte[32];
                                // Width, height and dpiX go big-endian into bytes 12 to 23, so a
                                // 2550-pixel width is 00 00 09 F6. dpiY is not written, though it
                                // set the bitmap's pixel height.
                                pageHeader[0] = (byte) (grayMode ? 8 : 24); // Bits per pixel
                                pageHeader[1] = (byte) (grayMode ? 0 : 1); // Color space 0: DeviceGray 1: sRGB
                                pageHeader[2] = 0;
                                pageHeader[3] = (byte) quality; // Print quality 3: draft 4: normal 5: high
                                pageHeader[4] = 0;
                                pageHeader[5] = 0;
                                pageHeader[6] = 0;
                                pageHeader[7] = 1;
                                pageHeader[8] = 0;
                                pageHeader[9] = 0;
                                pageHeader[10] = 0;
                                pageHeader[11] = 0;
                                pageHeader[12] = (byte) ((pageWidth >> 24) & 0xff); // Width
                                pageHeader[13] = (byte) ((pageWidth >> 16) & 0xff);
                                pageHeader[14] = (byte) ((pageWidth >> 8) & 0xff);
                                pageHeader[15] = (byte) (pageWidth & 0xff);
                                pageHeader[16] = (byte) ((pageHeight >> 24) & 0xff); // Height
                                pageHeader[17] = (byte) ((pageHeight >> 16) & 0xff);
                                pageHeader[18] = (byte) ((pageHeight >> 8) & 0xff);
                                pageHeader[19] = (byte) (pageHeight & 0xff);
                                pageHeader[20] = (byte) ((dpiX >> 24) & 0xff); // Resolution
                                pageHeader[21] = (byte) ((dpiX >> 16) & 0xff);
                                pageHeader[22] = (byte) ((dpiX >> 8) & 0xff);
                                pageHeader[23] = (byte) (dpiX & 0xff);
                                pageHeader[24] = 0;
                                pageHeader[25] = 0;
                                pageHeader[26] = 0;
                                pageHeader[27] = 0;
                                pageHeader[28] = 0;
                                pageHeader[29] = 0;
                                pageHeader[30] = 0;
                                pageHeader[31] = 0;
                                os.write(pageHeader);
                                os.flush();

                                // 5. Prepare vector image and scaling

                                Picture picture = pPage.getPicture();
                                // A picture wider than tall is drawn rotated onto the portrait
                                // page.
                                boolean landscape = picture.getWidth() > picture.getHeight();

                                int pageProgress = 0;

                                progressCallback.onPageProgress(p, 0);

                                // 6. Print band by band
                                for (int y = 0; y < pageHeight; y += bandHeight) {

                                    // The last band is cut short: a pageHeight of 3300 with
                                    // 1024-row bands gives 1024, 1024, 1024 and 228 rows.
                                    int h = bandHeight;
                                    if (y + h > pageHeight) {
                                        h = pageHeight - y;
                                    }

                                    // A canvas is created per band over the same bitmap and then
                                    // shifted to the band's place on the page.
                                    canvas = new PictureCanvas(page);

                                    // For landscape, rotating 270 degrees about the origin and
                                    // moving by -pageHeight lays the picture's long side across
                                    // the band's width; each band then moves by y along the
                                    // rotated axis.
                                    if (landscape) {
                                        canvas.rotate(270, 0, 0);
                                        canvas.translate(-pageHeight, 0);
                                    }

                                    if (landscape) {
                                        canvas.translate(y, 0);
                                    } else {
                                        // Shifting up by y puts page row y on bitmap row 0.
                                        canvas.translate(0, -y);
                                    }

                                    // Painting white first clears the previous band, which matters
                                    // because the whole bitmap is copied below.
                                    canvas.drawColor(Color.WHITE);

                                    // The clip limits drawing to this band's rows. In landscape
                                    // those rows are mirrored, running from pageHeight - (y + h)
                                    // to pageHeight - y.
                                    if (landscape) {
                                        canvas.clipRect(new Rect(pageHeight - (y + h), 0, pageHeight - y, pageWidth));
                                    } else {
                                        canvas.clipRect(new Rect(0, y, pageWidth, y + h));
                                    }

                                    if (landscape) {
                                        // The target rectangle reaches past the printable area by
                                        // the margins, so the picture is scaled to the full sheet
                                        // and the margins fall outside the bitmap.
                                        canvas.drawPicture(picture, new Rect(-marginBottom, -marginLeft, pageHeight + marginTop, pageWidth + marginRight));
                                    } else {
                                        canvas.drawPicture(picture, new Rect(-marginLeft, -marginTop, pageWidth + marginRight, pageHeight + marginBottom));
                                    }

                                    // The whole bitmap is copied but only the first h rows are
                                    // encoded. Rows are stride bytes apart, each pixel takes 4
                                    // bytes, and the first three of those are treated as its
                                    // color.
                                    page.copyPixelsToBuffer(ByteBuffer.wrap(stripPixels));
                                    int width = page.getWidth();
                                    int stride = page.getRowBytes();

                                    int r = 0;
                                    int replicas = 0;
                                    int cur = 0;
                                    int next = 0;
                                    boolean same = false;

                                    // Each row is compared byte by byte with the next. Identical
                                    // rows are counted in replicas instead of being sent, up to
                                    // 127 and only within this band. If rows 0 to 2 match and row
                                    // 3 differs, one byte 2 is written and then the encoding of
                                    // row 2.
                                    for (; r < h; r++) {

                                        if (r + 1 < h && replicas < 127) {
                                            cur = stride * r;
                                            next = stride * (r + 1);
                                            same = true;
                                            for (int i = 0; i < stride; i++, cur++, next++) {
                                                if (stripPixels[cur] != stripPixels[next]) {
                                                    same = false;
                                                    break;
                                                }
                                            }
                                            if (same) {
                                                replicas++;
                                                continue;
                                            }
                                        }

                                        // send line
                                        os.write(replicas);

                                        replicas = 0;

                                        // Pixels are grouped into runs; x counts pixels, while cur
                                        // and next are byte offsets of a run's start and end.
                                        cur = stride * r;
                                        int x = 0;
                                        int count = 0;

                                        for (; x < width; ) {

                                            count = 0;
                                            next = cur;
                                            // The run grows while the next pixel's four bytes
                                            // equal those of the pixel before it.
                                            do {
                                                count++;
                                                next += 4;
                                                x++;
                                            } while (x < width && stripPixels[next] == stripPixels[next - 4] && stripPixels[next + 1] == stripPixels[next - 3] && stripPixels[next + 2] == stripPixels[next - 2] && stripPixels[next + 3] == stripPixels[next - 1]);

                                            boolean diff = false;
                                            // A one-pixel run with pixels left becomes a literal
                                            // run. It grows until a pixel shares any byte with the
                                            // one before it, and that pixel starts the next run
                                            // because next stops on it.
                                            if (count == 1 && x < width) {
                                                do {
                                                    count++;
                                                    next += 4;
                                                    diff = true;
                                                    x++;
                                                } while (x < width && stripPixels[next] != stripPixels[next - 4] && stripPixels[next + 1] != stripPixels[next - 3] && stripPixels[next + 2] != stripPixels[next - 2] && stripPixels[next + 3] != stripPixels[next - 1]);
                                            }

                                            if (diff) {

                                                // literal run: pack the pixels in place to 1 or 3 bytes each
                                                int pos = cur;
                                                // Packing in place works because the write position
                                                // gains 1 or 3 bytes per pixel while the read
                                                // position gains 4, so unread pixels are never
                                                // overwritten.
                                                for (int src = cur; src < next; src += 4) {
                                                    if (grayMode) {
                                                        // The gray weights 306, 601 and 117 sum to 1024, so
                                                        // shifting right by 10 removes the scale: 255, 255,
                                                        // 255 gives 255.
                                                        stripPixels[pos] = (byte) ((((int) stripPixels[src] & 0xff) * 306 + (((int) stripPixels[src + 1] & 0xff) * 601) + (((int) stripPixels[src + 2] & 0xff) * 117)) >> 10);
                                                        pos++;
                                                    } else {
                                                        stripPixels[pos] = stripPixels[src];
                                                        stripPixels[pos + 1] = stripPixels[src + 1];
                                                        stripPixels[pos + 2] = stripPixels[src + 2];
                                                        pos += 3;
                                                    }
                                                }

                                                // Literal runs are sent in pieces of 128 pixels,
                                                // each after a count byte of -127 (0x81). The rest
                                                // uses -(count - 1), so 3 color pixels write 0xFE
                                                // and then 9 bytes. A single leftover pixel writes
                                                // 0, the same byte as a one-pixel repeat.
                                                for (int i = 0; i < count / 128; i++) {
                                                    os.write(-127);
                                                    os.write(stripPixels, i * 128 * (grayMode ? 1 : 3) + cur, 128 * (grayMode ? 1 : 3));
                                                }
                                                count = count % 128;
                                                if (count > 0) {
                                                    if (count == 1) {
                                                        os.write(0);
                                                    } else {
                                                        os.write(-(count - 1));
                                                    }
                                                    // The leftover pixels are the last ones packed,
                                                    // ending just before pos.
                                                    os.write(stripPixels, pos - (grayMode ? 1 : 3) * count, (grayMode ? 1 : 3) * count);
                                                }

                                            } else {

                                                // repeated pixel run; a white rest of the line ends the line
                                                if (x == width && (stripPixels[cur] & 0xff) == 255 && (stripPixels[cur + 1] & 0xff) == 255 && (stripPixels[cur + 2] & 0xff) == 255) {
                                                    // Byte 128 stands in for the whole white run and
                                                    // ends the row, so nothing more is sent for it.
                                                    os.write(128);
                                                    break;
                                                }

                                                if (grayMode) {
                                                    // Only the first pixel of a repeat is converted,
                                                    // since it is the only one sent.
                                                    stripPixels[cur] = (byte) ((((int) stripPixels[cur] & 0xff) * 306 + (((int) stripPixels[cur + 1] & 0xff) * 601) + (((int) stripPixels[cur + 2] & 0xff) * 117)) >> 10);
                                                }
                                                // Each repeat is sent as a count byte of count - 1
                                                // and one pixel, in pieces of 128. For 300 equal
                                                // pixels that is 127 twice and then 43, each
                                                // followed by the pixel.
                                                for (int i = 0; i < count / 128; i++) {
                                                    os.write(127);
                                                    if (grayMode) {
                                                        os.write(stripPixels, cur, 1);
                                                    } else {
                                                        os.write(stripPixels, cur, 3);
                                                    }
                                                }
                                                count = count % 128;
                                                if (count > 0) {
                                                    os.write(count - 1);
                                                    if (grayMode) {
                                                        os.write(stripPixels, cur, 1);
                                                    } else {
                                                        os.write(stripPixels, cur, 3);
                                                    }
                                                }

                                            }
                                            // The next run starts on the pixel that ended this
                                            // one.
                                            cur = next;

                                        }
                                    }

                                    pageProgress += h;
                                    // Progress is the percentage of rows done: 1024 of 3300 gives
                                    // 31.
                                    progressCallback.onPageProgress(p, pageProgress * 100 / pageHeight);
                                }

                                // Counted per copy, so 3 pages and 2 copies can reach 6.
                                pagesPrinted++;
                            }
                        }

                        // Called once after all copies, not after each page.
                        progressCallback.onPageEnd();

                        // filling output stream
                        os.flush();

                        // A non-null getError turns the job into a transport error; an exception
                        // thrown here is examined below.
                        try {
                            String error = transport.getError();
                            if (error != null) {
                                result = Result.PRINTING_ERROR;
                                ResultType resultType = ResultType.ERROR_TRANSPORT;
                                resultType.setMessage(error);
                                result.setType(resultType);
                            }
                        } catch (Exception transportError) {
                            // If "HTTP error 426" appears after the start of the message on an
                            // IppTransport not yet upgraded, the transport is marked upgraded and
                            // the loop continues. The finally block closes the transport before
                            // the job is sent again.
                            String message = transportError.getMessage();
                            // send the job again over the upgraded connection
                            if (message != null && message.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport) transport).isUpgraded()) {
                                ((IppTransport) transport).setUpgraded(true);
                                continue;
                            }
                            // Anything other than a 401 goes to the outer catch. A 401 ends the
                            // job with an unauthorized error after close runs.
                            if (message == null || message.indexOf("HTTP error 401") <= 0) {
                                throw transportError;
                            }
                            result = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
                            resultType.setMessage(transportError.getMessage());
                            result.setType(resultType);
                            break;
                        } finally {
                            try {
                                // A failing close replaces any earlier result with an internal
                                // error. During a 426 retry that changed result also ends the
                                // loop.
                                transport.close();
                            } catch (Exception closeError) {
                                result = Result.PRINTING_ERROR;
                                ResultType resultType = ResultType.ERROR_INTERNAL;
                                resultType.setMessage(closeError.getMessage());
                                result.setType(resultType);
                            }
                        }
                        // Leaves the loop after one pass in every case not retried above.
                        break;
                    }
                }

            } catch (Exception e) {

                e.printStackTrace();

                // Any Exception from connecting, writing or the rethrow above ends as an internal
                // error. A message naming a failed connection, a timeout or a down host is
                // reported as unreachable instead. The exception also goes to
                // PrintersManager.reportError.
                result = Result.PRINTING_ERROR;

                String details = e.getMessage();
                ResultType resultType = ResultType.ERROR_INTERNAL;
                if (details != null && (details.contains("failed to connect") || details.contains("Connection timed out") || details.contains("Host is down"))) {
                    // device is not on the network
                    resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                }

                resultType.setMessage(e.getMessage());

                result.setType(resultType);

                PrintersManager.reportError(e);
            } finally {

                // release resources

                if (page != null) {
                    // Runs on every exit path.
                    page.recycle();
                }
            }

        } else {

            result = Result.PRINTING_ERROR;

            ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
            resultType.setMessage(printerName);
            result.setType(resultType);

        }

        // Cancellation overrides any result, so a job cancelled after a transport error still
        // reports CANCEL, along with pages.size() and the count of encoded pages. Every path past
        // the base check returns true.
        progressCallback.onFinish(progressCallback.isCancelled() ? Result.CANCEL : result, pages.size(), pagesPrinted);
        return true;
    }

}
