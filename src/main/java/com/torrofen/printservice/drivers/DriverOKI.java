/*
 * Implements a printer driver that sets up paper sizes and print quality choices, then prints
 * pages by rasterizing each one in horizontal bands, dithering the pixels to black and white, and
 * streaming packed rows to the transport's output stream. The constructor fills the inherited
 * paper and printoutMode options that the print loops later read. print runs the base class check,
 * then hands off to printOld. printOld draws each page's Picture into a reusable bitmap, while
 * printNew asks each page for ready-made bitmap fragments. Both report progress through the
 * callback in this order: start, startingPrintJob, preparePage and sendingPage for each page, and
 * finish exactly once.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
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
import java.util.Iterator;
import java.util.Vector;

public class DriverOKI extends Driver {

	
	/**
	 * Builds the option lists in place and picks the defaults. The two setValue calls can throw;
	 * the exception is reported and construction continues, so an option may be left without a
	 * current value.
	 */
	public DriverOKI(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		
		// Init paper
		paper =  new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		// Paper sizes are given in points (1/72 inch), matching the later x_dpi/72 scaling: letter
		// is 612x792, and its printable Rect leaves 18 points at the sides.
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(18, 36, 594, 774), ""));
		paper.addOption(new Paper("", context.getString(R.string.paper_a4), 595, 842, new Rect(18, 36, 577, 824), ""));
		paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(18, 36, 270, 414), ""));
		// The auto entry uses letter geometry, and the loop below makes it both the default and
		// the current value.
		paper.addOption(new Paper("auto", "" + context.getString(R.string.paper_auto), 612, 792, new Rect(18, 36, 594, 774), ""));
		paper.sort();
		
		// The search goes by id rather than position, so sorting the list first does not change
		// which entry is picked.
		Iterator<OptionValue> iterator = paper.getValuesList().iterator();
		while (iterator.hasNext()) {
			OptionValue value = iterator.next();
			if (((PrinterOptionValue) value).getId().equals("auto")) {
				((Paper) value).setOriginalId("default_letter");
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paperCopy();

		// Init printoutMode
        printoutMode =  new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
        printoutMode.addOption(new PrintoutMode("draft", context.getString(R.string.printoutmode_draft), "", ""));
        printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "", ""));
        printoutMode.addOption(new PrintoutMode("high", context.getString(R.string.printoutmode_high), "", ""));
        
    	// Makes normal the default and current quality, the same way the paper loop above picks
    	// auto.
    	iterator = printoutMode.getValuesList().iterator();
        while (iterator.hasNext()) {
        	OptionValue value = iterator.next();
        	if (((PrinterOptionValue) value).getId().equals("normal")) {
        		printoutMode.setDefaultValue(value);
        		try {
					printoutMode.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
        	}
        }

		// Keeps a copy of the quality option as it stands after construction.
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
	}
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// If the base check refuses, nothing is started and no callback is made here. Otherwise
		// this returns true whatever happens later; failures are reported through callback.finish.
		if (!super.print(pages, copies, callback)) {
			return false;
		}

		printOld(pages, copies, callback);
		
		return true;
	}

	/**
	 * Prints every copy of every page over one output stream. The print loop may open the stream a
	 * second time, resending the whole job, when the server asks for a secured connection.
	 */
	public void printOld(Vector<IPage> pages, int copies, IPrintCallback callback) {

		Result result = Result.OK;

		int pagesPrinted = 0;

		callback.start();

		Bitmap xbmp = null;

		// Without a printer name the job fails at once, but callback.finish is still called below.
		if (printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);
		} else {

			try {
				int m_left = 0, m_right = 0, m_top = 0, m_bottom = 0;
				int pp_width = 0, pp_height = 0;
				int x_dpi = getContext().getHResolution(), y_dpi = getContext().getVResolution();
				int[] ibuf = null;
				int bh = 1024;
				// Halves both resolutions together until neither is above 600, then allocates once
				// and leaves the loop. For example, 1200x1200 becomes 600x600, and 1200x600
				// becomes 600x300.
				while (true) {
					if (x_dpi > 600 || y_dpi > 600) {
						x_dpi /= 2;
						y_dpi /= 2;
					}
					else {
						// Allocate image strip, halving its height on failure:
						boolean is_big_alloc_hack = false;
						// Tries band heights 1024, 512, ... down to 8. On success bh keeps that
						// value and is used as the band height. If the loop runs out, xbmp stays
						// null.
						for (; bh > 4; bh /= 2) {
							Utils.freeMem();
							try {
								// Calculate the real size of printing area:
								m_left = getContext().getImageArea().left*x_dpi/72;
								m_right = (getContext().getPaperWidth() - getContext().getImageArea().right)*x_dpi/72;
								m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom)*y_dpi/72;
								m_bottom = getContext().getImageArea().top*y_dpi/72;
								pp_width = getContext().getPaperWidth()*x_dpi/72 - m_left - m_right;
								pp_height = getContext().getPaperHeight()*y_dpi/72 - m_top - m_bottom;

								// Caps the band bitmap at 16 MiB. Worked example: letter at 300
								// dpi gives pp_width 2400, and 2400*4*1024 = 9,830,400, so the
								// bitmap is allocated. A width of 5000 fails at 1024 and fits at
								// 512 without any exception being thrown.
								if (pp_width*4*bh < 0x01000000) xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								if (xbmp != null) {
									// Initialize buffers:
									ibuf = new int[pp_width*129];
									// These two trial allocations only check that some memory is
									// still left beyond the band. The 1024x256 bitmap is freed
									// right away.
									byte[] gap = new byte[64*1024];
									if (gap != null) {
										Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
										if (bgap != null) {
											bgap.recycle();
											break;
										}
									}
								}
							}
							catch(OutOfMemoryError e) {
								if (xbmp != null) {
									xbmp.recycle();
									xbmp = null;
								}
								else if (!is_big_alloc_hack && bh < 256) {
									is_big_alloc_hack = true;
									Utils.clearExternalBytesAllocated();
								}
							}
						}
						
						// Auxiliary memory cleanup:
						Utils.freeMem();

						// Ends the setup with an out-of-memory result, so the sending block below
						// is skipped.
						if (xbmp == null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
							result.setType(resultType);
						}
						break;
					}
				}

				if (result == Result.OK) {
					callback.startingPrintJob();
					if (transport instanceof IppTransport) {
						((IppTransport) transport).setLoginPass(login, password);
					}

					// Normally runs one pass; only the HTTP 426 case below starts another.
					while (result == Result.OK) {
						OutputStream out = transport.getOutputStream(false);

						for (int k = 0; k < copies; k++) {
							if (callback.needCancel()) break;

							for (int i = 0; i < pages.size(); i++) {
								if (callback.needCancel()) break;

								// Beginning of page printing...
								int pm = 76;
								// pm is written as the command byte of every row header, and it
								// also picks the row interleaving used below. The default is 76,
								// draft gives 75 and high gives 90.
								if ("draft".equals(printoutMode.getValue().getId())) pm = 75;
								if ("high".equals(printoutMode.getValue().getId())) pm = 90;

								out.write(new byte[] {});
								// The third byte is 1 only in high mode.
								out.write(new byte[] {0x1b, 'U', (byte)(pm == 90 ? 1 : 0)});
								out.flush();

								// Get page picture:
								callback.preparePage(i);
								IPage xpage = pages.elementAt(i);
								Picture page = xpage.getPicture();
								
								// Check page orientation:
								boolean landscape = page.getWidth() > page.getHeight();

								final int width = xbmp.getWidth();
								int yy = 0;
								callback.sendingPage(i, 0);
								while(yy < pp_height) {
									int cn = pp_height - yy;
									if (cn > bh) cn = bh;

									Canvas canvas = new PCanvas(xbmp);

									// After the rotation by 270 degrees and the shift by
									// pp_height, the picture's x axis runs down the band. The next
									// translate then scrolls by yy along that axis.
									if (landscape) {
										canvas.rotate(270f, 0.0f, 0.0f);
										canvas.translate(-pp_height, 0.0f);
									}

									if (landscape) canvas.translate(yy, 0.0f);
									else canvas.translate(0.0f,-yy);

									canvas.drawColor(0xffffffff);

									// Minimize current band size (just for the case when its size is less than bitmap height):
									if (landscape) canvas.clipRect(new Rect(pp_height-yy-cn, 0, pp_height-yy, pp_width));
									else canvas.clipRect(new Rect(0, yy, pp_width, yy+cn));

									// The destination rectangle spreads past the printable area by
									// the margins, so the part that lands in the band lines up
									// with the paper. In landscape the margins are swapped to
									// match the rotation.
									if (landscape) canvas.drawPicture(page, new Rect(-m_bottom, -m_left, pp_height+m_top, pp_width+m_right));
									else canvas.drawPicture(page, new Rect(-m_left, -m_top, pp_width+m_right, pp_height+m_bottom));

									// Output fragment in chunks of up to 128 lines:
									int zh = 0;
									do {
										int zhn = 128;
										// Takes at most 128 rows, which is all that ibuf holds.
										if (zh + zhn > cn) zhn = cn - zh;

										xbmp.getPixels(ibuf, 0, width, 0, zh, width, zhn);
										
										// Only perr[0] is used. It keeps the old error-row value
										// of the column to the left before that slot is
										// overwritten.
										int[] perr = new int[3];
										int ii;
										int ibuf_ii = 0;
										// Start of the error row. Because it is never reset,
										// errors carry on from one chunk into the next.
										int ibuf_128 = pp_width*128;
										// Two halves of pp_width bytes each. Each byte holds eight
										// rows of one column.
										byte[] dat = new byte[pp_width*2];
										for (ii=0; ii < zhn; ii++) {
											int ibuf_jp = ibuf_128 - 1;
											int ibuf_jc = ibuf_128;
											int ibuf_jn = ibuf_128 + 1;
											int dt_pos;
											// Outside high mode, rows 0-7 of each 16-row group
											// fill the first half and rows 8-15 fill the second.
											// In high mode, even rows go to the first half and odd
											// rows to the second.
											if (pm == 90) {
												dt_pos = ii%2==1 ? pp_width : 0;
											}
											else {
												dt_pos = ii%16 > 7 ? pp_width : 0;
											}
											int dt_mask;
											// Rows map to bits starting from the top bit. In high
											// mode the shift is 7-(ii%16)/2, so rows 0 and 1 both
											// use bit 7, but in different halves.
											if (pm == 90) dt_mask = 1 << 7 - (ii%16)/2;
											else dt_mask = 1 << (7 - (ii%8));

											int j;
											for (j = 0; j < pp_width; j++) {
												// Danger: c -- is in range 0:255000 !
												int cc = ibuf[ibuf_ii + j];
												int r = (((cc >> 16) & 0xff));
												int g = (((cc >>  8) & 0xff));
												int b = (cc        ) & 0xff;
												// The weights add up to 1000, so brightness runs
												// from 0 for black to 255000 for white.
												int c = b *  114 + g *  587 + r *  299;
												int e = perr[0];
												// Adds error with weights 1, 5, 3 and 7 out of 16:
												// above-left (perr), above, above-right, and the
												// current row's left neighbour, which has already
												// been written into the error row.
												e += 5*ibuf[ibuf_jc   ];
												if (j        + 1 < pp_width) e += 3*ibuf[ibuf_jn   ];
												if (j        - 1 >= 0      ) e += 7*ibuf[ibuf_jp   ];
												c += e/16;

												if (c < 0      ) c = 0;
												if (c > 255000) c = 255000;

												int err;
												// Worked example: a 128/128/128 pixel gives c =
												// 128000, so it stays white with err -127000. The
												// next pixel of that grey gets 7*-127000/16 =
												// -55562, so c = 72438, and it is inked with err
												// 72438.
												if (c < 128000) {
													dat[dt_pos + j] |= dt_mask;
													err = c;
													ibuf[ibuf_ii + j] = 0xff000000;
												}
												else {
													err = c - 255000;
													ibuf[ibuf_ii + j] = 0xffffffff;
												}
												// Propagate error deeper:
												// (Simple once-per-line propagation, one line deeper.)
												perr[0] = ibuf[ibuf_jc   ];
												// Overwrites this column's error-row slot with the
												// new error, after the old value has been saved for
												// the next column.
												ibuf[ibuf_jc   ] = err;
												
												ibuf_jp++; ibuf_jc++; ibuf_jn++;
											}

											// Sends a group every 16 rows, and also at the end of
											// the chunk when the chunk's row count is not a
											// multiple of 16.
											if (ii % 16 == 15 || ii == zhn - 1) {
												int m1 = pp_width;
												int m2 = pp_width;
												// Drops trailing all-zero columns from each half. A
												// blank half gives a length of 0.
												for(; m1 > 0; m1--) if (dat[m1 - 1            ] != 0) break;
												for(; m2 > 0; m2--) if (dat[m2 - 1 + pp_width ] != 0) break;
												// Outside high mode both halves are sent with the same length:
												if (pm != 90) {
													// Outside high mode, both halves are sent with the
													// longer of the two lengths.
													if (m2 > m1) m1 = m2; else m2 = m1;
												}
												if (m1 > 0 || m2 > 0) {
													if (m1 > 0) {
														// The length is written low byte first; for example
														// 300 gives 44, 1.
														out.write(new byte[] {0x1b, (byte)pm, (byte)(m1%256), (byte)(m1/256) });
														out.write(dat, 0, m1);
														out.write(0x0d);
													}
													// The two closing bytes after ESC % 9 add up to the
													// same total as the blank-group byte: 1+15 = 16 in
													// high mode and 16+16 = 32 otherwise.
													out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 1 : 16), 0x0a});
													if (m2 > 0) {
														out.write(new byte[] {0x1b, (byte)pm, (byte)(m2%256), (byte)(m2/256) });
														out.write(dat, pp_width, m2);
														out.write(0x0d);
													}
													out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 15 : 16), 0x0a});
												}
												else {
													out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 16 : 32), 0x0a});
												}
												// Starts the next group with all bits clear.
												dat = new byte[pp_width*2];
											}
											ibuf_ii += width;
										}
										
										zh += zhn;
										// Worked example: yy 1024, zh 128 and pp_height 3075 give
										// 37 percent.
										callback.sendingPage(i, 100*(yy + zh)/pp_height);
									}
									while (zh < cn);

									// Output marked number of lines:
									yy += cn;
								}

								// Ends the page. pagesPrinted only counts pages that were fully
								// sent.
								out.write(0x0c);
								out.flush();

								// End of page printing.
								pagesPrinted++;
							}

						}

						out.flush();

						try {
							// A non-null string means the transport reported a problem after the
							// data was sent.
							String error = transport.checkErrors();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_TRANSPORT;
								resultType.setMessage(error);
								result.setType(resultType);
							}

						} catch (Exception e) {
							String msg = e.getMessage();
							// For an IPP transport that is not yet secured, switches it to secured
							// and repeats the whole job. The finally block below still closes this
							// stream first.
							if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport) transport).isSecured()) {
								((IppTransport) transport).setSecured(true);
								continue;


							} else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);

							} else {
								// Any other failure goes to the outer catch, which sets an
								// internal or network error.
								throw e;
							}
						} finally {
							try {
								// A failure while closing replaces any earlier result with an
								// internal error.
								out.close();
							} catch (Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							}
						}

						// Ends the loop after one pass unless the 426 case continued it.
						break;
					}

				}
			} catch (Exception e) {
				result = Result.PRINTING_ERROR;
				String msg = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
				// Connection failures are told apart from other errors only by the text of the
				// exception message.
				if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resultType.setMessage(e.getMessage());
				result.setType(resultType);
				PrintersManager.reportThrowable(e);
				
			} finally {
				// Frees the band bitmap on every exit path, including errors.
				if (xbmp != null) xbmp.recycle();
			}

		}

		// Cancellation takes priority over any other result. The page count passed is the page
		// count of a single copy.
		callback.finish(callback.needCancel() ? Result.CANCEL : result, pages.size(), pagesPrinted);
	}

	/**
	 * Same protocol and dithering as printOld, but each band comes from IPage.getBitmapFragment
	 * instead of being drawn here. It does not halve the resolution and does not check
	 * printerName.
	 */
	public void printNew(Vector<IPage> pages, int copies, IPrintCallback callback) {

		Result result = Result.OK;

		int pagesPrinted = 0;

		callback.start();

		Bitmap xbmp = null;

		try {
			int x_dpi = getContext().getHResolution(), y_dpi = getContext().getVResolution();
			int m_left = getContext().getImageArea().left*x_dpi/72;
			int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right)*x_dpi/72;
			int m_top = getContext().getImageArea().top*y_dpi/72;
			int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom)*y_dpi/72;
			int pp_width = getContext().getPaperWidth()*x_dpi/72 - m_left - m_right;
			int pp_height = getContext().getPaperHeight()*y_dpi/72 - m_top - m_bottom;

			// Allocate image strip, halving its height on failure:
			boolean is_big_alloc_hack = false;
			int bh = 1024;
			int[] ibuf = null;
			// This allocation only tests whether a band of height bh and the buffers fit; the
			// bitmap itself is recycled before the first band is fetched.
			for (; bh > 4; bh /= 2) {
				Utils.freeMem();
				try {
					// Calculate the real size of printing area:
					m_left = getContext().getImageArea().left*x_dpi/72;
					m_right = (getContext().getPaperWidth() - getContext().getImageArea().right)*x_dpi/72;
					m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom)*y_dpi/72;
					m_bottom = getContext().getImageArea().top*y_dpi/72;
					pp_width = getContext().getPaperWidth()*x_dpi/72 - m_left - m_right;
					pp_height = getContext().getPaperHeight()*y_dpi/72 - m_top - m_bottom;

					if (pp_width*4*bh < 0x01000000) xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
					if (xbmp != null) {
						// Initialize buffers:
						ibuf = new int[pp_width*129];
						byte[] gap = new byte[64*1024];
						if (gap != null) {
							Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bgap != null) {
								bgap.recycle();
								break;
							}
						}
					}
				}
				catch(OutOfMemoryError e) {
					if (xbmp != null) {
						xbmp.recycle();
						xbmp = null;
					}
					else if (!is_big_alloc_hack && bh < 256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
					// Drops the partly built buffers so the next, smaller try starts clean.
					ibuf = null;
				}
			}

			// Auxiliary memory cleanup:
			Utils.freeMem();

			if (xbmp == null) {
				result = Result.PRINTING_ERROR;
				ResultType resultType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(resultType);
			}

			if (result == Result.OK) {
				callback.startingPrintJob();
				if (transport instanceof IppTransport) {
					((IppTransport) transport).setLoginPass(login, password);
				}

				while (result == Result.OK) {
					OutputStream out = transport.getOutputStream(false);

					for (int k = 0; k < copies; k++) {
						if (callback.needCancel()) break;

						for (int i = 0; i < pages.size(); i++) {
							if (callback.needCancel()) break;

							// Beginning of page printing...
							int pm = 76;
							if ("draft".equals(printoutMode.getValue().getId())) pm = 75;
							if ("high".equals(printoutMode.getValue().getId())) pm = 90;

							out.write(new byte[] {});
							out.write(new byte[] {0x1b, 'U', (byte)(pm == 90 ? 1 : 0)});
							out.flush();

							callback.preparePage(i);
							IPage xpage = pages.elementAt(i);

							int yy = 0;
							callback.sendingPage(i, 0);
							// Also checks for cancellation between bands, so a cancelled page
							// stops partway through.
							while (yy < pp_height && !callback.needCancel()) {
								int cn = pp_height - yy;
								if (cn > bh) cn = bh;

								// Release the previous band before rendering the next one:
								if (xbmp != null) {
									// Frees the previous band first, so two band bitmaps never
									// need to exist at the same time.
									xbmp.recycle();
									xbmp = null;
									Utils.freeMem();
								}

								try {
									// The fragment covers rows yy to yy+cn of the printable area
									// and is pp_width wide.
									xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy+cn));
								}
								catch (OutOfMemoryError e) {
									// Retry with a smaller band:
									Utils.freeMem();
									// Retries the same yy with half the height; once bh would fall
									// below 4 the job fails with an out-of-memory message.
									bh /= 2;
									if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
									continue;
								}

								// Output fragment in chunks of up to 128 lines:
								int zh = 0;
								do {
									int zhn = 128;
									if (zh + zhn > cn) zhn = cn - zh;

									// The fragment's own width is used as the stride, while the
									// loop below steps by pp_width.
									xbmp.getPixels(ibuf, 0, xbmp.getWidth(), 0, zh, xbmp.getWidth(), zhn);

									int[] perr = new int[3];
									int ii;
									int ibuf_ii = 0;
									int ibuf_128 = pp_width*128;
									byte[] dat = new byte[pp_width*2];
									for (ii=0; ii < zhn; ii++) {
										int ibuf_jp = ibuf_128 - 1;
										int ibuf_jc = ibuf_128;
										int ibuf_jn = ibuf_128 + 1;
										int dt_pos;
										if (pm == 90) {
											dt_pos = ii%2==1 ? pp_width : 0;
										}
										else {
											dt_pos = ii%16 > 7 ? pp_width : 0;
										}
										int dt_mask;
										if (pm == 90) dt_mask = 1 << 7 - (ii%16)/2;
										else dt_mask = 1 << (7 - (ii%8));

										int j;
										for (j = 0; j < pp_width; j++) {
											// Danger: c -- is in range 0:255000 !
											int cc = ibuf[ibuf_ii + j];
											int r = (((cc >> 16) & 0xff));
											int g = (((cc >>  8) & 0xff));
											int b = (cc        ) & 0xff;
											int c = b *  114 + g *  587 + r *  299;
											int e = perr[0];
											e += 5*ibuf[ibuf_jc   ];
											if (j        + 1 < pp_width) e += 3*ibuf[ibuf_jn   ];
											if (j        - 1 >= 0      ) e += 7*ibuf[ibuf_jp   ];
											c += e/16;

											if (c < 0      ) c = 0;
											if (c > 255000) c = 255000;

											int err;
											if (c < 128000) {
												dat[dt_pos + j] |= dt_mask;
												err = c;
												ibuf[ibuf_ii + j] = 0xff000000;
											}
											else {
												err = c - 255000;
												ibuf[ibuf_ii + j] = 0xffffffff;
											}
											// Propagate error deeper:
											// (Simple once-per-line propagation, one line deeper.)
											perr[0] = ibuf[ibuf_jc   ];
											ibuf[ibuf_jc   ] = err;

											ibuf_jp++; ibuf_jc++; ibuf_jn++;
										}

										if (ii % 16 == 15 || ii == zhn - 1) {
											int m1 = pp_width;
											int m2 = pp_width;
											for(; m1 > 0; m1--) if (dat[m1 - 1            ] != 0) break;
											for(; m2 > 0; m2--) if (dat[m2 - 1 + pp_width ] != 0) break;
											// Outside high mode both halves are sent with the same length:
											if (pm != 90) {
												if (m2 > m1) m1 = m2; else m2 = m1;
											}
											if (m1 > 0 || m2 > 0) {
												if (m1 > 0) {
													out.write(new byte[] {0x1b, (byte)pm, (byte)(m1%256), (byte)(m1/256) });
													out.write(dat, 0, m1);
													out.write(0x0d);
												}
												out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 1 : 16), 0x0a});
												if (m2 > 0) {
													out.write(new byte[] {0x1b, (byte)pm, (byte)(m2%256), (byte)(m2/256) });
													out.write(dat, pp_width, m2);
													out.write(0x0d);
												}
												out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 15 : 16), 0x0a});
											}
											else {
												out.write(new byte[] {0x1b, '%', '9', (byte)(pm == 90 ? 16 : 32), 0x0a});
											}
											dat = new byte[pp_width*2];
										}
										ibuf_ii += pp_width;
									}

									zh += zhn;
									callback.sendingPage(i, 100*(yy + zh)/pp_height);
								}
								while (zh < cn);

								// Output marked number of lines:
								yy += cn;
							}

							out.write(0x0c);
							out.flush();

							// End of page printing.
							pagesPrinted++;
						}

					}

					try {
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(error);
							result.setType(resultType);
						}

					} catch (Exception e) {
						String msg = e.getMessage();
						if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport) transport).isSecured()) {
							((IppTransport) transport).setSecured(true);
							continue;

						} else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);

						} else {
							throw e;
						}
					} finally {
						try {
							// Closes the transport rather than the stream, and a failure here
							// replaces the earlier result.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_INTERNAL;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
						}
					}

					break;
				}

			}
		} catch (Exception e) {
			result = Result.PRINTING_ERROR;
			String msg = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportThrowable(e);

		} finally {
			if (xbmp != null) xbmp.recycle();
		}

		// Reports the result the same way printOld does.
		callback.finish(callback.needCancel() ? Result.CANCEL : result, pages.size(), pagesPrinted);
	}

}
