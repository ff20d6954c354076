/*
 * Drives a roll printer that takes 8-dot bit-image lines sent as ESC-prefixed byte commands. The
 * constructor registers a paper option with five roll sizes, whose width depends on whether the
 * printer name ends in "III", and a single "normal" printout mode with the value "203x203".
 * canPrint first finds a band height that fits in memory. For each copy and page it renders the
 * printable area band by band, turns each pixel black or white, and packs 8 rows into one byte per
 * column. After flushing, it reads the transport's error text, resends the whole job once if the
 * server asks for a protocol upgrade, and reports the outcome to the callback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds.PaperStrings;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.Memory;

import java.io.OutputStream;
import java.util.Vector;

public class DriverPRT extends Driver {
	
	public DriverPRT(String prt, final String name, final Transport transport, Context context) {
		super(prt, name, transport, context);
		
		// Paper sizes are in points, and canPrint scales them by dpi / 72. At 203 dpi, the
		// 224-point width becomes 631 dots, and the 12-point margins become 33 dots each, leaving
		// a 565-dot image width.
		PrinterOption paper = new PrinterOption(context, "paper", PaperStrings.parameter_paper, true);
		if (name.endsWith("III")) {
			paper.addValue(new Paper(context, "roll1", PaperStrings.paper_3x3, 224, 230, new Rect(12, 0, 212, 230), ""));
			paper.addValue(new Paper(context, "roll2", PaperStrings.paper_3x5, 224, 360, new Rect(12, 0, 212, 360), ""));
			paper.addValue(new Paper(context, "roll3", PaperStrings.paper_3x7, 224, 504, new Rect(12, 0, 212, 504), ""));
			paper.addValue(new Paper(context, "roll4", PaperStrings.paper_3x9, 224, 648, new Rect(12, 0, 212, 648), ""));
			paper.addValue(new Paper(context, "roll5", PaperStrings.paper_3x11, 224, 792, new Rect(12, 0, 212, 792), ""));
		} else {
			paper.addValue(new Paper(context, "roll1", PaperStrings.paper_2x3, 164, 230, new Rect(14, 0, 150, 230), ""));
			paper.addValue(new Paper(context, "roll2", PaperStrings.paper_2x5, 164, 360, new Rect(14, 0, 150, 360), ""));
			paper.addValue(new Paper(context, "roll3", PaperStrings.paper_2x7, 164, 504, new Rect(14, 0, 150, 504), ""));
			paper.addValue(new Paper(context, "roll4", PaperStrings.paper_2x9, 164, 648, new Rect(14, 0, 150, 648), ""));
			paper.addValue(new Paper(context, "roll5", PaperStrings.paper_2x11, 164, 792, new Rect(14, 0, 150, 792), ""));
		}
		// roll2 becomes both the default and the current value. A failing setValue is only
		// reported, so construction still finishes.
		for (OptionValue value : paper.getValuesList()) {
			if (value.getId().equals("roll2")) {
				paper.setDefaultValue(value);
				try {
					paper.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		this.applyOption(paper);
		
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", PaperStrings.parameter_printoutmode, false);
		PrintoutMode mode = new PrintoutMode(context, "normal", PaperStrings.printoutmode_normal, "203x203", "");
		printoutmode.addValue(mode);
		printoutmode.setDefaultValue(mode);
		try {
			printoutmode.setValue(mode, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		this.applyOption(printoutmode);
	}
	
	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback callback) {
		// If the base check fails, the method returns false before the callback is started.
		if (!super.canPrint(pages, copies, callback)) {
			return false;
		}
		Result result = Result.OK;
		callback.start();
		Bitmap bitmap = null;
		int good = 0;
		try {
			int dpix = getCurrentPrinterContext().getHorizontalResolution();
			int dpiy = getCurrentPrinterContext().getVerticalResolution();
			// The image-area margins and the paper size are converted from points to printer dots.
			// Integer division truncates each value separately.
			int left = getCurrentPrinterContext().getImageArea().left * dpix / 72;
			int right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpix / 72;
			int top = getCurrentPrinterContext().getImageArea().top * dpiy / 72;
			int bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiy / 72;
			int width = getCurrentPrinterContext().getPaperWidth() * dpix / 72 - left - right;
			int bheight = 1024;
			int height = getCurrentPrinterContext().getPaperHeight() * dpiy / 72 - top - bottom;
			boolean oom_flag = false;
			// find the largest band height that still leaves some memory free
			while (bheight > 4) {
				try {
					Memory.collectGarbage();
					left = getCurrentPrinterContext().getImageArea().left * dpix / 72;
					right = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpix / 72;
					top = getCurrentPrinterContext().getImageArea().top * dpiy / 72;
					bottom = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiy / 72;
					width = getCurrentPrinterContext().getPaperWidth() * dpix / 72 - left - right;
					height = getCurrentPrinterContext().getPaperHeight() * dpiy / 72 - top - bottom;
					if (width * 4 * bheight < 16 * 1024 * 1024) {
						bitmap = Bitmap.createBitmap(width, bheight, Bitmap.Config.ARGB_8888);
						if (bitmap != null) {
							Bitmap tempBitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (tempBitmap != null) {
								tempBitmap.recycle();
								break;
							}
						}
					}
				} catch (OutOfMemoryError e) {
					// A non-null bitmap here means the test allocation failed, so the band is
					// freed and a smaller one is tried. Memory usage is logged at most once, and
					// only after bheight has fallen below 256.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else {
						if (!oom_flag) {
							if (bheight < 256) {
								Memory.logMemoryUsage();
								oom_flag = true;
							}
						}
					}
				}
				bheight /= 2;
			}
			Memory.collectGarbage();
			// If no band size down to 8 rows could be allocated, printing is skipped and an
			// out-of-memory page-size error is reported.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			if (result == Result.OK) {
				callback.beginPrint();
				// setup connection
				if (transport instanceof IppTransport) {
					((IppTransport) transport).setCredentials(login, password);
				}
				// the whole job is sent again when the server requests a protocol upgrade
				while (result == Result.OK) {
					OutputStream outputStream = transport.getOutputStream(false);
					for (int copy = 0; (copy < copies) && !callback.isCancelled(); copy++) {
						for (int p = 0; p < pages.size(); p++) {
							if (callback.isCancelled()) {
								break;
							}
							// no line spacing between image bands
							outputStream.write(new byte[] { 0x1B, 0x33, 0 });
							callback.startPage(p);
							PrintPage page = pages.elementAt(p);
							callback.setProgress(p, 0);
							// offset moves down the printable height one band at a time. The last
							// band may be shorter than bheight.
							int offset = 0;
							while (offset < height) {
								// check for cancel
								if (callback.isCancelled()) {
									break;
								}
								int hh = height - offset;
								if (hh > bheight) {
									hh = bheight;
								}
								// collect garbage
								if (bitmap != null) {
									bitmap.recycle();
									Memory.collectGarbage();
									bitmap = null;
								}
								try {
									// get next block
									bitmap = page.render(new Rect(left, top + offset, left + width, top + offset + hh));
								} catch (OutOfMemoryError e) {
									Memory.collectGarbage();
									bheight = bheight / 2;
									if (bheight < 4) {
										throw new Exception(context.getString(PaperStrings.error_oom));
									}
									continue;
								}
								// Each 8-row strip becomes one command line: a 5-byte header, one
								// byte per column, and a trailing line feed. For a width of 565,
								// the line is 571 bytes, with low byte 53 and high byte 2.
								for (int y = 0; y < bitmap.getHeight(); y += 8) {
									int rows = bitmap.getHeight() - y;
									if (rows > 8) {
										rows = 8;
									}
									byte[] bb = new byte[bitmap.getWidth() + 6];
									for (int a = 0; a < bb.length; a++) {
										bb[a] = 0;
									}
									// ESC * 1: 8-dot bit image, width as low and high byte
									bb[0] = 0x1B;
									bb[1] = 0x2A;
									bb[2] = 1;
									bb[3] = (byte) (bitmap.getWidth() % 256);
									bb[4] = (byte) (bitmap.getWidth() / 256);
									for (int x = 0, xx = 5; x < bitmap.getWidth(); x++, xx++) {
										int d = 0;
										for (int yy = y; yy < y + rows; yy++) {
											int color = bitmap.getPixel(x, yy);
											// Luminance is a weighted sum of red, green and blue,
											// and alpha is ignored. Pure red gives 76, which is
											// under 128, so the dot prints. The top row goes in
											// bit 7, and in a short final strip the unused low
											// bits stay zero.
											int c = (int) ((double) ((color & 0xFF0000) >> 16) * 0.3 + (double) ((color & 0xFF00) >> 8) * 0.59 + (double) (color & 0xFF) * 0.1);
											if (c < 128) {
												bb[xx] |= (1 << (7 - d));
											}
											d++;
										}
									}
									bb[bb.length - 1] = 10;
									outputStream.write(bb);
									// update progress
									callback.setProgress(p, (offset + y) * 100 / height);
									// The pause adds about 10 ms per 8 rows, so a 1000-row page
									// spends roughly 1.25 s sleeping.
									Thread.sleep(10);
								}
								offset += hh;
							}
							// restore the default line spacing
							outputStream.write(0x1B);
							outputStream.write(0x32);
							// good counts pages across all copies and is passed to onFinished.
							good++;
						}
					}
					outputStream.flush();
					try {
						// The transport may report an error after the data is sent. Any non-null
						// text becomes a transport error carrying that message.
						String responce = transport.getError();
						if (responce != null) {
							result = Result.PRINTING_ERROR;
							ResultType temp = ResultType.ERROR_TRANSPORT;
							temp.setMessage(responce);
							result.setType(temp);
						}
					} catch (Exception e) {
						String message = e.getMessage();
						// On the first 426 response, the transport is marked as upgraded and the
						// loop starts again, resending every copy. The isUpgraded check limits
						// this to one retry. The code matches the error text only when it does not
						// start the message.
						if ((message != null) && (message.indexOf("HTTP error 426") > 0) && (transport instanceof IppTransport) && !((IppTransport) transport).isUpgraded()) {
							((IppTransport) transport).setUpgraded(true);
							continue;
						}
						// A 401 ends the job with an unauthorized error. Any other failure goes
						// to the outer handler.
						if ((message == null) || (message.indexOf("HTTP error 401") <= 0)) {
							throw e;
						}
						result = Result.PRINTING_ERROR;
						ResultType temp = ResultType.ERROR_UNAUTHORIZED;
						temp.setMessage(e.getMessage());
						result.setType(temp);
						break;
					} finally {
						// The close runs on every path, including the retry and the 401 exit. A
						// failure to close replaces the result with an internal error.
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType temp = ResultType.ERROR_INTERNAL;
							temp.setMessage(e.getMessage());
							result.setType(temp);
						}
					}
					// Without the upgrade retry, the job is sent exactly once.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String error = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Messages about connecting, timeouts or a host being down are reported as the printer
			// being unreachable. Every other exception becomes an internal error.
			if ((error != null) && ((error.contains("failed to connect") || (error.contains("Connection timed out")) || (error.contains("Host is down"))))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.reportError(e);
		} finally {
			// Frees the last rendered band, whether printing succeeded or failed.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		// Cancellation overrides any error result. The method returns true even when printing
		// failed.
		callback.onFinished(callback.isCancelled() ? Result.CANCEL : result, pages.size(), good);
		return true;
	}
	
}
