/*
 * Renders pages to a dithered 1-bit raster and streams it to a label printer as byte commands over
 * the driver's transport. The constructor registers paper sizes in points, each with a printable
 * rectangle and a bytes-per-row value, plus one 203x203 printout mode, and selects 4x6in and
 * normal as defaults. setRollPaperSize rescales the heights of the three custom roll entries to
 * match an image's aspect ratio. print first probes memory for a usable band height. It then pulls
 * each page in bands, dithers the bands in strips of up to 128 rows and writes them row by row,
 * reporting progress, cancellation and the final Result through the callback.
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

public class DriverDatamax extends Driver {
	
	public DriverDatamax(String pid, String name, Transport transport, Context context) {
		
		super(pid, name, transport, context);

		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		// Arguments are width and height in points, the printable Rect, and drv_params, which
		// print parses as bytes per raster row; 104 bytes hold 832 dots.
		paper.addOption(new Paper("2x3in", "2x3in", 162, 216, new Rect( 10, 9, 152, 208 ), "48"));
		paper.addOption(new Paper("3x6in", "3x6in", 226, 432, new Rect( 11, 9, 215, 424 ), "72"));
		paper.addOption(new Paper("4x6in", "4x6in", 318, 432, new Rect( 12, 9, 306, 424 ), "104"));
		// The custom roll entries start with the same sizes as the fixed ones, and
		// setRollPaperSize later rewrites their height.
		paper.addOption(new Paper("custom_roll_2_inch",context.getString(R.string.paper_roll_custom_2_inch), 162, 216, new Rect( 10, 9, 152, 208 ), "48"));
		paper.addOption(new Paper("custom_roll_3_inch",context.getString(R.string.paper_roll_custom_3_inch), 226, 432, new Rect( 11, 9, 215, 424 ), "72"));
		paper.addOption(new Paper("custom_roll_4_inch",context.getString(R.string.paper_roll_custom_4_inch), 318, 432, new Rect( 12, 9, 306, 424 ), "104"));

   paper.sort();

		// Only the 4x6in entry becomes the default and current value; if setValue throws, the
		// error is reported and construction continues with the default already set.
		for (OptionValue paperValue :  paper.getValuesList()) {

			if (((PrinterOptionValue) paperValue).getId().equals("4x6in")) {
				paper.setDefaultValue(paperValue);
				try {
					paper.setValue(paperValue);
				}catch(Exception e){
					PrintersManager.reportThrowable(e);
				}
				
			}	

		}

		paperCopy();
		
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "203x203", ""));

		for (OptionValue printoutModeValue : printoutMode.getValuesList()) {

			if (((PrinterOptionValue) printoutModeValue).getId().equals("normal")) {
				printoutMode.setDefaultValue(printoutModeValue);
				try {
					printoutMode.setValue(printoutModeValue);
				}catch(Exception e){
					PrintersManager.reportThrowable(e);
				}
			}

		}
		
		// The copy is taken only when the mode list is non-empty.
		if ((printoutMode != null) && (printoutMode.getValuesList().size() > 0)) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}

	}
	
	@Override
	protected void setRollPaperSize(int h,int w, int resolution) {
		// Converts the pixel size to points to get an aspect ratio: w=812 and h=1218 at 203 give
		// 288 by 432 pt. A w below resolution/72 gives width_pt 0, and the division below then
		// throws.
		int width_pt = w * 72 / resolution;
		int height_pt = h * 72 / resolution;
		
		for (OptionValue optionValue : paper.getValuesList()) {
			// Only the custom rolls change and their width is kept: with the example above, the
			// 4-inch roll becomes 318*432/288 = 477 pt high with its printable bottom at 468.
			if (optionValue.getId().equals("custom_roll_2_inch") || optionValue.getId().equals("custom_roll_3_inch") || optionValue.getId().equals("custom_roll_4_inch") ) {
				((Paper)optionValue).height = ((Paper)optionValue).width * height_pt / width_pt;
				((Paper)optionValue).printableArea.bottom = ((Paper)optionValue).height - 9;
			}
		}
	}

	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		boolean result = true;
		// When the base check fails, the callback is never started and print returns false.
		if (!super.print(pages, copies, callback)) {
			result = false;
		} else {
			Result res = Result.OK;
			int printed = 0;
			callback.start();
			Bitmap bm = null;
			try {
				int hres = getContext().getHResolution();
				int vres = getContext().getVResolution();
				
				// margins and paper size
				int leftMargin = getContext().getImageArea().left * hres / 72; 
				int rightMargin = (getContext().getPaperWidth() - getContext().getImageArea().right) * hres / 72;
				int topMargin = getContext().getImageArea().top * vres / 72; 
				int bottomMargin = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vres / 72; 

				int paperWidthPix = getContext().getPaperWidth() * hres / 72  - leftMargin - rightMargin;
				int paperHeightPix = getContext().getPaperHeight() * vres / 72 - topMargin - bottomMargin;


				// maxPixels is the band height in rows; it starts at 1024, halves after each
				// failed pass, and the probe gives up at 4 or below with bm still null.
				int maxPixels = 1024;
				boolean slowMode = false;
				int[] pix = null;
				
				while (true) {
					if (maxPixels <= 4) {
						break;
					}
					Utils.freeMem();
				
					// probe for the largest band height whose buffers fit in memory
		
					try {
						// Only the sum of the two vertical margins reaches paperHeightPix, so
						// their order here does not change it.
						leftMargin = getContext().getImageArea().left * hres / 72; 
						rightMargin = (getContext().getPaperWidth() - getContext().getImageArea().right) * hres / 72;
						topMargin = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vres / 72;
						bottomMargin = getContext().getImageArea().top * vres / 72; 
		
						paperWidthPix = getContext().getPaperWidth() * hres / 72  - leftMargin - rightMargin;
						paperHeightPix = getContext().getPaperHeight() * vres / 72 - topMargin - bottomMargin;
						// The band bitmap is capped at 16 MiB of ARGB pixels: 830*4*1024 =
						// 3,399,680 bytes fits on the first pass.
						if (paperWidthPix * 4 * maxPixels < 16 * 1024 *1024) {
							bm = Bitmap.createBitmap(paperWidthPix, maxPixels, Bitmap.Config.ARGB_8888);
							if (bm != null) {

								// pix holds a 128-row strip plus one extra row at offset
								// rWidth*128 that carries diffused error between rows.
								pix = new int[paperWidthPix * 129];
								byte[] buffer = new byte[64 * 1024];

								if (buffer != null) {
						
									// This bitmap only tests for spare headroom and is freed at
									// once; success ends the probe with bm and pix kept.
									Bitmap bmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (bmp != null) {
										bmp.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// After an out-of-memory error, a held band bitmap is freed and the next
						// pass tries half the height.
						if (bm != null) {
							bm.recycle();
							bm = null;
						} else {
							if ((!slowMode) && (maxPixels < 256)) {
								slowMode = true;
								Utils.clearExternalBytesAllocated();
							}
						}
						pix = null;
					}
					maxPixels = maxPixels / 2;
				}
				// memory is prepared
				Utils.freeMem();
				// If no band height fit, the job reports an out-of-memory page-size error and
				// sends nothing.
				if (bm == null) {
					res = Result.PRINTING_ERROR;
					res.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
				}
				if (res == Result.OK) {
					callback.startingPrintJob();
					// The loop repeats only when a 426 response on an unsecured IPP transport
					// switches it to secured; every other path breaks or throws.
					while (res == Result.OK) {
						OutputStream os = transport.getOutputStream(false);
						byte[] cmd;
						// Initialize printer
						byte chInit = 27;
						cmd = new byte[] { chInit, 64 };
						os.write(cmd);

						for (int c = 0; c < copies; c++) {
							if (callback.needCancel()) {
								break;
							}
							for (int p = 0; p < pages.size(); p++) {
								if (callback.needCancel()) {
									break;
								}
								callback.preparePage(p);
								IPage page = pages.elementAt(p);
								int rWidth = paperWidthPix;
								int rHeight = paperHeightPix;

								// bpl comes from the selected paper; a non-numeric drv_params
								// throws into the outer catch.
								int bpl = Integer.parseInt(((Paper)paper.getValue()).drv_params);
								

								byte chStartLabel = 0x42;
								byte chEndLabel = 65;

								byte[] startLabel = new byte[2];
								startLabel[0] = chInit;
								startLabel[1] = chStartLabel;
								os.write(startLabel);
								
								callback.sendingPage(p, 0);
								int bm_top = 0;
								int bm_height = 0;
								outerLoop:
								while (bm_top < rHeight) {
									if (callback.needCancel()) {
										break;
									}
									bm_height = rHeight - bm_top;
									if (bm_height > maxPixels) {
										bm_height = maxPixels;
									}
									
									if (bm != null) {
										bm.recycle();
										bm = null;
										Utils.freeMem();
									}
									
									try {
										// On out-of-memory, the band height halves and the same
										// bm_top is retried; below 4 rows the job fails.
										bm = page.getBitmapFragment(new Rect(0, bm_top, rWidth, bm_top + bm_height));
									} catch (OutOfMemoryError e) {
										Utils.freeMem();
										maxPixels = maxPixels / 2;
										if (maxPixels < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										}
										continue outerLoop;
									}
									
									int strip_start = 0;
									while (strip_start < bm_height) {

										// calculate current strip height to produce image
										int strip_height = 128;
										if (strip_start + strip_height > bm_height) {
											strip_height = bm_height - strip_start;
										}

										bm.getPixels(pix, 0, bm.getWidth(), 0, strip_start, bm.getWidth(), strip_height);

										// convert image to bitmap; the row after the strip holds the diffused error
										int[] error = new int[3];
										
										int offset = 0;
										int offset_s = rWidth * 128;
										for (int i = 0; i < strip_height; i++) {
											int offset0 = offset_s - 1;
											int offset1 = offset_s;
											int offset2 = offset_s + 1;
											byte[] b_row = new byte[bpl];

											for (int x = 0; x < rWidth; x++) {
												// Columns past bpl*8 dots are dropped; 830 dots fit
												// in 104 bytes, so none are dropped there.
												if (x >= bpl * 8) {
													break;
												}
												// The luminance is scaled by 1000, giving 0..255000.
												int point = pix[offset + x];
												int r = (point >> 16) & 0xff;
												int g = (point >> 8) & 0xff;
												int b = (point >> 0) & 0xff;
												int color = r * 299 + g * 587 + b * 114;
												// The four error weights sum to 16. error[0] is the
												// above-left error (weight 1), pix[offset1] the
												// error above (5), and pix[offset2] the error
												// above-right (3). pix[offset0] was overwritten at
												// the previous x, so it holds the current row's left
												// neighbour (7).
												int sum = error[0];
												sum += pix[offset1] * 5;
												if (x + 1 < rWidth) {
													sum += pix[offset2] * 3;
												}
												if (x - 1 >= 0) {
													sum += pix[offset0] * 7;
												}
												color = color + sum / 16;

												if (color < 0) {
													color = 0;
												}
												if (color > 255000) {
													color = 255000;
												}
												int err = color;
												// Grey 100 gives 100000, which sets a dark bit (MSB
												// first) and carries +100000. Grey 128 gives 128000,
												// stays blank and carries -127000.
												if (color < 128000) {
													b_row[x / 8] |= 1 << (7 - x % 8);
												} else {
													err = color - 255000;
												}
												error[0] = pix[offset1];
												pix[offset1] = err;
												offset0++;
												offset1++;
												offset2++;
											}
											// write row
											byte bitmapMode = 0x55;
											// Each raster row is sent as one 0x55 byte followed by
											// bpl bytes.
											cmd = new byte[1];
											cmd[0] = bitmapMode;
											os.write(cmd);
											os.write(b_row);
											offset += rWidth;
										}
										strip_start += strip_height;
										// Progress is the percentage of page rows sent so far.
										callback.sendingPage(p, (bm_top + strip_start) * 100 / rHeight);
									}
									bm_top += bm_height;
								}

	                        
								// EndPage
								cmd = new byte[2];
								cmd[0] = chEndLabel;
								cmd[1] = 40;
								os.write(cmd);
								// EndDoc
								byte chStart = 0x1b;
								byte chEnd = 0x45;
								cmd = new byte[2];
								cmd[0] = chStart;
								cmd[1] = chEnd;
								os.write(cmd);
								os.flush();
								printed++;
							}
						}
						try {
							// Transport errors are checked once after all copies are written, and
							// any message becomes a transport error result.
							String error = transport.checkErrors();
							if (error != null) {
								res = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_TRANSPORT;
								type.setMessage(error);
								res.setType(type);
							}
							break;
						} catch (Exception e) {
							String msg = e.getMessage();
							// Only a 426 on an unsecured IPP transport is retried, by switching to
							// secured and not breaking, so the whole job is sent again.
							if ((msg != null) && (msg.indexOf("HTTP error 426") > 0) && (transport instanceof IppTransport) && (!((IppTransport) transport).isSecured())) {
								((IppTransport) transport).setSecured(true);
							} else {
								// A 401 ends the job with an unauthorized error. The finally block
								// still closes the transport.
								if ((msg != null) && (msg.indexOf("HTTP error 401") > 0)) {
									res = Result.PRINTING_ERROR;
									ResultType type = ResultType.ERROR_UNAUTHORIZED;
									type.setMessage(e.getMessage());
									res.setType(type);
									break;
								}
								throw e;
							}
						} finally {
							try {
								// The transport is closed after each attempt; a failure to close
								// replaces the result with an internal error.
								transport.close();
							} catch (Exception ee) {
								res = Result.PRINTING_ERROR;
								ResultType type = ResultType.ERROR_INTERNAL;
								type.setMessage(ee.getMessage());
								res.setType(type);
							}
						}
					}
				}
			} catch (Exception e) {
				res = Result.PRINTING_ERROR;
				String msg = e.getMessage();
				ResultType type = ResultType.ERROR_INTERNAL;
				// Messages typical of connection failures map to an off-network result; any other
				// exception is an internal error.
				if ((msg != null) && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
					type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				type.setMessage(e.getMessage());
				res.setType(type);
				PrintersManager.reportThrowable(e);

			} finally {
				if (bm != null) {
					bm.recycle();
				}
			}
			// A pending cancel overrides any earlier result, including errors.
			if (callback.needCancel()) {
				res = Result.CANCEL;
			}
			// finish receives the page count and printed, which counts pages sent across all
			// copies.
			callback.finish(res, pages.size(), printed);
		}
		return result;
	}
	
}
