/*
 * Drives a roll printer by turning each page into 1-bit rows and streaming them over a Transport.
 * The constructor sets up roll paper sizes in points, with roll5 as the default, and a single
 * normal printout mode. print() first probes memory to choose a band height. For each copy and
 * page it then fetches bitmap bands, converts each pixel row to grey, thresholds it into 72 packed
 * bytes and writes it with framing bytes, and it closes each page and the job with command bytes.
 * Transport errors, IPP upgrade or authorization replies, out-of-memory and cancellation all map
 * onto a Result passed to callback.finish.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;

import java.io.OutputStream;
import java.util.Vector;

public class DriverSPRT extends Driver {

    public DriverSPRT(String pid, String printerName, Transport transport, Context context) {
        super(pid, printerName, transport, context);
        paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
        if (printerName.toLowerCase().contains("".toLowerCase())
        ) {
            // Sizes are in points (1/72 inch), because print() scales them by dpi/72. Each roll is
            // 226 wide with a printable Rect from 11 to 215; e.g. at 144 dpi that is 452 dots
            // minus 22 on each side, or 408 dots per row.
            paper.addOption(new Paper("roll1", context.getString(R.string.paper_3x3), 226, 216, new Rect(11, 0, 215, 216), ""));
            paper.addOption(new Paper("roll2", context.getString(R.string.paper_3x5), 226, 360, new Rect(11, 0, 215, 360), ""));
            paper.addOption(new Paper("roll3", context.getString(R.string.paper_3x7), 226, 504, new Rect(11, 0, 215, 504), ""));
            paper.addOption(new Paper("roll4", context.getString(R.string.paper_3x9), 226, 648, new Rect(11, 0, 215, 648), ""));
            paper.addOption(new Paper("roll5", context.getString(R.string.paper_3x11), 226, 792, new Rect(11, 0, 215, 792), ""));
        } else {
            // These rolls are 164 points wide and printable from 14 to 150, so 14 points come off
            // each side; the heights match the wider set except the first roll (230 against 216).
            paper.addOption(new Paper("roll1", context.getString(R.string.paper_2x3), 164, 230, new Rect(14, 0, 150, 230), ""));
            paper.addOption(new Paper("roll2", context.getString(R.string.paper_2x5), 164, 360, new Rect(14, 0, 150, 360), ""));
            paper.addOption(new Paper("roll3", context.getString(R.string.paper_2x7), 164, 504, new Rect(14, 0, 150, 504), ""));
            paper.addOption(new Paper("roll4", context.getString(R.string.paper_2x9), 164, 648, new Rect(14, 0, 150, 648), ""));
            paper.addOption(new Paper("roll5", context.getString(R.string.paper_2x11), 164, 792, new Rect(14, 0, 150, 792), ""));
        }

        // Makes roll5, the longest roll, both the default and the current value; a failing
        // setValue is only reported, so construction still finishes with the default set.
        for (OptionValue value : paper.getValuesList()) {
            if (((PrinterOptionValue)value).getId().equals("roll5")) {
                paper.setDefaultValue(value);
                try {
                    paper.setValue(value);
                } catch (Exception e) {
                    PrintersManager.reportThrowable(e);
                }
            }
        }

        paperCopy();

        printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
        PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "", "");
        printoutMode.addOption(pM);
        printoutMode.setDefaultValue(pM);
        try {
            printoutMode.setValue(pM);
        } catch (Exception e) {
            PrintersManager.reportThrowable(e);
        }

        if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
            // Stores a copy of the option under the same id next to the live one.
            prevPrintoutMode = printoutMode.copy(printoutMode.getId());
        }

    }

    @Override
    public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

        // When the base check fails, the method returns false before callback.start, so the
        // callback sees neither start nor finish.
        if (!super.print(pages, copies, callback)) {
            return false;
        }
        Result result = Result.OK;
        int pagesPrinted = 0;

        callback.start();
        Bitmap xbmp = null;
        try {

            int x_dpi;
            int y_dpi;

            x_dpi = getContext().getHResolution();
            y_dpi = getContext().getVResolution();

            // Margins convert image-area points to dots with dpi/72, and pp_width and pp_height
            // are the printable area in dots.
            int m_left = getContext().getImageArea().left * x_dpi / 72;
            int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
            int m_top = getContext().getImageArea().top * y_dpi / 72;
            int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;

            int pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
            int pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;

            int bh = 0;
            boolean is_big_alloc_hack = false;

            // find the tallest band that can be allocated
            for (bh = 1024; bh > 4; bh /= 2) {
                // Band heights 1024, 512, ... down to 8 are tried, and memory is freed before each
                // try. A trial bitmap is kept only if a further 64 KiB array and a 1024x256 bitmap
                // can also be allocated, which leaves headroom for rendering pages.
                Utils.freeMem();
                try {

                    // These recomputed margins and sizes replace the earlier ones and are the
                    // values the print loop uses.
                    m_left = getContext().getImageArea().left * x_dpi / 72;
                    m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
                    m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
                    m_bottom = (getContext().getImageArea().top) * y_dpi / 72;

                    pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
                    pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;

                    // Band sizes whose ARGB buffer (4 bytes per pixel) would reach 16 MiB are
                    // skipped; e.g. 408 x 4 x 1024 = 1,671,168 bytes passes on the first try.
                    if (pp_width * 4 * bh < 16 * 1024 * 1024) {
                        xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);

                        if (xbmp != null) {
                            byte[] gap = new byte[64 * 1024];
                            if (gap != null) {
                                Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (bgap != null) {
                                    bgap.recycle();
                                    break;
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // On out-of-memory the partial band is dropped and the loop moves on to half
                    // the height; clearExternalBytesAllocated is called only when nothing was
                    // allocated and bh is below 256, and at most once per print.
                    if (xbmp != null) {
                        xbmp.recycle();
                        xbmp = null;
                    } else if (!is_big_alloc_hack && bh < 256) {
                        is_big_alloc_hack = true;
                        Utils.clearExternalBytesAllocated();
                    }
                }
            }
            Utils.freeMem();
            // If no band size fit, the job fails with a page-too-large error before any connection
            // is opened.
            if (xbmp == null) {
                result = Result.PRINTING_ERROR;
                ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
                result.setType(resultType);
            }


            if (result == Result.OK) {
                callback.startingPrintJob();
                // IPP transports receive the stored credentials before the stream is opened.
                if (transport instanceof IppTransport) {
                    ((IppTransport)transport).setLoginPass(login, password);
                }

                // The loop repeats only to resend the whole job: the body breaks out after one
                // attempt unless a 426 reply switches an unsecured IPP transport to secured, in
                // which case every copy is sent again.
                while (result == Result.OK) {

                    // A fresh stream is opened for each attempt, and the finally block below
                    // closes the transport after each one.
                    OutputStream out = transport.getOutputStream(false);  //connect...

                    // Copies are sent as repeated pages in one stream; a cancel ends the band,
                    // page and copy loops in turn, and the current page close and the job trailer
                    // are still written.
                    for (int k = 0; k < copies; k++) {
                        if (callback.needCancel()) {
                            break;
                        }

                        for (int i = 0; i < pages.size(); i++) {
                            if (callback.needCancel()) {
                                break;
                            }

                            out.write(new byte[]{});
                            out.write(new byte[]{});
                            out.write(new byte[]{});
                            out.write(new byte[]{});
                            out.write(new byte[]{});
                            out.write(new byte[]{});

                            callback.preparePage(i);
                            IPage xpage = pages.elementAt(i);

                            int yy = 0;

                            int h = 0;

                            callback.sendingPage(i, 0);

                            // The page is walked in bands of at most bh rows; e.g. pp_height 1000
                            // with bh 512 gives bands of 512 and 488 rows.
                            while (yy < pp_height) {
                                if (callback.needCancel()) {
                                    break;
                                }
                                int cn = pp_height - yy;
                                if (cn > bh) {
                                    cn = bh;
                                }

                                try {
                                    // The previous band, or on the first pass the probe bitmap
                                    // from the size search, is recycled before the next fragment
                                    // is rendered, so only one band is held at a time.
                                    if (xbmp != null) {
                                        xbmp.recycle();
                                        xbmp = null;
                                        Utils.freeMem();
                                    }
                                    xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
                                } catch (OutOfMemoryError e) {
                                    // On out-of-memory the same yy is retried with half the band
                                    // height, and once bh falls below 4 the job aborts with an
                                    // out-of-memory message.
                                    Utils.freeMem();
                                    bh /= 2;
                                    if (bh < 4) {
                                        throw new Exception(context.getString(R.string.error_oom));
                                    }
                                    continue;
                                }

                                int width = xbmp.getWidth();
                                // Each row is sent as 72 data bytes at one bit per dot, so it
                                // covers 576 dots.
                                int nSize = 72;
                                byte[] arrayOfBytes = new byte[nSize];

                                int nPixColor;
                                int nB, nG, nR;
                                int nTempValue;
                                int nDataIndex, nBitIndex, nTempData;


                                for (h = yy; h < yy + cn; h++) {

                                    for (int j = 0; j < nSize; j++)
                                        arrayOfBytes[j] = 0;

                                    // Each row consists of a leading byte and the count 72, then
                                    // the packed data, then two trailing bytes.
                                    out.write(0x16);
                                    out.write(72);  //n
                                    nDataIndex = 0;
                                    nBitIndex = 0;
                                    for (int w = 0; w < width; w++) {
                                        nPixColor = xbmp.getPixel(w, h);
                                        nR = (nPixColor & 0x00ff0000) >> 16;
                                        nG = (nPixColor & 0x0000ff00) >> 8;
                                        nB = (nPixColor & 0x000000ff);

                                        // Grey uses the weights 0.3/0.59/0.10, and a dot is
                                        // printed when grey is below 128; e.g. pure white gives
                                        // about 252 and stays blank.
                                        nPixColor = (int) (0.3 * nR + 0.59 * nG + 0.10 * nB);
                                        {
                                            // nBitIndex runs from 1 to 8 and then rolls over to
                                            // the next byte, so pixel w lands in byte w/8 at bit 7
                                            // - w%8; e.g. dark, light, dark in the first three
                                            // pixels gives 0xA0.
                                            nBitIndex++;
                                            if (nBitIndex > 8) {
                                                nBitIndex = 1;
                                                nDataIndex += 1;
                                            }
                                            if (nPixColor < 128) {
                                                nTempValue = (1 << (8 - nBitIndex));

                                                // Masking with 0xff undoes the sign extension of the
                                                // stored byte before the bit is OR-ed in.
                                                nTempData = (0xff & arrayOfBytes[nDataIndex]);
                                                nTempData |= nTempValue;
                                                arrayOfBytes[nDataIndex] = (byte) (0xff & nTempData);
                                            }
                                        }
                                    }

                                    out.write(arrayOfBytes);
                                    out.write(0x15);
                                    out.write(0x01);

                                    // Progress is the row's share of the page height; e.g. row 500
                                    // of 1000 reports 50.
                                    callback.sendingPage(i, 100 * h / pp_height);
                                }
                                yy += cn;
                            }

                            // The page is closed with three command bytes, and pagesPrinted counts
                            // pages across all copies, so 2 copies of 3 pages give 6.
                            out.write(0x1d);
                            out.write('D');
                            out.write(0);

                            pagesPrinted++;
                        }

                    }

                    // end of job: 0x1d, 0x56
                    out.write(29);
                    out.write(86);
                    out.write(109);
                    out.flush();

                    try {
                        // checkErrors runs only after the whole job is written, and a non-null
                        // message becomes a transport error that ends the retry loop.
                        String error = transport.checkErrors();
                        if (error != null) {
                            result = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_TRANSPORT;
                            resultType.setMessage(error);
                            result.setType(resultType);
                        }
                        break;
                    } catch (Exception ex) {
                        String emsg = ex.getMessage();
                        // indexOf > 0 requires the status text to appear after the start of the
                        // message. A 426 on an unsecured IPP transport marks it secured and falls
                        // through to a resend, a 401 becomes an unauthorized result, and anything
                        // else is rethrown to the outer handler.
                        if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport)transport).isSecured()) {
                            ((IppTransport)transport).setSecured(true);
                        } else
                        if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
                            result = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
                            resultType.setMessage(ex.getMessage());
                            result.setType(resultType);
                            break;
                        } else {
                            throw ex;
                        }
                    } finally {
                        try {
                            // The transport is closed after each attempt; a close failure becomes
                            // an internal error, which also stops the retry loop because result is
                            // no longer OK.
                            transport.close();
                        } catch (Exception ex) {
                            result = Result.PRINTING_ERROR;
                            ResultType resultType = ResultType.ERROR_INTERNAL;
                            resultType.setMessage(ex.getMessage());
                            result.setType(resultType);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = Result.PRINTING_ERROR;
            String message = ex.getMessage();
            ResultType resultType = ResultType.ERROR_INTERNAL;
            // Connection failure texts map to an unreachable-printer type, and other exceptions
            // stay internal errors.
            if (message != null
                    && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
                resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }
            resultType.setMessage(ex.getMessage());
            result.setType(resultType);
            PrintersManager.reportThrowable(ex);
        } finally {
            // The last band bitmap is released on every path, including errors.
            if (xbmp != null) {
                xbmp.recycle();
            }
        }
        if (callback.needCancel()) {
            // Cancellation overrides any other result, errors included.
            result = Result.CANCEL;
        }

        callback.finish(result, pages.size(), pagesPrinted);

        // Returns true once the job has run, whatever the outcome; the outcome reaches the caller
        // only through callback.finish, together with pages.size() and the count of pages printed.
        return true;
    }

}
