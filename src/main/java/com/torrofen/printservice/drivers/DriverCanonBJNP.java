/*
 * Drives a network printer that takes a job as a series of XML command documents followed by JPEG
 * page data. The constructor builds the paper, printout mode and duplex options and picks their
 * defaults; getOptions and getContextOptions add the duplex option to the base lists. print first
 * finds a resolution at which a full page bitmap and a strip buffer fit in memory. It then renders
 * each page strip by strip into that bitmap and saves it as a JPEG temp file. For each copy it
 * streams StartJob, the configuration commands and one SendData per page, then sends one EndJob
 * for the whole job. If the printer answers with HTTP 426 over an unsecured IPP connection, the
 * whole render-and-send pass repeats over a secured one.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * In this class the Android context is used only for option labels and error strings; page size
 * and resolution come from getContext().
 */
public class DriverCanonBJNP extends Driver {

	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";

	/**
	 * Created in the constructor and read by print for page rotation and the duplex commands; its
	 * value ids are None, DuplexNoTumble and DuplexTumble.
	 */
	protected PrinterOption duplexMode;

	/**
	 * Each option gets its values and then a default chosen by scanning for a fixed id; setValue
	 * failures are reported and swallowed, so construction still completes.
	 */
	public DriverCanonBJNP(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		
		// LIST OF POSSIBLE PARAMETERS 
		
		// Papers
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);

