/*
 * Defines a printer driver that turns pages into 1-bit bitmaps and sends them as text commands
 * with raw row bytes. The constructor fills the paper-size and printout-mode options. print()
 * first picks a band height by trying allocations, halving each time one fails. Each copy of each
 * page is then fetched band by band, dithered and streamed to the transport. A failed attempt
 * repeats the whole job only after an HTTP 426 reply on an unsecured IPP transport, which switches
 * that transport to secured first.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.OutputStream;
import java.util.Vector;

public class DriverZebra extends Driver {
	

	/**
	 * Paper sizes are in points (72 per inch), so 2x3in is 144x216, and each Rect is the printable
	 * area inside it. The last string is parsed in print() as the number of bytes in one output
	 * row.
	 */
	public DriverZebra(String pid, String name, Transport transport, Context context) {
		super(pid, name, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("2x3in", "2x3in", 144, 216, new Rect(6, 12, 138, 204), "48"));
		paper.addOption(new Paper("3x4in", "3x4in", 216, 288, new Rect(6, 12, 210, 276), "72"));
		paper.addOption(new Paper("4x6in", "4x6in", 288, 432, new Rect(6, 12, 282, 420), "104"));
		// The default is chosen by id after sort(), so it does not depend on insertion order; a
		// failed setValue is only reported and leaves the option as it was.
		paper.sort();
		for (IPrinterOptionValue option : paper.getValuesList()) {
			if (((PrinterOptionValue) option).getId().equals("3x4in")) {
				paper.setDefaultValue(option);
				try {
					paper.setValue(option);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
		paperCopy();
		
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x200", ""));
		for (IPrinterOptionValue option : printoutMode.getValuesList()) {
			if (((PrinterOptionValue) option).getId().equals("normal")) {
				printoutMode.setDefaultValue(option);
				try {
					printoutMode.setValue(option);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}

		// The size check only guards the copy, since one mode was added just above.
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
	}
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback)) {
			return false;
		}
		
		Result result = Result.OK;
		int pagesPrinted = 0;
		Bitmap xbmp = null;
		
		callback.start();
		
		try {
            int x_dpi = getContext().getHResolution();
            int y_dpi = getContext().getVResolution();

            // Margins are converted from points to device pixels with integer division, e.g. a
            // left edge of 6 points at 203 dpi gives 6*203/72 = 16 pixels.
            int m_left   = getContext().getImageArea().left   * x_dpi/72;
            int m_right  = (getContext().getPaperWidth () - getContext().getImageArea().right)  * x_dpi/72;

            int m_top    =                                              getContext().getImageArea().top     * y_dpi/72;
            int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi/72;

			int pp_width = getContext().getPaperWidth ()*x_dpi/72 - m_left - m_right;
			int pp_height = getContext().getPaperHeight()*y_dpi/72 - m_top - m_bottom;
				
			boolean is_big_alloc_hack = false;		
			
			
			
			// A bh value that passes the allocation probes becomes the band height, the number of
			// page rows fetched per getBitmapFragment call.
			int bh = 1024; // bitmap height - we could adapt it on OOMs
			int[] ibuf = null;
			byte[] dat = null;
			for (;bh > 4; bh /= 2) {
				Utils.freeMem();
				
				try {
	                 m_left   = getContext().getImageArea().left   * x_dpi/72;
	                 m_right  = (getContext().getPaperWidth () - getContext().getImageArea().right)  * x_dpi/72;
	                 m_top    = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi/72;
	                 m_bottom =                                              getContext().getImageArea().top     * y_dpi/72;
	
	                 pp_width = getContext().getPaperWidth ()*x_dpi/72 - m_left - m_right;
	                 pp_height = getContext().getPaperHeight()*y_dpi/72 - m_top - m_bottom;
	
					// Skips any band over 16 MiB at 4 bytes per pixel; e.g. 560 pixels * 4 * 1024
					// rows = 2,293,760 bytes, so 1024 is kept.
					if (pp_width*4*bh >= 16*1024*1024) continue;
					xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp == null) continue;
					// Holds up to 128 pixel rows of the band plus one extra row that carries
					// dithering error from row to row.
					ibuf = new int[pp_width*(1+128)];
					
					// These extra allocations check that memory is left over beyond the buffers;
					// the test bitmap is freed at once.
					byte[] dat_OOM_test = new byte[64 * 1024];
					if(null == dat_OOM_test) continue;
						
					Bitmap xbmp_OOM_test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
					if(null == xbmp_OOM_test) continue;
						
					xbmp_OOM_test.recycle();
					
					break;
	
				} catch (OutOfMemoryError e) {
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					} else if (!is_big_alloc_hack) {
						if (bh < 256) {
							is_big_alloc_hack = true;
							Utils.clearExternalBytesAllocated();
						}
					}
					ibuf = null;
				}
			}
			
			Utils.freeMem();
			
			// A null bitmap here means every height down to the loop's floor failed.
			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(resultType);
			}
			
			if (result == Result.OK) {
				callback.startingPrintJob();
				if (transport instanceof TransportIPP) {
					TransportIPP tIPP = (TransportIPP) transport;
					tIPP.setLoginPass(login, password);
				}
				
				// Each pass opens a new output stream and resends all copies; the loop ends on
				// success, on 401, or once a later step sets an error result.
				do {
					// Open socket stream and send data:
					OutputStream out = transport.getOutputStream(false);
					
					for (int k = 0; k < copies && !callback.needCancel(); k++) {
						for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {
							
							// pw is the row width in bytes, so at most pw*8 pixels of each row are
							// printed; with "72" that is 576 pixels.
							int pw = Integer.parseInt(((Paper) paper.getValue()).drv_params);
							
							// The 40 or 60 blank rows added after the image are counted in the
							// height of both header commands.
							int ah = "203x200".equals(((PrintoutMode) printoutMode.getValue()).resolution) ? 40 : 60; 
							
							// Header:
							out.write((
										"! 0 "
									+	("203x200".equals(((PrintoutMode) printoutMode.getValue()).resolution) ? "200 200" : "300 300")
									+	" "
									+	(pp_height + ah)
									+	" 1\r\n"
										).getBytes());
							out.write("NO-PACE\r\n".getBytes());
							// The graphics command gives the bytes per row and the row count,
							// followed straight away by the raw row bytes written below.
							out.write(("CG " + pw + " " + (pp_height + ah) + " 0 0 ").getBytes());
							
							callback.preparePage(i);
							IPage xpage = pages.elementAt(i);
							callback.sendingPage(i, 0);
							// The band is fetched again for each copy; the bitmap from the probe
							// loop is only recycled here and never drawn into.
							for (int yy = 0; yy < pp_height && !callback.needCancel(); ) {

								int cn = (pp_height - yy); 
								if (cn > bh) cn = bh;
								
								if (xbmp != null) {
									xbmp.recycle();
									xbmp = null;
									Utils.freeMem();
								}
								try {
									xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
								} catch (OutOfMemoryError e) {
									Utils.freeMem();
									// On OOM the same yy is retried with a halved band, and cn is
									// recomputed; once bh would drop below 4 the job fails with an
									// error.
									bh /= 2;
									if (bh >= 4) continue;
									throw new Exception(context.getString(R.string.error_oom));
								}

								// Error-diffusion dithering to 1 bit per pixel, in chunks of up to 128 rows
								for (int y = 0; y < cn; ) {
									int zh = 128;
									if (y + zh > cn) zh = cn - y;
									
									// Reads at most 128 rows, which fits the pixel part of ibuf.
									xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, y, xbmp.getWidth(), zh);
									
									// perr is reset for each chunk, while the error row in ibuf
									// keeps its values across chunks and bands.
									int[] perr = new int[3];
									
									int ibuf_ii = 0;
									// The error row lives after the 128 pixel rows of ibuf
									int ibuf_err = pp_width*128;
									for (int ii = 0; ii < zh; ++ii, ibuf_ii += pp_width) {
										// Before column j is written, j1 already holds this row's
										// error at j-1, while j2 and j3 still hold the previous
										// row's errors at j and j+1.
										int ibuf_j1 = ibuf_err-1, ibuf_j2 = ibuf_err, ibuf_j3 = ibuf_err+1;
	
										// One output row of pw bytes, 8 pixels per byte
										dat = new byte[pw];
										
										// Bits
										for (int j = 0; j < pp_width && j < (pw*8); ++j, ++ibuf_j1, ++ibuf_j2, ++ibuf_j3) {
											
											// Brightness uses weights 299/587/114, so c runs from
											// 0 to 255000 instead of 0 to 255.
											int cc = ibuf[ibuf_ii + (j + 0)];
											int r = (cc >>  16) & 0xFF,
										    	g = (cc >>   8) & 0xFF,
										    	b = (cc >>   0) & 0xFF;
										    
										    // Calculate bright
										    int c = 299*r + 587*g + 114*b;
										    
										    // The weights sum to 16: 1 for the previous row at j-1
										    // (kept in perr[0]), 5 above, 3 above-right and 7 for
										    // the left neighbour in this row. Edge columns just
										    // leave out the terms that fall outside the row.
										    int e = perr[0] + 5*ibuf[ibuf_j2];
										    if (j + 1 < pp_width) e += 3*ibuf[ibuf_j3];
											if (j - 1 >= 0)       e += 7*ibuf[ibuf_j1];
										    e /= 16; 
										    c += e;
										    
										    // Check is bright near white
										    int x;
										    if (c < 0) c = 0;
										    if (c > 255*1000) c = 255*1000;
										    
										    // Dark pixels set a bit, most significant first; e.g.
										    // j = 10 sets 1<<5 in byte 1. The remainder x is the
										    // error carried forward, which is negative for white
										    // pixels.
										    if (c < 128*1000) {
										    	dat[j/8] |=   1 << (7-(j&7));	
										    	x = c;
										    } else {
										    	x = c - 255*1000;										    	
										    }
										    
										    // Saves the previous row's error at j before
										    // overwriting it, so it serves as the upper-left term
										    // at column j+1.
										    perr[0] = ibuf[ibuf_j2];
										    ibuf[ibuf_j2] = x;
										}
										
										out.write(dat);
									}
									
									y += zh;
									// Progress is a whole percent of the page height, e.g. 256 of
									// 1000 rows gives 25.
									callback.sendingPage(i, ((y+yy) * 100) / pp_height);
								}
								yy += cn;
							}
							
							// End of page folding
							dat = new byte[pw];
							// Blank rows make the data match the height announced in the header.
							for (int j = 0; j < ah; ++j) out.write(dat);
								
							out.write("\r\n".getBytes());
							out.write("PRINT\r\n".getBytes());
							
							out.flush();
							// Counts printed page sheets, so with copies it can be larger than
							// pages.size().
							pagesPrinted++;
						}
					}
					try {
						// Errors reported by the transport end the loop with a transport error
						// rather than a retry.
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(error);
							result.setType(resultType);
						}
						break;
					} catch (Exception e) {
						String emsg = e.getMessage();
						// Only a 426 reply on an unsecured IPP transport leaves result OK, so the
						// while condition resends the whole job over a secured connection.
						if (emsg != null && emsg.indexOf("HTTP error 426") > 0
							&& transport instanceof TransportIPP
							&& !(((TransportIPP) transport).isSecured()))
						{
							((TransportIPP) transport).setSecured(true);
						} else
						if (emsg != null && emsg.indexOf("HTTP error 401") > 0
						) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
							break;
						} else throw e;
					} finally {
						try {
							// Runs on every attempt, so each retry opens a new stream; a failure
							// to close turns the result into an internal error.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
						}
					}
				} while (result == Result.OK);
			}
		} catch (Exception e) {
			try {
				transport.close();
			} catch (Exception ce) {
				PrintersManager.reportThrowable(ce);
			}
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null) {
				// Known connection messages are mapped to a network error; any other exception
				// stays an internal error.
				if (message.contains("failed to connect")
						|| message.contains("Connection timed out")
						|| message.contains("Host is down")) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportThrowable(e);
		} finally {
			if (xbmp != null) {
				xbmp.recycle();
			}
		}
		
		// A cancel request overrides any other result, even an error.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		callback.finish(result, pages.size(), pagesPrinted);
		return true;
	}

}
