/*
 * Drives an N5 printer on Android: the constructor offers three 3-inch-wide paper sizes and a
 * single "normal" printout mode at 192x192, and picks defaults for both. print first asks
 * PrtStatus whether the printer is ready. Then, by lineType, it either renders the real pages
 * through printWithPrintGraphic1 or sends a generated pattern per page through printTest. The
 * image path slices each page into horizontal bands, converts them to one bit per dot by error
 * diffusion and writes the bytes row by row to the transport's output stream. Both paths report
 * progress and the final Result through the IPrintCallback: start, startingPrintJob, preparePage,
 * sendingPage, finish.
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
import com.torrofen.printservice.transports.TransportN5;
import com.twotechnologies.n5library.printer.PrtActionRequest;
import com.twotechnologies.n5library.printer.PrtStatus;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class DriverN5 extends Driver {  
        
    PrinterOption testMode = null;
    /**
     * Selects what print sends: LT_IMAGE_PRTGRAPHIC renders the real pages, and every other value
     * makes printTest write a generated pattern instead.
     */
    enum LineType { DIAGONAL, TWO_BUFFERS, STRIPES, VERT_HALF, LT_IMAGE_PRTGRAPHIC};
    /**
     * Starts on the image path, so test patterns are printed only if this field is changed.
     */
    LineType lineType = LineType.LT_IMAGE_PRTGRAPHIC;
        
    public DriverN5(String printer_id, String printer_name, Transport tp, Context context) {
        super(printer_id, printer_name, tp, context);        

        paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
        
        // Sizes are in points (1/72 inch): 3in is 216, 4in is 288 and 6in is 432, and the
        // printable Rect covers the whole sheet. The last argument becomes drv_params, which
        // printWithPrintGraphic1 parses as the byte count of each printed row, so 99 allows up to
        // 792 dots.
        paper.addOption(new Paper("3x3in","3x3in", 216, 216, new Rect(0, 0, 216, 216), "99"));
        paper.addOption(new Paper("3x4in","3x4in", 216, 288, new Rect(0, 0, 216, 288), "99"));
        paper.addOption(new Paper("3x6in","3x6in", 216, 432, new Rect(0, 0, 216, 432), "99"));
        
        // After sorting, whichever entry comes first becomes both the default and the current
        // value.
        paper.sort();

        paper.setDefaultValue(paper.getValuesList().get(0) );
        // A failed setValue is only printed, so the driver is still built with its default paper.
        try {
            paper.setValue(paper.getValuesList().get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // copy paper values to prevPaper
        paperCopy();
        
        // At 192 dpi a 216-point paper width gives 216 * 192 / 72 = 576 dots.
        String printResolution = "192x192";

        printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
        printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), printResolution));
        
        // Only the entry with id "normal" becomes default and current; with one mode added it is
        // the only candidate.
        for (OptionValue value : printoutMode.getValuesList()) {
            if (value.getId().equals("normal")) {
                printoutMode.setDefaultValue(value);
                try {
                    printoutMode.setValue(value);
                } catch (Exception e) {
                    PrintersManager.reportThrowable(e);
                }
            }
        }
        
        // The copy is taken only when at least one mode exists.
        if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
            // copy printoutMode values to prevPrintoutMode
            prevPrintoutMode = printoutMode.copy(printoutMode.getId());            
        }
    }


    /**
     * Test path: ignores the page content beyond logging its size, and for each copy and page
     * writes one generated bitmap chosen by lineType to a fresh output stream. Only an
     * OutOfMemoryError turns the result into an error; other exceptions are logged and the job
     * still finishes as OK. End of job is marked on the printer in every case.
     */
    private boolean printTest(Vector<IPage> pages, int copies, IPrintCallback cb) {
        // The base class check must pass before anything starts; if it fails, no callback is fired
        // here.
        if (!super.print(pages, copies, cb)) return false;

        Result result = Result.OK;
        int pagesPrinted = 0;
        cb.start();
        
        int x_dpi =  getContext().getHResolution();
        int y_dpi =  getContext().getVResolution();
        // Halves both resolutions together until neither exceeds 600, e.g. 1200x2400 becomes
        // 600x1200, then 300x600.
        while (x_dpi > 600 || y_dpi > 600) {
            x_dpi /= 2;
            y_dpi /= 2;
        }
        int m_left = 0;
        int m_right = 0;
        int m_top = 0;
        int m_bottom = 0;
        // Paper size comes in points, so multiplying by dpi and dividing by 72 gives dots; margins
        // are zero.
        int pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right; 
        int pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom; 
        TransportN5.n5DebugLog("TAG", "!!! DriverN5: pp_height " + pp_height);
                
        cb.startingPrintJob();
        try {
            for (int k=0; k < copies && !cb.needCancel(); k++) {
                for (int i=0; i<pages.size() && !cb.needCancel(); i++) {
                    Utils.freeMem();

                    cb.preparePage(i);

                    int y = 0;
                    IPage xpage = pages.elementAt(i);
                    cb.sendingPage(i, y);
                    
                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: Page " + i + ", h=" + xpage.getPicture().getHeight() + ", w=" + xpage.getPicture().getWidth());
                    
                    String str_dir_logs = TransportN5.getPathForLogs();
                    if (str_dir_logs != null){
                        new File(str_dir_logs);
                    }
                    
                    cb.sendingPage(i, 100);
                    
                    // Each page gets its own stream, which is flushed and closed after the buffer
                    // is written.
                    OutputStream out = transport.getOutputStream(false);
                    // Buffers are packed one bit per dot, eight dots per byte, so a 576-dot row
                    // takes 72 bytes and xlen = width * height / 8.
                    int xp_width = 576;
                    int xp_height = 255;
                    int xlen;
                    
                    // fill picture
                    byte[] buf = null;
                    
                    switch (lineType) {
                    // Every byte is 0xf0, giving vertical stripes of four set dots then four clear
                    // ones across a 576x1152 area (82944 bytes).
                    case STRIPES:
                        xp_width = 576;
                        xp_height = 1152;
                        xlen = xp_width * xp_height / 8;
                        buf = new byte[xlen];
                        for (i=0; i<xlen; i++) {
                            buf[i] = (byte)0xf0;
                        }
                        break;
                    // Sets one dot per column along a line from (0,0) towards the far corner: y
                    // grows by 255/576, about 0.44, per column and reaches about 254 at column
                    // 575.
                    case DIAGONAL:
                        xp_width = 576;
                        xp_height = 255;
                        xlen = xp_width * xp_height / 8;
                        buf = new byte[xlen];
                        float x=0;
                        float y1=0;
                        float xs=1;
                        float ys=(float)xp_height*xs/xp_width;
                        for(i=0;i<xp_width;i++){
                            TransportN5.BufOperation.setBitXY(buf, (int)x, (int)y1,(byte)1);
                            x+=xs;
                            y1+=ys;
                        }
                        break;
                    // Each row is 72 bytes; the first 36 are 0xff and the rest 0, so the left 288
                    // dots of every row are set and the right half stays clear.
                    case VERT_HALF:
                        xp_width = 576;
                        xp_height = 1152;
                        xlen = xp_width * xp_height / 8;
                        buf = new byte[xlen];
                        for (i=0; i<72; i++) {
                            for (int j1=0; j1<xp_height; j1++ ) {
                                buf[j1*xp_width/8+i] = (byte)(i<36 ? 0xff:0x00);
                            }
                        }
                        break;
                    // A 576x576 square with a two-dot frame: each pass sets dots in rows 0, 1, 574
                    // and 575 and in columns 0, 1, 574 and 575.
                    case TWO_BUFFERS:
                        xp_width = 576;
                        xp_height = xp_width;
                        xlen = xp_width * xp_height / 8;
                        buf = new byte[xlen];
                                                
                        for(i=0;i<xp_width;i++){
                            TransportN5.BufOperation.setBitXY(buf, i,0,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, i,1,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, i,xp_width-1,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, i,xp_width-2,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, 0,i,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, 1,i,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, xp_width-1,i,(byte)1);
                            TransportN5.BufOperation.setBitXY(buf, xp_width-2,i,(byte)1);
                        }
                        
                        break;
                    }
                    
                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: xpage w = " + xp_width + ", height = " + xp_height);
                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: end filling buffer " + buf.length);
                    
                    // write picture to channel
                    out.write(buf);
                    
                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: end data write"); 
                    
                    out.flush();
                    out.close();
                }// for each page
            }// for each copy

        } catch (OutOfMemoryError e) {
            TransportN5.n5DebugLog("TAG", "!!! DriverN5: OutOfMemoryError");
            e.printStackTrace();
            result = Result.PRINTING_ERROR;
            ResultType rt = ResultType.ERROR_EXCEPTION;
            rt.setMessage(e.getMessage());
            result.setType(rt);            
        } catch (Exception e) {
            e.printStackTrace();
            TransportN5.n5DebugLog("TAG", "!!! DriverN5: some exception" + e.getMessage());
            
        } finally {
            // Runs even after a failure, so the printer always receives the end-of-job mark.
            PrtActionRequest.markEOJ();
        }
        
        // A cancel request overrides whatever result was reached.
        cb.finish(cb.needCancel() ? Result.CANCEL : result, pages.size(), pagesPrinted);
        return result.equals(Result.OK);
    }

    
    /**
     * Image path: first finds a band height whose ARGB bitmap and work buffers fit in memory.
     * Then, for each copy and page, it fetches the page band by band, dithers each band to one bit
     * per dot and writes it row by row. After all copies it checks the transport for errors and
     * closes it; an HTTP 426 on an unsecured IPP transport restarts the whole job over a secured
     * connection. It returns true whenever the base check passes; the real outcome goes only
     * through cb.finish.
     */
    private boolean printWithPrintGraphic1(Vector<IPage> pages, int copies, IPrintCallback cb) {
        if (!super.print(pages, copies, cb)) return false;

        Result result = Result.OK;
        int pagesPrinted = 0;
        cb.start();
        
        Bitmap xbmp = null;
        
        try {
        
            int x_dpi =  getContext().getHResolution();
            int y_dpi =  getContext().getVResolution();
            int m_left = 0;
            int m_right = 0;
            int m_top = 0;
            int m_bottom = 0;
            int pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right; 
            int pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
            
            boolean is_big_alloc_hack = false;
            
            // Band heights tried are 1024, 512, 256 and so on down to 8; on success the loop
            // breaks before halving, so bh keeps the height that fit.
            int bh = 1024;
            int[] ibuf = null;
            
            while (bh > 4){
                Utils.freeMem();
                m_left = 0;
                m_right = 0;
                m_top = 0;
                m_bottom = 0;
                try {
                    pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
                    pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
                    // keep the band bitmap below 16 MB
                    if (pp_width * 4 * bh < 16 * 1024 * 1024) {
                        xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
                        if (xbmp != null) {
                            // Holds up to 128 rows of pixels plus one extra row that carries the
                            // dithering error from row to row.
                            ibuf = new int[pp_width * (128+1)];
                            // The byte array and the 1024x256 bitmap are allocated only to check
                            // that they also fit; the bitmap is recycled at once and the search
                            // stops at the current bh.
                            byte[] buffer = new byte[64*1024];
                            if (buffer != null) {
                                Bitmap bmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                                if (bmp != null) {
                                    bmp.recycle();
                                    break;
                                }
                            }
                        }
                    }
                } catch (OutOfMemoryError e) {
                    // Frees the band bitmap if it was created. Otherwise, the first time the
                    // height has dropped below 256, it asks Utils to clear its external allocation
                    // count before smaller heights are tried.
                    if (xbmp != null) {
                        xbmp.recycle();
                        xbmp = null;
                    } else {
                        if (!is_big_alloc_hack && bh < 256) {
                            is_big_alloc_hack = true;
                            Utils.clearExternalBytesAllocated();
                        }
                    }
                    ibuf = null;
                }
                bh /= 2;
            }
            Utils.freeMem();
            // No height down to 8 fitted, so startingPrintJob is skipped and finish reports a page
            // too large for memory.
            if (xbmp == null) {
                result = Result.PRINTING_ERROR;
                ResultType rt = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
                result.setType(rt);
            }
            
            if (result == Result.OK) {

                cb.startingPrintJob();

                // Repeats only after the 426 case below switches to a secured connection; every
                // other outcome breaks out, changes the result or throws.
                while (result == Result.OK) {
                    for (int k = 0; k < copies && !cb.needCancel(); k++) {
                        for (int i = 0; i < pages.size() && !cb.needCancel(); i++) {
                            OutputStream out = transport.getOutputStream(false);
                            // drv_params of the selected paper, e.g. "99", gives the byte count of
                            // each written row; dots beyond 8 * pw are dropped.
                            int pw = Integer.parseInt(((Paper) paper.getValue()).drv_params);

                            cb.preparePage(i);

                            IPage xpage = pages.elementAt(i);
                            TransportN5.n5DebugLog("TAG", "!!! DriverN5: xpage w = " + xpage.getPicture().getWidth() + ", h=" + xpage.getPicture().getHeight());

                            int y = 0;
                            cb.sendingPage(i, y);

                            // Each band is the smaller of bh and the rows left; e.g. a 3x4in page
                            // at 192 dpi is 768 rows, so with bh 1024 it is a single band.
                            while (y < pp_height && !cb.needCancel()) {
                                int cn = pp_height - y;
                                if (cn > bh) {
                                    cn = bh;
                                }

                                // The previous band is recycled before the next one is fetched, so
                                // two bands are never held at once.
                                if (xbmp != null) {
                                    xbmp.recycle();
                                    xbmp = null;
                                    Utils.freeMem();
                                }
                                
                                try {
                                    xbmp = xpage.getBitmapFragment(new Rect(0, y, pp_width, y + cn));
                                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: pp_\u0446idth " + pp_width);

                                } catch (OutOfMemoryError e) {
                                    Utils.freeMem();
                                    bh /= 2;
                                    if (bh < 4) {
                                        throw new Exception(context.getString(R.string.error_oom));
                                    }
                                    continue;
                                }

                                // A band is handled in chunks of at most 128 rows because ibuf
                                // holds only 128 pixel rows; e.g. 768 rows become six chunks.
                                for (int h = 0; h < cn;) {
                                    int hn = 128;
                                    if (h + hn > cn) {
                                        hn = cn - h;
                                    }
                                    xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, h, xbmp.getWidth(), hn);
                                    TransportN5.n5DebugLog("TAG", "!!! DriverN5: xbmp w = " + xbmp.getWidth());
                                    
                                    int c, e;
                                    int r, g, b;
                                    int perr[] = new int[3];
                                    int ibuf_ii = 0;
                                    // error row is kept after the 128 pixel rows
                                    int ibuf_128 = pp_width * 128;
                                    for (int ii=0; ii<hn; ii++) {
                                        // The error row is never cleared, so diffusion carries on
                                        // across chunk, band and page boundaries.
                                        int ibuf_jp = ibuf_128 - 1;
                                        int ibuf_jc = ibuf_128;
                                        int ibuf_jn = ibuf_128 + 1;
                                        byte[] dat = new byte[pw];
                                        int j = 0;
                                        for (; j<pp_width && j<(8*pw); j++) {
                                            int cc = ibuf[ibuf_ii + j];
                                            // grayscale filter
                                            r = (cc>>16) &0xff;
                                            g = (cc>>8) &0xff;
                                            b = cc &0xff;
                                            // Luminance scaled by 1000, so c runs from 0 for black
                                            // to 255000 for white; alpha is ignored.
                                            c = 299*r + 587*g + 114*b;
                                            // add error to c
                                            e = perr[0] + ibuf[ibuf_jc]*5;
                                            if ((j+1)<pp_width) {
                                                e += ibuf[ibuf_jn]*3;
                                            }
                                            if ((j-1)>=0) {
                                                e += ibuf[ibuf_jp]*7;
                                            }
                                            c += e/16;
                                            
                                            // Clamping keeps c within 0..255000, so accumulated
                                            // error cannot push past full black or white.
                                            if (c<0) {c=0;}
                                            if (c>255000) {c=255000;}
                                            
                                            int err = c;
                                            // Below the 128000 midpoint the dot is printed in bit
                                            // 7-(j%8) of byte j/8, most significant first, so j=10
                                            // sets 0x20 in byte 1. A printed dot passes c on as
                                            // error and a blank one passes c-255000; gray 100 on
                                            // every channel with no incoming error gives c 100000,
                                            // which is printed with error 100000.
                                            if (c < 128000) {
                                                dat[j/8] |= (1<<(7-(j%8)));
                                            } else {
                                                err = c - 255000;
                                            }
                                            // rotate error stack
                                            perr[0] = ibuf[ibuf_jc];
                                            // Overwrites the above-row error with this dot's
                                            // error, so the slot serves as the left neighbour for
                                            // j+1 and as the above neighbour for the next row.
                                            ibuf[ibuf_jc] = err;
                                            
                                            ibuf_jp++;
                                            ibuf_jc++;
                                            ibuf_jn++;
                                        }
                                        
                                        // Rounds the used dot count up to whole bytes: 576 dots
                                        // give 72 bytes, and 580 would give 73.
                                        int cn8 = j/8 + ((j%8 >0) ? 1 : 0);
                                        out.write(dat, 0, cn8);
                                        
                                        ibuf_ii += pp_width;
                                    }
                                    h += hn;
                                    // Progress is a percentage of the whole page, e.g. 384 of 768
                                    // rows gives 50.
                                    cb.sendingPage(i, (y + h) * 100 / pp_height);
                                }
                                y += cn;
                            }
                            out.flush();
                            out.close();
                            pagesPrinted++;
                        }// for each page
                    }// for each copy
                    try {
                        // Checked once after all copies; a non-null message means the transport
                        // reported a failure.
                        String transportStatus = transport.checkErrors();
                        if (transportStatus != null) {
                            result = Result.PRINTING_ERROR;
                            ResultType rt = ResultType.ERROR_TRANSPORT;
                            rt.setMessage(transportStatus);
                            result.setType(rt);
                        }
                        break;
                    } catch (Exception e) {
                        TransportN5.n5DebugLog("TAG", "!!! DriverN5: exception 1");
                        e.printStackTrace();
                        String s = e.getMessage();
                        // Only a 426 reply on an unsecured IPP transport switches to a secured
                        // connection and, with the result still OK, reruns the job; a 401 ends it
                        // as unauthorised; anything else goes to the outer handler. Both texts
                        // must appear after the message's first character to match.
                        if (s != null && s.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport)transport).isSecured()) {
                            // retry the job over a secured connection
                            ((IppTransport)transport).setSecured(true);
                        } else if (s != null && s.indexOf("HTTP error 401") > 0 ){
                            result = Result.PRINTING_ERROR;
                            ResultType rt = ResultType.ERROR_UNAUTHORIZED;
                            rt.setMessage(e.getMessage());
                            result.setType(rt);
                            break;
                        } else
                            throw e;
                    } finally {
                        // The transport is closed after every attempt, including one about to be
                        // retried; a failed close ends the job as an internal error.
                        try {
                            transport.close();
                        } catch (Exception e) {
                            result = Result.PRINTING_ERROR;
                            ResultType rt = ResultType.ERROR_INTERNAL;
                            rt.setMessage(e.getMessage());
                            result.setType(rt);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TransportN5.n5DebugLog("TAG", "!!! DriverN5: exception 2");
            e.printStackTrace();
            result = Result.PRINTING_ERROR;
            
            String mes = e.getMessage();
            ResultType rt = ResultType.ERROR_INTERNAL;
            
            // Connection-failure messages are reported as the printer being off the network; any
            // other exception is an internal error.
            if (mes != null && (mes.contains("failed to connect") || mes.contains("Connection timed out") || mes.contains("Host is down") )) {
                rt = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
            }

            rt.setMessage(e.getMessage());
            result.setType(rt);
            PrintersManager.reportThrowable(e);
        } finally {
            // Releases whichever band bitmap is still held, on success or failure.
            if (xbmp != null) xbmp.recycle();
        }

        // A cancel request overrides any other result.
        if (cb.needCancel()) result = Result.CANCEL;
        cb.finish(result, pages.size(), pagesPrinted);
        return true;
    }


    @Override
    public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
        boolean result = false;
        // When the printer is not ready, the job is finished at once with a not-ready error and no
        // data is sent; print then returns false.
        if (!PrtStatus.isPrinterReady()) {
            Result res = Result.PRINTING_ERROR;
            res.setType(ResultType.ERROR_N5_PRINTER_NOT_READY);
            callback.finish(res, pages.size(), 0);
            
        } else if (lineType == LineType.LT_IMAGE_PRTGRAPHIC) {
            result = printWithPrintGraphic1(pages, copies, callback);
        } else {
            result = printTest(pages, copies, callback);
        }
        return result;
    }
    
    class TestModeOption extends PrinterOptionValue {
        public TestModeOption(String tmId, String tmName) {
            super(tmId, tmName);
        }
    }
    
}
