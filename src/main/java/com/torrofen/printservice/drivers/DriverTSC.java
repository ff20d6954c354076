/*
 * Drives a label printer that takes text commands followed by a 1-bit bitmap per page. The
 * constructor fixes three label sizes and one print mode, each with a default. print() first finds
 * a band height it can allocate, then sends each page of each copy as a header, a bitmap and a
 * print command. Each page is fetched band by band, reduced to black and white by error diffusion,
 * and written row by row. The transport is closed after every attempt, and an HTTP 426 reply makes
 * the whole job run again over a secured connection.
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
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;

import java.io.OutputStream;
import java.util.Vector;

public class DriverTSC extends Driver {

    public DriverTSC(String pid, String printerName, Transport transport, Context context) {
        super(pid, printerName, transport, context);

        // Paper sizes are in points, 72 per inch, so 288x432 is a 4x6 inch label. The Rect is the
        // printable area in the same units. The last argument is later parsed as the number of
        // bytes in each bitmap row sent to the printer.
        paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
        paper.addOption(new Paper("2x3in", "2x3in", 144, 216, new Rect(6, 12, 138, 204), "48"));
        paper.addOption(new Paper("3x4in", "3x4in", 216, 288, new Rect(6, 12, 210, 276), "74"));
        paper.addOption(new Paper("4x6in", "4x6in", 288, 432, new Rect(6, 12, 282, 420), "99"));
        paper.sort();
        // The 4x6in entry becomes both the default and the current value. A failure to set it is
        // reported but does not stop construction.
        for (OptionValue ipov : paper.getValuesList()) {
            if (ipov.getId().equals("4x6in")) {
                paper.setDefaultValue(ipov);
                try {
                    paper.setValue(ipov);
                } catch (Exception e) {
                    PrintersManager.reportThrowable(e);
                }
            }
        }
        paperCopy();

        printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
        printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203"));
        for (OptionValue ipov : printoutMode.getValuesList()) {
            if (ipov.getId().equals("normal")) {
                printoutMode.setDefaultValue(ipov);
                try {
                    printoutMode.setValue(ipov);
                } catch (Exception e) {
                    PrintersManager.reportThrowable(e);
                }
            }
        }
        // prevPrintoutMode gets a copy of the initial mode, and only when the option has at least
        // one value.
        if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
            prevPrintoutMode = printoutMode.copy(printoutMode.getId());
        }
    }

    @Override
    public boolean print(Vector<IPage> rasterImagesPdf, int copies, IPrintCallback callback) {
        // If the base class rejects the job, this returns false without calling any callback
        // method.
        if (!super.print(rasterImagesPdf, copies, callback)) {
            return false;
        }
        Result result = Result.OK;
        int pagesPrinted = 0;

        callback.start();
        Bitmap xbmp = null;
        try {
            int x_dpi = getContext().getHResolution();
            int y_dpi = getContext().getVResolution();
            // Margins change from points to device pixels by scaling with dpi/72 and integer
            // division. For example, a right margin of 288 - 282 = 6 points at 300 dpi gives
            // 6*300/72 = 25 pixels.
            int m_left = getContext().getImageArea().left * x_dpi / 72;
            int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
            int m_top = getContext().getImageArea().top * y_dpi / 72;
            int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
            int pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
            int pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;

            // bh is the number of page rows fetched as one bitmap band. It starts at 1024 and
            // halves after each failed attempt, and the search gives up once it reaches 4 or less.
            int bh = 1024; // band height
            int[] ibuf = null;
            boolean is_big_alloc_hack = false;
            while (true) {
                if (bh <= 4) {
                    break;
                }
                Utils.freeMem();
                try {
                    // calculate sizes
                    m_left = getContext().getImageArea().left * x_dpi / 72;
                    m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
                    m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
                    m_bottom = getContext().getImageArea().top * y_dpi / 72;
                    pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
                    pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;

                    // check we can request this much memory
                    int amt_xbmp = pp_width * 4 * bh;
                    // An ARGB_8888 band takes 4 bytes per pixel. A 1200-pixel-wide band of 1024
                    // rows needs 4,915,200 bytes and passes this check, while a width of 5000
                    // needs 20,480,000 and halves bh without attempting the allocation.
                    if (amt_xbmp >= 16777216) { // stay below 16 MiB
                        bh /= 2;
                        continue;
                    }

                    // allocate bitmap for band
                    xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
                    if (xbmp == null) {
                        bh /= 2;
                        continue;
                    }

                    // allocate pixel buffer for 128 lines plus one line of dithering error
                    ibuf = new int[pp_width * 129];

                    // probe that some extra memory is still available
                    byte[] gap = new byte[65536];
                    // A successful break leaves bh at the size that was just allocated, because it
                    // skips the halving at the end of the loop.
                    if (gap != null) {
                        Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                        if (bgap != null) {
                            bgap.recycle();
                            break;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // very pesky problem allocating memory on droid.
                    if (xbmp != null) {
                        xbmp.recycle();
                        xbmp = null;
                    } else if (is_big_alloc_hack == false && bh < 256) {
                        // reset the tracked external allocation once
                        is_big_alloc_hack = true;
                        Utils.clearExternalBytesAllocated();
                    }
                    ibuf = null;
                }
                bh /= 2;
            }
            Utils.freeMem();

            // out of memory?
            if (xbmp == null) {
                result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

            if (result == Result.OK) {
                callback.startingPrintJob();
                if (transport instanceof IppTransport) {
                    ((IppTransport) transport).setLoginPass(login, password);
                }

                // Normally this loop runs once and leaves by the break at its end. The only other
                // exit is the continue taken for HTTP 426, which resends the whole job on a
                // secured transport.
                while (result == Result.OK) {
                    OutputStream out = transport.getOutputStream(false);
                    for (int k = 0; k < copies; k++) {
                        if (callback.needCancel()) {
                            break;
                        }
                        for (int i = 0; i < rasterImagesPdf.size(); i++) {
                            if (callback.needCancel()) {
                                break;
                            }

                            // pw is the row width in bytes, 48, 74 or 99, so each bitmap row
                            // covers at most pw*8 dots.
                            int pw = Integer.parseInt(((Paper) paper.getValue()).drv_params);

                            // The size command gives the label size in whole inches, followed by
                            // no gap and a clear command.
                            if (paper.getValue().getId().equals("2x3in")) {
                                out.write("SIZE 2,3\r\n".getBytes());
                            } else if (paper.getValue().getId().equals("3x4in")) {
                                out.write("SIZE 3,4\r\n".getBytes());
                            } else if (paper.getValue().getId().equals("4x6in")) {
                                out.write("SIZE 4,6\r\n".getBytes());
                            }
                            out.write("GAP 0,0\r\n".getBytes());
                            out.write("CLS\r\n".getBytes());

                            callback.preparePage(i);
                            IPage xpage = rasterImagesPdf.elementAt(i);
                            // The bitmap header gives the origin, the row width in bytes, the
                            // height in rows and the mode. Exactly pw bytes per row for pp_height
                            // rows must follow.
                            out.write(("BITMAP 0,0,"+Integer.toString(pw)+","+Integer.toString(pp_height)+",0,").getBytes());
                            {
                                int y = 0;
                                callback.sendingPage(i, y);
                                while (y < pp_height) {
                                    if (callback.needCancel()) {
                                        break;
                                    }
                                    // cn is the number of rows in this band: bh, or fewer for the
                                    // last band of the page.
                                    int cn = pp_height - y;
                                    if (cn>bh) {
                                        cn = bh;
                                    }
                                    // The previous band is recycled before the next one is
                                    // fetched, so at most one band bitmap is held at a time.
                                    if (xbmp != null) {
                                        xbmp.recycle();
                                        xbmp = null;
                                        Utils.freeMem();
                                    }
                                    try {
                                        // fetch the page fragment for this band
                                        xbmp =
                                            xpage.getBitmapFragment(new Rect(0, y, pp_width, y + cn));
                                    } catch (OutOfMemoryError e) {
                                        // When a fetch runs out of memory, bh halves and the same
                                        // y is tried again. The job fails once bh drops below 4.
                                        Utils.freeMem();
                                        bh /= 2;
                                        if (bh < 4) {
                                            throw new Exception(context.getString(R.string.error_oom));
                                        }
                                        continue;
                                    }
                                    // Each band is processed in chunks of at most 128 rows,
                                    // because that is all ibuf has room for.
                                    for (int yy = 0; yy < cn; yy += 128) {
                                        int cnn = cn - yy;
                                        if (cnn > 128) {
                                            cnn = 128;
                                        }
                                        xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, yy, xbmp.getWidth(), cnn);
                                        int[] perr = new int[3];
                                        int ibuf_ii = 0;
                                        for (int i1 = 0; i1 < cnn; i1++, ibuf_ii+=pp_width) {
                                            // dithering error is kept in the line after the pixel rows
                                            int ibuf_jc = pp_width*128,
                                                ibuf_jn = pp_width*128+1,
                                                ibuf_jp = pp_width*128-1;
                                            byte[] dat = new byte[pw];
                                            for (int j = 0, jm = pw*8; j < pp_width && j < jm; j++, ibuf_jc++, ibuf_jn++, ibuf_jp++) {
                                                int cc = ibuf[ibuf_ii+j];
                                                // Brightness is weighted on a 0..255000 scale, for
                                                // example pure white gives 1000*255.
                                                int r = (cc>>16)&0xff,
                                                    g = (cc>>8)&0xff,
                                                    b = (cc>>0)&0xff,
                                                    c = 299*r+587*g+114*b;
                                                // The error pulled into this pixel is 1 times
                                                // perr[0] (the row above, one column left), 5 times
                                                // the row above, 3 times the row above one column
                                                // right, and 7 times ibuf_jp. ibuf_jp already holds
                                                // this row's error for the left neighbour. The
                                                // weights sum to 16.
                                                int e = perr[0];
                                                e += 5*ibuf[ibuf_jc];
                                                if (j+1<pp_width) {
                                                    e += 3*ibuf[ibuf_jn];
                                                }
                                                if (j-1>=0) {
                                                    e += 7*ibuf[ibuf_jp];
                                                }
                                                c = c + e/16;
                                                if (c < 0) {
                                                    c = 0;
                                                }
                                                if (c > 255000) {
                                                    c = 255000;
                                                }
                                                // Dots darker than the midpoint set their bit, most
                                                // significant bit first. A lighter dot leaves its
                                                // bit clear, and its error goes negative by 255000.
                                                // Mid-grey 128,128,128 gives exactly 128000, so it
                                                // stays white with an error of -127000.
                                                if (c < 128000) {
                                                    dat[j>>3] |= (1<<(7-(j&7)));
                                                } else {
                                                    c = c-255000;
                                                }
                                                // perr[0] saves the old error of this column before
                                                // it is replaced. The next pixel then reads it as
                                                // its up-left neighbour.
                                                perr[0] = ibuf[ibuf_jc];
                                                ibuf[ibuf_jc] = c;
                                            }
                                            // Every byte is inverted, so in the data sent a 0 bit
                                            // marks a dark dot. Dots beyond pp_width in the row
                                            // are never set, so they go out as 1 bits.
                                            for (int j1 = 0; j1 < dat.length; j1++) {
                                                dat[j1] = (byte)(dat[j1]^0xffffffff);
                                            }
                                            out.write(dat);
                                        }
                                        // Progress is sent as the percentage of page rows done
                                        // after each chunk.
                                        callback.sendingPage(i, (y + yy + cnn) * 100 / pp_height);
                                    }
                                    y += cn;
                                }
                            }
                            // The bitmap data ends with a line break, then one set of one label is
                            // printed and the stream is flushed.
                            out.write("\r\n".getBytes());
                            out.write("PRINT 1,1\r\n".getBytes());
                            out.flush();
                            pagesPrinted++;
                        }
                    }
                    try {
                        // Errors the transport reports after sending turn into a transport error
                        // that carries its message.
                        String error = transport.checkErrors();
                        if (error != null) {
                            result = Result.PRINTING_ERROR;
                            result.setType(ResultType.ERROR_TRANSPORT);
                            result.getType().setMessage(error);
                        }
                    } catch(Exception e) {
                        String emsg = e.getMessage();
                        // A 426 reply on an unsecured IPP transport switches it to secured. The
                        // finally block closes the transport before the job is sent again. A 401
                        // reply ends the job as unauthorized, and any other failure goes to the
                        // outer catch.
                        if (emsg != null && emsg.indexOf("HTTP error 426") > 0
                                && transport instanceof IppTransport
                                && !((IppTransport)transport).isSecured()) {
                            ((IppTransport)transport).setSecured(true);
                            continue;
                        } else if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
                            result = Result.PRINTING_ERROR;
                            result.setType(ResultType.ERROR_UNAUTHORIZED);
                            result.getType().setMessage(e.getMessage());
                            break;
                        } else {
                            throw e;
                        }
                    } finally {
                        // The transport is closed after each attempt. A failure to close overrides
                        // the result with an internal error.
                        try {
                            transport.close();
                        } catch (Exception e) {
                            result = Result.PRINTING_ERROR;
                            result.setType(ResultType.ERROR_INTERNAL);
                            result.getType().setMessage(e.getMessage());
                        }
                    }
                    break;
                }
            }

        } catch (Exception e) {
            result = Result.PRINTING_ERROR;
            String msg = e.getMessage();
            // Messages about a failed connection, a timeout or a host that is down are reported as
            // an unreachable printer. Anything else is reported as an internal error.
            result.setType((msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) ? ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE : ResultType.ERROR_INTERNAL);
            result.getType().setMessage(e.getMessage());
            PrintersManager.reportThrowable(e);
        } finally {
            if (xbmp != null) {
                xbmp.recycle();
            }
        }
        // A cancel request seen by the end overrides any other result.
        if (callback.needCancel()) {
            result = Result.CANCEL;
        }

        // The callback is told the result and the page counts, and the method returns true even
        // when the job failed.
        callback.finish(result, rasterImagesPdf.size(), pagesPrinted);
        return true;
    }

}
