/*
 * Defines a printer driver that offers paper size, printout mode and duplex options and prints by
 * turning each page into a JPEG, then streaming it inside XML command envelopes over the
 * transport. The constructor fills the three options and picks their defaults; canPrint later
 * reads the chosen values back through the current printer context. Printing first sizes a page
 * bitmap and a render strip, lowering the resolution on memory errors, then renders every page
 * strip by strip into a temporary JPEG file. Only after all pages are written does it open the
 * output stream and send StartJob, SetConfiguration, SendData and EndJob commands, mapping
 * transport failures to result types.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printhandutils.FileLocations;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Driver for printers that accept JPEG pages wrapped in XML commands; the fields it reads besides
 * its options (pid, printerName, login, password, transport, context) are inherited, not declared
 * here.
 */
public class DriverCanonBJNP extends Driver {
	
	/**
	 * Builds the paper, printoutmode and duplexmode options in turn: values are added, a default
	 * is set and selected with setValue(..., false), and the option is then registered with
	 * applyOption. An exception from setValue is only reported, so construction always goes on to
	 * the next option.
	 */
	public DriverCanonBJNP(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		
		PrinterOption paper = new PrinterOption(context, "paper", ResourceIds.PaperStrings.parameter_paper, true);
		// Sizes are in 1/72-inch units, since canPrint scales them by dpi/72, so 288x432 is 4x6
		// in. Every printable rect here leaves 9 units (1/8 in) on each side, e.g. 288 - 279 = 9
		// and 432 - 423 = 9.
		paper.addValue(new Paper(context, "photo", ResourceIds.PaperStrings.paper_photo, 288, 432,  new Rect(9, 9, 279, 423), ""));
		paper.addValue(new Paper(context, "l", ResourceIds.PaperStrings.paper_l, 252, 360, new Rect(9, 9, 243, 351), ""));
		paper.addValue(new Paper(context, "5x7in", ResourceIds.PaperStrings.paper_5x7, 360, 504, new Rect(9, 9, 351, 495), ""));
		// Letter and A4 are kept in locals so selectPaper can choose between them as the default.
		Paper letter = new Paper(context, "letter", ResourceIds.PaperStrings.paper_letter, 612, 792, new Rect(9, 9, 603, 783), "");
		paper.addValue(letter);
		Paper a4 = new Paper(context, "a4", ResourceIds.PaperStrings.paper_a4, 595, 842, new Rect(9, 9, 586, 833), "");
		paper.addValue(a4);
		// Values are sorted once all five are added, before the default is chosen.
		paper.sortValues();
		/*
		 * Selecting default paper size.
		 */
		Paper defaultPaper = selectPaper(a4, letter);
		paper.setDefaultValue(defaultPaper);
		try {
			paper.setValue(defaultPaper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyOption(paper);
		
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", ResourceIds.PaperStrings.parameter_printoutmode, false);
		// The ids matter to canPrint: an id ending in ".gray" turns on a grayscale filter and the
		// monochrome command, and the id "photo" switches to the reduced-margin layout,
		// photographic paper and borderless print.
		printoutmode.addValue(new PrintoutMode(context, "normal", ResourceIds.PaperStrings.printoutmode_normal, "300x300", ""));
		printoutmode.addValue(new PrintoutMode(context, "normal.gray", ResourceIds.PaperStrings.normal_grayscale, "300x300", ""));		
		printoutmode.addValue(new PrintoutMode(context, "photo", ResourceIds.PaperStrings.printoutmode_photo, "600x600", ""));

		// The value with id "normal" becomes both default and current; if no id matched, no
		// default would be set here.
		for (OptionValue o : printoutmode.getValuesList()) {
			if (o.getId().equals("normal")) {
				printoutmode.setDefaultValue(o);
				try {
					printoutmode.setValue(o, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyOption(printoutmode);
		
		
		// The ids "None", "DuplexNoTumble" and "DuplexTumble" are compared literally in canPrint.
		// Any value other than "None" sends the same duplex commands; only "DuplexNoTumble" also
		// rotates even pages by 180 degrees.
		PrinterOption duplex = new PrinterOption(context, "duplexmode", ResourceIds.PaperStrings.parameter_duplexmode, false);
		DuplexMode off = new DuplexMode(context, "None", ResourceIds.PaperStrings.off);
		duplex.addValue(off);
		duplex.addValue(new DuplexMode(context, "DuplexNoTumble", ResourceIds.PaperStrings.long_edge_standard));
		duplex.addValue(new DuplexMode(context, "DuplexTumble", ResourceIds.PaperStrings.short_edge_flip));

		for (OptionValue o : duplex.getValuesList()) {
			if (o.getId().equals("None")) {
				duplex.setDefaultValue(o);
				try {
					duplex.setValue(o, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		applyOption(duplex);

	}
	
	/**
	 * Returns false only when the base class check rejects the job; otherwise it runs the whole
	 * job synchronously and returns true whatever the outcome, reporting success, error or cancel
	 * through callback.finish after callback.start.
	 */
	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback callback) {
		if (super.canPrint(pages, copies, callback)) {
            Result result = Result.OK;
            callback.start();
            int successCount = 0;
            // Without a pid nothing is rendered or sent: the result becomes an unsupported printer
            // error carrying the printer name, and control goes straight to callback.finish with
            // zero pages sent.
            if (pid == null) {
				result = Result.PRINTING_ERROR;
				ResultType rt = ResultType.ERROR_PRINTER_UNSUPPORTED;
				rt.setMessage(printerName);
				result.setType(rt);
			} else {
				Bitmap bitmap = null;
				Bitmap strip = null;
				try {
					
					/*
					 * Read paramerters from applied paramerters set
					 */
					
					int dpiX = getCurrentPrinterContext().getDpiX();
					int dpiY = getCurrentPrinterContext().getDpiY();

					/*
					 * Limit resolution to 600 dpi
					 */
					while (dpiX > 600 || dpiY > 600) {
						// Halving both axes together keeps their ratio: 1200x1200 becomes 600x600,
						// and 2400x1200 becomes 1200x600, then 600x300.
						dpiX /= 2;
						dpiY /= 2;						
					}
					
					// getValue2 returns the current option values, cast to the concrete types the
					// constructor added.
					PrintoutMode printoutmode = (PrintoutMode)getCurrentPrinterContext().getOption("printoutmode").getValue2();
					DuplexMode duplexmode = (DuplexMode)getCurrentPrinterContext().getOption("duplexmode").getValue2();
					Paper paper = (Paper)getCurrentPrinterContext().getOption("paper").getValue2();
					
					int left = 0;
					int top = 0;
					int right = 0;
					int bottom = 0;
					int width = 0;
					int height = 0;
					
					byte[] buffer = new byte[4096];
					// Starts at 512 rows and is only ever halved, both while probing memory and
					// while rendering; a reduced value carries over to later pages, copies and a
					// retried attempt.
					int stripHeight = 512;
					// Keeps Memory.onLowMemory to one call per job even if several resolutions
					// fail.
					boolean lowMemoryReported = false;
					/*
					 * Lower the resolution until the page bitmap fits into memory
					 */
					while (dpiX >= 75 && dpiY >= 75) {
						try {
							Memory.collect();
							
							if ("photo".equals(printoutmode.getId())) {
								/* photo mode: margins reduced by fixed offsets */
								left = (getCurrentPrinterContext().getPrintableArea().left - 28) * dpiX / 72;
								// Photo mode first subtracts 28 units (14 at the bottom) from each
								// margin, so margins can go negative. With the A4 rect at 600 dpi,
								// left = (9 - 28) * 600 / 72 = -158, since Java division truncates
								// toward zero; the bitmap then becomes wider than the page and the
								// render rect starts left of it.
								right = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintableArea().right - 28) * dpiX / 72;
								top = (getCurrentPrinterContext().getPrintableArea().top - 28) * dpiY / 72;
								bottom = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintableArea().bottom - 14) * dpiY / 72;
								width = getCurrentPrinterContext().getPageWidth() * dpiX / 72 - left - right;
								height = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - top - bottom;
							} else {
								// Margins are the space outside the printable area, converted with
								// integer division. Example, A4 at 300 dpi with the 9-unit rect:
								// left = 9 * 300 / 72 = 37, right = 37, width = 595 * 300 / 72 -
								// 74 = 2479 - 74 = 2405.
								left = getCurrentPrinterContext().getPrintableArea().left * dpiX / 72;
								right = (getCurrentPrinterContext().getPageWidth() - getCurrentPrinterContext().getPrintableArea().right) * dpiX / 72;
								top = getCurrentPrinterContext().getPrintableArea().top * dpiY / 72;
								bottom = (getCurrentPrinterContext().getPageHeight() - getCurrentPrinterContext().getPrintableArea().bottom) * dpiY / 72;
								width = getCurrentPrinterContext().getPageWidth() * dpiX / 72 - left - right;
								height = getCurrentPrinterContext().getPageHeight() * dpiY / 72 - top - bottom;
							}
							
							// A 4-row strip is allocated before the page bitmap and released right
							// after; an OutOfMemoryError from either allocation lands in the catch
							// below, which lowers the resolution and tries again.
							strip = Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888);
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							if (strip != null) {
								strip.recycle();
								strip = null;
							}
							/*
							 * Keep some memory in reserve while looking for a strip height that fits
							 */
							Bitmap reserve = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							// While a 1024x256 reserve bitmap (1 MB at 4 bytes per pixel) is held,
							// the strip height is halved until a strip fits, e.g. 512, 256, 128.
							// If even 8 rows fail, stripHeight ends at 4 with no strip allocated,
							// and rendering uses 4-row strips. The strip found here is freed
							// before the first render, so this step only sets stripHeight.
							while (stripHeight > 4) {
								try {
									strip = Bitmap.createBitmap(width, stripHeight, Bitmap.Config.ARGB_8888);
									break;
								} catch (OutOfMemoryError e1) {
									// try a smaller strip
								}
								if (strip != null) {
									strip.recycle();
									strip = null;
								}
								stripHeight /= 2;
							}
							// Freeing the reserve after probing gives that memory back for
							// rendering.
							if (reserve != null) {
								reserve.recycle();
							}
							// Leaves the resolution loop once the page bitmap exists; the catch
							// below runs only when an allocation outside the inner strip loop
							// throws.
							break;
						} catch (OutOfMemoryError e) {
							// Both bitmaps are released before retrying at a lower resolution so
							// the next attempt starts with that memory free.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
							    		    
							if (strip != null) {
								strip.recycle();
								strip = null;
							}
							
							if (!lowMemoryReported) {
								Memory.onLowMemory();
								lowMemoryReported = true;
							}
							
							// The step is a tenth of the smaller dpi, at least 5, rounded up to a
							// multiple of 5, and is subtracted from both axes. Examples: 300 dpi
							// gives step 30, leaving 270; 132 gives 13, rounded to 15; 75 gives 7,
							// raised to 10, leaving 65, which ends the loop.
							int step = Math.max(Math.min(dpiX / 10, dpiY / 10), 5);
							if (step % 5 != 0) {
								step += 5 - step % 5;
							}
							dpiX -= step;
							dpiY -= step;
						}
					}
					Memory.collect();
					
					// A null bitmap means no resolution down to 75 dpi fit, so the page size is
					// reported as too large and nothing is sent.
					if (bitmap == null) {
						result = Result.PRINTING_ERROR;
						result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
					}
					
					if (result == Result.OK) {		
						callback.startingPrintJob();
						
						/*
						 * Pass credentials to HTTP transport
						 */
						if (transport instanceof IppTransport) {
							((IppTransport)transport).setCredentials(login, password);
						}
		
						successCount = 0;
						// The body runs once and ends at the break below; only the HTTP 426 branch
						// uses continue to repeat it, which renders every page again and rewrites
						// the temp files before sending.
						while (true) {
							if (result == Result.OK) {
								/*
								 * Here we collect description of pages for printing as JPEG
								 */
								File[] files = new File[pages.size()];
								// j counts pages whose JPEG was written; rendering stops early on
								// cancel or a file error, and the later send and delete loops
								// cover only files[0] to files[j - 1].
								int j = 0;
								for (int i = 0; i < pages.size(); i++) {
									if (callback.isCanceled()) break;
									
									/*
									 * Create JPEG temporary file for each page (on the stage of preparing)
									 */
									
									files[i] = new File(FileLocations.getTempDir(context, true, false), "printservice_" + String.valueOf(i) + ".tmp");

									callback.preparePage(i);
									
									PrintPage printPage = pages.elementAt(i);
									
									// A fresh Canvas per page keeps the duplex rotation from
									// carrying over to the next page, while the same page bitmap
									// is reused for every page.
									Canvas canvas = new Canvas(bitmap);
									
									/*
									 * Even pages are rotated by 180 degrees for long-edge duplex
									 */
									if ("DuplexNoTumble".equals(duplexmode.getId())) {
										// i is zero-based, so the second, fourth and other even
										// pages are turned. Rotating about the origin after
										// translating by (-width, -height) maps a point (x, y) to
										// (width - x, height - y), keeping the turned page inside
										// the bitmap.
										if ((i + 1) % 2 == 0) {
											canvas.rotate(180, 0, 0);
											canvas.translate(-width, -height);
										}
									}
									
									Paint paint = new Paint();
									paint.setFilterBitmap(true);
									paint.setDither(false);
									
									// Zero saturation turns every drawn strip gray; the printer is
									// told to print monochrome by a separate command.
									if (printoutmode.getId().endsWith(".gray")) {
										ColorMatrix cm = new ColorMatrix();
										cm.setSaturation(0);
										ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
										paint.setColorFilter(f);
									}								
										
									for (int y = 0; y < height;) {
										// Each strip covers at most stripHeight rows: with height
										// 3434 and stripHeight 512 there are six full strips (3072
										// rows) and a last one of 362.
										int h = (height - y) > stripHeight ? stripHeight : (height - y);
										// Freeing the previous strip first means only one strip is
										// held at a time.
										if (strip != null) {
											strip.recycle();
											Memory.collect();
											strip = null;
										}
										/*
										 * Render strip of the page
										 */
										try {
											// The render rect is in page pixels shifted by the
											// left and top margins, while the strip is drawn at
											// row y of the bitmap from column 0, so the margins
											// are left out, or with negative photo margins, extra
											// area is included.
											strip = printPage.render(new Rect(left, y + top, width + left, 
													y + top + h));
										} catch (OutOfMemoryError e) {
											// y is not advanced, so the same rows are retried with
											// half the strip height; once it would drop below 4
											// the job fails through the outer catch with the
											// out-of-memory text.
											Memory.collect();
											stripHeight /= 2;
											if (stripHeight < 4) {
												throw new Exception(context.getString(ResourceIds.PaperStrings.error_oom));
											}
											continue;
										}
										/*
										 * Draw the strip onto the page bitmap
										 */
										canvas.drawBitmap(strip,
												null,
												new Rect(0, y, width,
														y + h), paint);
										y = y + h;
									}
									
									FileOutputStream fout = null;
									try {
										fout = new FileOutputStream(files[i]);
										// Writes the whole page bitmap as a quality 95 JPEG, one
										// temp file per page index.
										bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fout);
									} catch (IOException e) {
										e.printStackTrace();
										result = Result.PRINTING_ERROR;
										ResultType rt = ResultType.ERROR_INTERNAL;
										rt.setMessage(String.format(context.getString(ResourceIds.PaperStrings.error_oos), i, pages.size()));
										result.setType(rt);
										break;
									} finally {
										if (fout != null) {
											// A failure while closing is not caught here and goes
											// to the outer catch.
											fout.close();
											fout = null;
										}
									}
									j++;
								}
						
								// The stream is opened once per attempt, after every page has been
								// rendered to a file, and all copies are written through it.
								OutputStream out = transport.openOutputStream(false);
								
								/*
								 * Load output stream with page descriptions
								 */
								for (int k = 0; k < copies; k++) {
									// Each copy repeats the whole sequence: StartJob, the
									// SetConfiguration commands, then a SendData plus JPEG bytes
									// for every page. Cancelling skips the remaining copies, but
									// EndJob is still written below.
									if (callback.isCanceled()) break;
									
									// Each command is a complete XML document written with
									// String.getBytes, which uses the platform default charset;
									// every command in the job carries the same job ID 00000001.
									out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
									out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
									out.write("<ivec:contents>".getBytes());
									out.write("<ivec:operation>StartJob</ivec:operation>".getBytes());																												
									out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
									out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());										
									out.write("<ivec:bidi>0</ivec:bidi>".getBytes());										
									out.write("</ivec:param_set>".getBytes());										
									out.write("</ivec:contents>".getBytes());
									out.write("</cmd>".getBytes());
									out.flush();

									/*
									 * Map paper id to Canon paper size name
									 */
									String paperCode = "na_letter_8.5x11in";
									
									// Paper ids map to the printer's media names; an id not listed
									// keeps the letter name set above.
									String paperId = paper.getId();
									if ("photo".equals(paperId)) {
										paperCode = "na_index-4x6_4x6in";
									} else if ("l".equals(paperId)) {
										paperCode = "custom_canon_89x127mm";
									} else if ("5x7in".equals(paperId)) {
										paperCode = "na_5x7_5x7in";
									} else if ("letter".equals(paperId)) {
										paperCode = "na_letter_8.5x11in";
									} else if ("a4".equals(paperId)) {
										paperCode = "iso_a4_210x297mm";
									}
									
									/*
									 * Set paper size
									 */
									out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
									out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
									out.write("<ivec:contents>".getBytes());
									out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
									out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
									out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());										
									out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());
									
									// These are the defaults for other modes; a printout mode id
									// containing "photo" switches to photographic paper with
									// borderless printing, the same modes that render with
									// negative margins.
									String paperTypeId = "stationery";
									String borderless = "OFF";
									
									if (printoutmode != null && printoutmode.getId().toLowerCase().contains("photo")) {
										paperTypeId = "photographic";
										borderless = "ON";
									}
									out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
									out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
									out.write("</ivec:param_set>".getBytes());										
									out.write("</ivec:contents>".getBytes());
									out.write("</cmd>".getBytes());
									out.flush();
									
									/*
									 * For multipage jobs enable duplex printing
									 */
									if (j > 1) {
										// Duplex commands go out only when more than one page was
										// rendered and duplex is not None; both tumble settings
										// send the same pair, the second adding stapleside
										// shortside. Each SetConfiguration restates paper size,
										// type and borderless setting.
										if (!"None".equals(duplexmode.getId())) {
											out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
											out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
											out.write("<ivec:contents>".getBytes());
											out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
											out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
											out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());																						
											out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());											
											out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
											out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
											out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());	
											out.write("</ivec:param_set>".getBytes());										
											out.write("</ivec:contents>".getBytes());
											out.write("</cmd>".getBytes());
											out.flush();
											
											out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
											out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
											out.write("<ivec:contents>".getBytes());
											out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
											out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
											out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());																						
											out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());
											out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
											out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
											out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());	
											out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
											out.write("</ivec:param_set>".getBytes());										
											out.write("</ivec:contents>".getBytes());
											out.write("</cmd>".getBytes());
											out.flush();
										}
									}
									
									/*
									 * Set grayscale printing mode when needed
									 */
									if (printoutmode.getId().toLowerCase().endsWith(".gray")) {
										// Grayscale sends another SetConfiguration with monochrome
										// color mode; with duplex on it then repeats the two
										// duplex commands with monochrome added, after the plain
										// duplex pair above was already sent.
										out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
										out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
										out.write("<ivec:contents>".getBytes());
										out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
										out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
										out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());																						
										out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());
										out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
										out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
										out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());										
										out.write("</ivec:param_set>".getBytes());										
										out.write("</ivec:contents>".getBytes());
										out.write("</cmd>".getBytes());
										out.flush();
										/*
										 * For multipage jobs also enable duplex printing
										 */
										if (j > 1) {
											// Same condition as the color duplex block: more than
											// one rendered page and duplex not None.
											if (!"None".equals(duplexmode.getId())) {
												out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
												out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
												out.write("<ivec:contents>".getBytes());
												out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
												out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
												out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());																						
												out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());
												out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
												out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
												out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());										
												out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());	
												out.write("</ivec:param_set>".getBytes());										
												out.write("</ivec:contents>".getBytes());
												out.write("</cmd>".getBytes());
												out.flush();
												