		// Sizes and image areas are in points, 72 per inch: 288x432 is 4x6 inches, with a 9-point
		// margin on each side.
		paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(9, 9, 279, 423), ""));		
		// 252x360 points is 3.5x5 inches.
		paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(9, 9, 243, 351), ""));
		paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(9, 9, 603, 783), ""));		
		paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(9, 9, 586, 833), ""));
		
        // The auto entry uses the letter size and image area; the loop below ties it to
        // default_letter so that print can map it to a paper name.
        paper.addOption(new Paper("auto", "\0" + context.getString(R.string.paper_auto), 612, 792, new Rect(9, 9, 603, 783), ""));

		paper.sort();
		// Auto becomes both the default and the current paper; if several values had the id auto,
		// the last one found would win.
		for (IPrinterOptionValue paperValue : paper.getValuesList()) {
			if (((PrinterOptionValue) paperValue).getId().equals("auto")) {
                ((Paper) paperValue).setOriginalId("default_letter");
                paper.setDefaultValue(paperValue);
				try { paper.setValue(paperValue); } catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		paperCopy();
		
		// Printout modes
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "300x300", ""));
		printoutMode.addOption(new PrintoutMode("normal.gray", context.getString(R.string.normal_grayscale), "300x300", ""));
		printoutMode.addOption(new PrintoutMode("photo", context.getString(R.string.printoutmode_photo), "600x600", ""));
		// normal becomes the default mode; print checks for the .gray suffix of normal.gray to
		// render in grayscale and to send the monochrome command.
		for (IPrinterOptionValue printoutModeValue : printoutMode.getValuesList()) {
			if (((PrinterOptionValue) printoutModeValue).getId().equals("normal")) {
				printoutMode.setDefaultValue(printoutModeValue);
				try { printoutMode.setValue(printoutModeValue); } catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			// Keeps a copy of the printout mode option, as built here, in prevPrintoutMode.
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}

		// Duplex modes
        duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
        duplexMode.addOption(new DuplexMode("None", context.getString(R.string.off)));
        duplexMode.addOption(new DuplexMode("DuplexNoTumble", context.getString(R.string.long_edge_standard)));
        duplexMode.addOption(new DuplexMode("DuplexTumble", context.getString(R.string.short_edge_flip)));
		// Duplex defaults to None, for which print sends no duplex commands and does not rotate
		// any page.
		for (IPrinterOptionValue duplexModeValue : duplexMode.getValuesList()) {
			if (((PrinterOptionValue) duplexModeValue).getId().equals("None")) {
				duplexMode.setDefaultValue(duplexModeValue);
				try { duplexMode.setValue(duplexModeValue); } catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
	}
	
	@Override
	public List<IPrinterOption> getOptions() {
		// Duplex is appended after the base options, and only when it has values.
		List<IPrinterOption> parametersList = super.getOptions();

        if (duplexMode != null && duplexMode.getValuesList().size() > 0) parametersList.add(duplexMode);
		
		return parametersList;	
	}
	
	@Override
	public List<IPrinterOption> getContextOptions() {
		// Same rule as getOptions, applied to the context option list.
		List<IPrinterOption> parametersList = super.getContextOptions();

        if (duplexMode != null && duplexMode.getValuesList().size() > 0) parametersList.add(duplexMode);
		
		return parametersList;
	}

	/**
	 * Returns false only when the base check fails or the printer rejects the login with HTTP 401;
	 * every other outcome, errors included, goes through callback.finish and returns true.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback)) return false;
		Result result = Result.OK;
		int pagesPrinted = 0;

		callback.start();
		
		Bitmap xbmp = null;
		Bitmap fbmp = null;

		// Without a printer id nothing is rendered or sent, and the unsupported-printer result
		// carries the printer name.
		if (pid == null) {
			result = Result.PRINTING_ERROR;
			ResultType r = ResultType.ERROR_PRINTER_UNSUPPORTED;
			r.setMessage(printerName);
			result.setType(r);
		} else {
			try {
				int pp_width = 0;
				int pp_height = 0;
				int x_dpi = getContext().getHResolution();
				int y_dpi = getContext().getVResolution();
				// Halve both resolutions until neither exceeds 600 dpi, keeping their ratio:
				// 1200x1200 becomes 600x600, and 2400x1200 becomes 600x300.
				while (x_dpi > 600 || y_dpi > 600) { x_dpi /= 2; y_dpi /= 2; }
				// bh is the strip height in rows used for rendering; it only shrinks, and a
				// reduction made here or during rendering carries over to later pages.
				int bh = 512;
				byte[] buf = new byte[4096];
				// Ensures the external allocation counter is cleared at most once, on the first
				// OutOfMemoryError.
				boolean is_big_alloc_hack = false;
				
				// Retries the allocation at lower resolutions until it succeeds or either
				// resolution drops below 75; on that exit xbmp stays null and the page-too-large
				// error follows.
				while (x_dpi >= 75 && y_dpi >= 75) {
					Utils.freeMem();
					try {
						if ("photo".equals(printoutMode.getValue().getId())) {
							// Photo mode shrinks each margin by 28 points (14 at the top), which
							// makes the margins negative for these 9-point papers, so the bitmap
							// is larger than the sheet; the same mode later sends borderlessprint
							// ON. Example: 4x6 paper at 600 dpi gives m_left = m_right =
							// -19*600/72 = -158, m_top = -41 and m_bottom = -158, so pp_width =
							// 2400+316 = 2716 and pp_height = 3600+199 = 3799.
							int m_left = (getContext().getImageArea().left-28)*x_dpi/72;
							int m_right = (getContext().getPaperWidth()-getContext().getImageArea().right-28)*x_dpi/72;
							int m_top = (getContext().getPaperHeight()-getContext().getImageArea().bottom-14)*y_dpi/72;
							int m_bottom = (getContext().getImageArea().top-28)*y_dpi/72;
							pp_width = getContext().getPaperWidth()*x_dpi/72-m_left-m_right;
							pp_height = getContext().getPaperHeight()*y_dpi/72-m_top-m_bottom;
						} else {
							// Margins convert the image area from points to pixels using integer
							// division. Example: A4 at 300 dpi gives 37-pixel margins, pp_width =
							// 2479-74 = 2405 and pp_height = 3508-74 = 3434.
							int m_left = getContext().getImageArea().left*x_dpi/72;
							int m_right = (getContext().getPaperWidth()-getContext().getImageArea().right)*x_dpi/72;
							int m_top = (getContext().getPaperHeight()-getContext().getImageArea().bottom)*y_dpi/72;
							int m_bottom = getContext().getImageArea().top*y_dpi/72;
							pp_width = getContext().getPaperWidth()*x_dpi/72-m_left-m_right;
							pp_height = getContext().getPaperHeight()*y_dpi/72-m_top-m_bottom;
						}
						// A 4-row strip is allocated before the full page bitmap and freed once
						// the page bitmap exists; an OutOfMemoryError from either lands in the
						// catch below.
						fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
						xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);
						if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
						}
						
						// A 1024x256 ARGB bitmap, about 1 MB, stays allocated while the strip
						// height is chosen and is freed afterwards, so the chosen strip fits with
						// that much less memory free than remains later.
						Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						
						// Halves the strip height on each failure: 512, 256, 128 and so on. This
						// strip only fixes bh; the rendering loop frees it before fetching the
						// first fragment.
						while (bh > 4) {
							try {
								fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e) {
								if (fbmp != null) {
									fbmp.recycle();
									fbmp = null;
								}
								bh /= 2;
							}
						}
						
						if (bgap != null) bgap.recycle();
						
						// Leaves the resolution loop as soon as both bitmaps exist.
						break;
					} catch (OutOfMemoryError e) {
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						}
						if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
						}
						if (!is_big_alloc_hack) {
							is_big_alloc_hack = true;
							Utils.clearExternalBytesAllocated();
						}
						// Decrease the size:
						int dp = Math.max(Math.min(x_dpi/10, y_dpi/10), 5);
						if (dp % 5 != 0) dp += 5-dp % 5;
						x_dpi -= dp;
						y_dpi -= dp;
					}
				}
				Utils.freeMem();
				
				// Reaching here with no page bitmap means every resolution down to 75 dpi failed.
				if (xbmp == null) {
					result = Result.PRINTING_ERROR;
					ResultType r = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
					result.setType(r);
				}
				if (result == Result.OK) {

					callback.startingPrintJob();

					// IPP transports receive the stored login and password before the output
					// stream is opened.
					if (transport instanceof TransportIPP) ((TransportIPP) transport).setLoginPass(login, password);

					// Repeated with a secured connection when the printer asks for an upgrade
					transport: while (result == Result.OK) {

						// Every pass of this loop renders all pages again into fresh temp files,
						// so a retry after HTTP 426 repeats the whole job.
						File[] tf = new File[pages.size()];
						// Counts pages whose JPEG was written; a cancel or a write error stops the
						// loop early, and only these files are sent and deleted.
						int filesCompleted = 0;

						for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {
							// File names depend only on the page index, so every pass and every
							// job reuses the same names in the temp directory.
							tf[i] = new File(Utils.getTempDir(), "printservice_" + String.valueOf(i) + ".tmp");

							callback.preparePage(i);

							IPage xpage = pages.elementAt(i);
							// A new Canvas for each page keeps the rotation below from building up
							// across pages.
							Canvas canvas = new Canvas(xbmp);
                            // For long-edge duplex, every second page (i = 1, 3, ...) is drawn
                            // upside down. Rotating 180 degrees about the origin and then
                            // translating by minus the size maps a point (x, y) to (pp_width-x,
                            // pp_height-y), which stays inside the bitmap.
                            if ("DuplexNoTumble".equals(duplexMode.getValue().getId()) && (i + 1) % 2 == 0) {
                                canvas.rotate(180, 0, 0);
                                canvas.translate(-pp_width, -pp_height);
                            }

							Paint p = new Paint();
							p.setFilterBitmap(true);
							p.setDither(false);

							// For .gray modes, a zero-saturation color matrix turns every drawn
							// pixel gray.
							if (printoutMode.getValue().getId().endsWith(".gray")) {
								ColorMatrix cmx = new ColorMatrix();
								cmx.setSaturation(0);
								ColorMatrixColorFilter f = new ColorMatrixColorFilter(cmx);
								p.setColorFilter(f);
							}

							// Copies the page in horizontal strips of at most bh rows, and yy
							// advances only after a strip is drawn. Example: 3434 rows with bh 512
							// take six full strips and a last one of 362 rows.
							for (int yy = 0; yy < pp_height; ) {
								int cn = pp_height-yy;
								if (cn > bh) cn = bh;
								// The previous fragment is freed before the next one is fetched,
								// so only one strip is held at a time.
								if (fbmp != null) {
									fbmp.recycle();
									fbmp = null;
									Utils.freeMem();
								}
								try {
									fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy+cn));
								} catch (OutOfMemoryError e) {
									Utils.freeMem();
									bh /= 2;
									if (bh < 4) throw new Exception(context.getString(R.string.error_oom));
									continue;
								}

								canvas.drawBitmap(fbmp,
										null, new Rect(0, yy, pp_width, yy+cn), p);

								yy += cn;
							}

							// Each page is stored as a JPEG at quality 95; its byte length later
							// becomes the datasize of its SendData command.
							FileOutputStream gout = null;
							try {
								gout = new FileOutputStream(tf[i]);
								xbmp.compress(Bitmap.CompressFormat.JPEG, 95, gout);
							} catch (IOException e) {
								result = Result.PRINTING_ERROR;
								ResultType r = ResultType.ERROR_INTERNAL;
								r.setMessage(String.format(context.getString(R.string.error_oos), i, pages.size()));
								result.setType(r);
								// Leaves the page loop with the error set; the pages already
								// written stay counted in filesCompleted.
								break;
							} finally {
								// An IOException from close is not caught here and ends the whole
								// job through the outer handler.
								if (gout != null) gout.close();
							}
							filesCompleted++;
						}
						
						// The same stream carries every copy; the job ends with one EndJob after
						// the copy loop.
						OutputStream out = transport.getOutputStream(false);
						
						// Each copy repeats StartJob, the configuration commands and the page
						// data; a cancel stops the loop between copies.
						for (int ic = 0; ic < copies && !callback.needCancel(); ic++) {
                            out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                            out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                            out.write("<ivec:contents>".getBytes());
                            out.write("<ivec:operation>StartJob</ivec:operation>".getBytes());
                            out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                            // Every command of the job uses the same fixed jobID.
                            out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                            out.write("<ivec:bidi>0</ivec:bidi>".getBytes());
                            out.write("</ivec:param_set>".getBytes());
                            out.write("</ivec:contents>".getBytes());
                            out.write("</cmd>".getBytes());
                            out.flush();

							// Paper size:
							String pz = "na_letter_8.5x11in";
							// Auto resolves to its original id. Ids starting with default lose
							// their first 8 characters, so default_letter becomes letter, which
							// matches none of the checks below and leaves the letter default in
							// pz.
							String paperId = getPaper().getValue().getId();
                            if ("auto".equals(getPaper().getValue().getId())) {
                                paperId = ((Paper) getPaper().getValue()).getOriginalId();
                            }
                            if (paperId.startsWith("default")) {
                                paperId = paperId.substring(8);
                            }
							
							if ("photo".equals(paperId)) pz = "na_index-4x6_4x6in";
							if ("l".equals(paperId)) pz = "custom_canon_89x127mm";
							if ("default_letter".equals(paperId)) pz = "na_letter_8.5x11in";
							if ("a4".equals(paperId)) pz = "iso_a4_210x297mm";

							// Paper type (and plain/photo mode for borderless):
							String pt = "stationery";
							String bl = "OFF";
							// Photo printout mode selects photographic paper and borderless
							// printing; every other mode uses stationery without borderless.
							if ("photo".equals(printoutMode.getValue().getId())) {
								pt = "photographic";
								bl = "ON";
							}

                            out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                            out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                            out.write("<ivec:contents>".getBytes());
                            out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                            out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                            out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                            out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                    .getBytes());
                            out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                    .getBytes());
                            out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                    .getBytes());
                            out.write("</ivec:param_set>".getBytes());
                            out.write("</ivec:contents>".getBytes());
                            out.write("</cmd>".getBytes());
                            out.flush();

							// Duplex / staple side:
                            if (filesCompleted > 1 && !"None".equals(duplexMode.getValue().getId())) {
                                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                out.write("<ivec:contents>".getBytes());
                                out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                        .getBytes());
                                out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                        .getBytes());
                                out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                        .getBytes());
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
                                out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                        .getBytes());
                                out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                        .getBytes());
                                out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                        .getBytes());
                                out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
                                out.write("</ivec:param_set>".getBytes());
                                out.write("</ivec:contents>".getBytes());
                                out.write("</cmd>".getBytes());
                                out.flush();
                            }

							// For .gray modes the configuration is sent again with monochrome
							// color, followed by the same duplex pair when duplex applies.
							if (printoutMode.getValue().getId().endsWith(".gray")) {

                                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                out.write("<ivec:contents>".getBytes());
                                out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                        .getBytes());
                                out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                        .getBytes());
                                out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                        .getBytes());
								out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                                out.write("</ivec:param_set>".getBytes());
                                out.write("</ivec:contents>".getBytes());
                                out.write("</cmd>".getBytes());
                                out.flush();

								// If with duplex:
                                if (filesCompleted > 1 && !"None".equals(duplexMode.getValue().getId())) {
                                    out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                    out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                    out.write("<ivec:contents>".getBytes());
                                    out.write("<ivec:operation>SetConfiguration</ivec:operation>".getBytes());
                                    out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                    out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
                                    out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                            .getBytes());
                                    out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                            .getBytes());
                                    out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                            .getBytes());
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
                                    out.write(("<ivec:papersize>" + pz + "</ivec:papersize>")
                                            .getBytes());
                                    out.write(("<ivec:papertype>" + pt + "</ivec:papertype>")
                                            .getBytes());
                                    out.write(("<ivec:borderlessprint>" + bl + "</ivec:borderlessprint>")
                                            .getBytes());
									out.write("<ivec:printcolormode>monochrome</ivec:printcolormode>".getBytes());
                                    out.write("<ivec:duplexprint>ON</ivec:duplexprint>".getBytes());
                                    out.write("<ivec:stapleside>shortside</ivec:stapleside>".getBytes());
                                    out.write("</ivec:param_set>".getBytes());
                                    out.write("</ivec:contents>".getBytes());
                                    out.write("</cmd>".getBytes());
                                    out.flush();
                                }

							}
							
							// One SendData command per rendered page announces the JPEG length,
							// and the raw file bytes follow directly on the same stream.
							for (int i = 0; i < filesCompleted && !callback.needCancel(); i++) {

                                out.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?>".getBytes());
                                out.write("<cmd xmlns:ivec=\"http://www.canon.com/ns/cmd/2008/07/common/\">".getBytes());
                                out.write("<ivec:contents>".getBytes());
                                out.write("<ivec:operation>SendData</ivec:operation>".getBytes());
                                out.write("<ivec:param_set servicetype=\"print\">".getBytes());
                                out.write("<ivec:jobID>00000001</ivec:jobID>".getBytes());
								out.write("<ivec:format>JPEG</ivec:format>".getBytes());
								out.write(("<ivec:datasize>" + tf[i].length() + "</ivec:datasize>")
										.getBytes());
                                out.write("</ivec:param_set>".getBytes());
                                out.write("</ivec:contents>".getBytes());
                                out.write("</cmd>".getBytes());
                                out.flush();

								// tz counts the bytes sent for this page. Progress starts at 0 and
								// is reported as a percentage after each buffer, computed in long
								// arithmetic because length() is long: 12000 of 48000 bytes gives
								// 25. An empty file ends the loop at once, so no division happens.
								int tz = 0; 
								callback.sendingPage(i, tz);
								
								FileInputStream fis = new FileInputStream(tf[i]);
								while (true) {
									int zz = fis.read(buf);
									if (zz == -1) break;
									out.write(buf, 0, zz);
									tz += zz;
									callback.sendingPage(i, (int) (tz*100/tf[i].length()));
								}
								
								fis.close();
								out.flush();
								// pagesPrinted counts pages per copy, so two copies of three pages
								// give 6, while finish receives pages.size() as 3.
								pagesPrinted++;
							}
						}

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
						
						// Temp files are removed only on this path; an exception earlier in the
						// pass leaves them in the temp directory.
						for (int i = 0; i < filesCompleted; i++) tf[i].delete();
						
						callback.finishingPrintJob();
						
						try {
							// Errors in the printer's reply arrive either as a returned message,
							// which becomes a transport error, or as an exception handled below.
							String error = transport.checkErrors();
							if (error != null) {
								result = Result.PRINTING_ERROR;
						        ResultType r = ResultType.ERROR_TRANSPORT;
						        r.setMessage(error);
								result.setType(r);
							}
						} catch(Exception ex) {
							String emsg = ex.getMessage();
							// HTTP 426 on an unsecured IPP transport switches it to secured and
							// restarts the labelled loop, rendering and sending everything again;
							// the finally block still closes the transport first. Because the test
							// is indexOf > 0, the code must appear after the first character of
							// the message.
							if (emsg != null && emsg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP) transport).isSecured()) {
								((TransportIPP) transport).setSecured(true);
								continue transport;
							}
							// This reports the result through callback.finish() and returns false straight away.
							if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
								result = Result.PRINTING_ERROR;
						        ResultType r = ResultType.ERROR_UNAUTHORIZED;
						        r.setMessage(ex.getMessage());
								result.setType(r);
								callback.finish(result, pages.size(), pagesPrinted);
								return false;
							}
							// Any other exception is rethrown to the outer handler, which reports
							// it as an internal or network error.
							throw ex;
						} finally {
							try {
								// The transport is closed after every pass, including the retry
								// and the 401 return; a failure to close replaces the result with
								// an internal error.
								transport.close();
							} catch (Exception ex) {
								result = Result.PRINTING_ERROR;
						        ResultType r = ResultType.ERROR_INTERNAL;
						        r.setMessage(ex.getMessage());
								result.setType(r);
							}
						}
						// Without a retry the loop runs only once.
						break;
					}
				}
			} catch (Exception ex) {
				result = Result.PRINTING_ERROR;
				String message = ex.getMessage();
				ResultType r = ResultType.ERROR_INTERNAL;
				// Connection failures are recognised only by these substrings of the message;
				// anything else is reported as an internal error.
				if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
					r = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				r.setMessage(ex.getMessage());
				result.setType(r);
				PrintersManager.reportThrowable(ex);
			} finally {
				// Both bitmaps are recycled whatever the outcome, including the 401 return.
				if (xbmp != null) xbmp.recycle();
				if (fbmp != null) fbmp.recycle();
			}
		}
		
		// A cancel request replaces any earlier result, errors included.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		callback.finish(result, pages.size(), pagesPrinted);
		return true;
	}
	
}