												out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
												out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
												out.write("<ivec:contents>".getBytes());
												out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());																												
												out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
												out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());																						
												out.write(("<ivec:papersize>"+paperCode+"</ivec:papersize>").getBytes());
												out.write(("<ivec:papertype>"+paperTypeId+"</ivec:papertype>").getBytes());
												out.write(("<ivec:borderlessprint>"+borderless+"</ivec:borderlessprint>").getBytes());
												out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());										
												out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());	
												out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
												out.write("</ivec:param_set>".getBytes());										
												out.write("</ivec:contents>".getBytes());
												out.write("</cmd>".getBytes());
												out.flush();
											}
										}
									}
								
									/*
									 * Load previously collected pages into output stream
									 */
									for (int p = 0; p < j; p++) {
										// Cancelling stops sending further pages of this copy, and
										// the copies loop then stops on its own check.
										if (callback.isCanceled()) break;
										out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
										out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
										out.write("<ivec:contents>".getBytes());
										out.write("<ivec:operation>SendData</ivec:operation>".getBytes());																												
										out.write("<ivec:param_set servicetype=\"print\">".getBytes());										
										out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());										
										out.write("<ivec:format>JPEG</ivec:format>".getBytes());										
										// The data size is the file length in bytes, and exactly
										// that many raw JPEG bytes follow the envelope.
										out.write(("<ivec:datasize>"+files[p].length()+"</ivec:datasize>").getBytes());											
										out.write("</ivec:param_set>".getBytes());										
										out.write("</ivec:contents>".getBytes());
										out.write("</cmd>".getBytes());
										out.flush();
					
										callback.sendingPage(p, 0);
										FileInputStream fin = new FileInputStream(files[p]);
										int read = 0;
										int c = 0;
										while ((read = fin.read(buffer)) != -1) {
											out.write(buffer, 0, read);
											c += read;
											// Progress is the percentage of the file sent so far:
											// after 40960 bytes of a 200000-byte file it reports
											// 100 * 40960 / 200000 = 20.
											callback.sendingPage(p, (int)(100 * c / files[p].length()));
										}
										fin.close();
					
										out.flush();
										// Counts pages sent across all copies, so two pages times
										// three copies gives 6; this is the count passed to
										// callback.finish.
										successCount++;
									}
								}
								
								// EndJob is sent once after all copies, even after a cancel.
								out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
								out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
								out.write("<ivec:contents>".getBytes());
								out.write("<ivec:operation>EndJob</ivec:operation>".getBytes());
								out.write("<ivec:param_set servicetype=\"print\">".getBytes());
								out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
								out.write("</ivec:param_set>".getBytes());
								out.write("</ivec:contents>".getBytes());
								out.write("</cmd>".getBytes());
								out.flush();
								
								// Only the first j files were written, so only those are deleted;
								// this happens before the transport result is checked, and a retry
								// writes them again.
								for (int p = 0; p < j; p++) {
									files[p].delete();
								}
								callback.finishingPrintJob();
								
								try {
									// A non-null last error from the transport turns the job into
									// a transport error with that text.
									String s = transport.getLastError();
									if (s != null) {
										result = Result.PRINTING_ERROR;
										ResultType rt = ResultType.ERROR_TRANSPORT;
										rt.setMessage(s);
										result.setType(rt);
									}
								} catch (Exception e) {
									// The HTTP checks below use indexOf > 0, so the status text
									// must follow at least one character of the message to match.
									String s = e.getMessage();
									// HTTP 426 with SSL off retries the whole job over SSL. HTTP
									// 401 ends the job with an unauthorized error. Any other
									// message is rethrown to the outer catch.
									if (s != null && s.indexOf("HTTP error 426") > 0 && transport instanceof IppTransport && !((IppTransport)transport).isSslEnabled()) {
										// retry the job over SSL
										((IppTransport)transport).setSslEnabled(true);
										continue;
									} else if (s != null && s.indexOf("HTTP error 401") > 0) {
										result = Result.PRINTING_ERROR;
										ResultType rt = ResultType.ERROR_UNAUTHORIZED;
										rt.setMessage(e.getMessage());
										result.setType(rt);
										break;
									} else {
										// Rethrown to the outer catch, which reports it as an
										// internal or network error.
										throw e;
									}
								} finally {
									try {
										// Runs after every job attempt, including the SSL retry
										// and the 401 end. A reconnect failure replaces the
										// result with an internal error.
										transport.reconnect();
									} catch (Exception e) {
										result = Result.PRINTING_ERROR;
										ResultType rt = ResultType.ERROR_INTERNAL;
										rt.setMessage(e.getMessage());
										result.setType(rt);
									}
								}
							}
							// Ends the loop after a single pass unless the 426 branch continued
							// it.
							break;
						}
					}
				} catch (Exception ex) {
					// Exceptions from rendering, file handling or the transport end up here; a
					// message about a failed connection, a timeout or a down host is reported as
					// the printer being unreachable, anything else as an internal error, and the
					// exception also goes to PrintersManager.reportError.
					ex.printStackTrace();
					result = Result.PRINTING_ERROR;
					String s = ex.getMessage();
					ResultType rt = ResultType.ERROR_INTERNAL;
					if (s != null && (s.contains("failed to connect")
							|| s.contains("Connection timed out")
							|| s.contains("Host is down"))) {
						rt = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					}
					rt.setMessage(ex.getMessage());
					result.setType(rt);
					PrintersManager.reportError(ex);
				} finally {
					// Both bitmaps are recycled whatever happened, including after an error or
					// cancel.
					if (bitmap != null) {
						bitmap.recycle();
					}
					if (strip != null) {
						strip.recycle();
					}
				}
			}
			// A cancel overrides whatever result the job reached; the page count is the number
			// requested per copy, and successCount is the pages actually sent across all copies.
			callback.finish(callback.isCanceled() ? Result.CANCEL : result, pages.size(), successCount);
			return true;
		} else {
			return false;
		}
	}
}
