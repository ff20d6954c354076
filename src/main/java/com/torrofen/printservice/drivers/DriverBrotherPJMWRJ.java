/*
 * Drives several printer families, chosen by substrings of the printer name (PJ, MW, RJ, and a
 * fallback that also covers QL), by turning page bitmaps into a raw 1-bit raster byte stream. The
 * constructor fills the shared paper and printout-mode options from the name, and setRollPaperSize
 * later replaces the custom roll entry with one sized in points. print sizes a band bitmap that
 * fits in memory. For each copy and page it then writes a family-specific header, renders the page
 * band by band, dithers each row with error diffusion, sends rows that have dots plus counts of
 * blank rows, and ends the page with a feed. Transport errors, an HTTP upgrade retry and
 * cancellation are mapped to a Result that is reported through the callback.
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
import java.util.List;
import java.util.Vector;

/**
 * Fields used but not declared here (paper, printoutMode, prevPrintoutMode, printerName,
 * transport, context, login, password) come from Driver's hierarchy; each model-specific choice
 * tests printerName in the order PJ, MW, RJ, then the rest.
 */
public class DriverBrotherPJMWRJ extends Driver {

	/**
	 * printerName must be non-null here, since every branch calls contains or endsWith on it.
	 */
	public DriverBrotherPJMWRJ(String uriString, String printerName, Transport transport, Context context) {
		super(uriString, printerName, transport, context);

		// A Paper takes an id, a label, the page width and height in 1/72-inch points, the
		// printable area in the same units as left, top, right, bottom, and a driver parameter
		// string; print turns points into dots with value * dpi / 72.
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		if ((printerName).contains("PJ")) {
			// PJ names ending in 3 get this table; its driver parameter ("300" or "308") is the
			// width value that print sends in the PJ header, while other PJ names use "200" or
			// "204".
			if ((printerName).endsWith("3")) {
				paper.addOption(new Paper("a4", context.getString(R.string.paper_a4_cs), 595, 842, new Rect(10, 43, 586, 800), "300"));
				paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter_cs), 612, 792, new Rect(11, 43, 602, 743), "308"));
				paper.addOption(new Paper("legal", context.getString(R.string.paper_legal_cs), 612, 1008, new Rect(11, 43, 602, 967), "308"));
				paper.addOption(new Paper("a4_roll", context.getString(R.string.paper_a4_roll), 595, 842, new Rect(10, 43, 586, 800), "300"));
				paper.addOption(new Paper("letter_roll", context.getString(R.string.paper_letter_roll), 612, 792, new Rect(10, 43, 602, 743), "308"));
				paper.addOption(new Paper("legal_roll", context.getString(R.string.paper_legal_roll), 612, 1008, new Rect(10, 43, 602, 967), "308"));
				paper.addOption(new Paper("a4_proll", context.getString(R.string.paper_a4_proll), 595, 842, new Rect(10, 43, 586, 800), "300"));
				paper.addOption(new Paper("letter_proll", context.getString(R.string.paper_letter_proll), 612, 792, new Rect(10, 43, 602, 743), "308"));
				paper.addOption(new Paper("legal_proll", context.getString(R.string.paper_legal_proll), 612, 1008, new Rect(10, 43, 602, 967), "308"));
				paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 612, 1008, new Rect(10, 46, 602, 967), "308"));
			} else {
				paper.addOption(new Paper("a4", context.getString(R.string.paper_a4_cs), 595, 842, new Rect(10, 43, 586, 800), "200"));
				paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter_cs), 612, 792, new Rect(12, 43, 600, 743), "204"));
				paper.addOption(new Paper("legal", context.getString(R.string.paper_legal_cs), 612, 1008, new Rect(12, 43, 600, 967), "204"));
				paper.addOption(new Paper("a4_roll", context.getString(R.string.paper_a4_roll), 595, 842, new Rect(10, 43, 585, 800), "200"));
				paper.addOption(new Paper("letter_roll", context.getString(R.string.paper_letter_roll), 612, 792, new Rect(12, 43, 600, 743), "204"));
				paper.addOption(new Paper("legal_roll", context.getString(R.string.paper_legal_roll), 612, 1008, new Rect(12, 43, 600, 967), "204"));
				paper.addOption(new Paper("a4_proll", context.getString(R.string.paper_a4_proll), 595, 842, new Rect(10, 43, 585, 800), "200"));
				paper.addOption(new Paper("letter_proll", context.getString(R.string.paper_letter_proll), 612, 792, new Rect(12, 43, 600, 743), "204"));
				paper.addOption(new Paper("legal_proll", context.getString(R.string.paper_legal_proll), 612, 1008, new Rect(12, 43, 600, 967), "204"));
				// Unlike the entry in the other PJ table, this custom roll entry is A4-sized with
				// a taller printable area.
				paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 595, 842, new Rect(10, 17, 585, 808), "204"));
			}

			// Finds the entry with id default_letter and makes it both the default and the current
			// value; a setValue failure is reported and construction goes on. The same pattern
			// picks rd4x6 for RJ and L62x100 for the fallback list.
			for (OptionValue poItem : paper.getValuesList())
				if (((PrinterOptionValue) poItem).getId().equals("default_letter")) {
					paper.setDefaultValue(poItem);
					try {
						paper.setValue(poItem);
					} catch (final Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
		} else if ((printerName).contains("MW")) {
			//MW
			if ((printerName).contains("-260")) {
				//a6
				Paper p = new Paper("a6", context.getString(R.string.paper_a6), 298, 420, new Rect(11, 11, 287, 409), "");
				paper.addOption(p);
				paper.setDefaultValue(p);
				try {
					paper.setValue(p);
				} catch (final Exception e) {
					PrintersManager.reportThrowable(e);
				}
			} else {
				//a7
				Paper p = new Paper("a7",  context.getString(R.string.paper_a7), 210, 298, new Rect(7, 7, 203, 290), "");
				paper.addOption(p);
				paper.setDefaultValue(p);
				try {
					paper.setValue(p);
				} catch (final Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}

		} else if ((printerName).contains("RJ")) {
			//RJ
			paper.addOption(new Paper("rd4x9", context.getString(R.string.paper_rd4x9), 288, 648, new Rect(5, 5, 283, 643), "104x1799"));
			paper.addOption(new Paper("rd4x6", context.getString(R.string.paper_rd4x6), 288, 432, new Rect(5, 5, 283, 427), "104x1123"));
			paper.addOption(new Paper("rd4x4", context.getString(R.string.paper_rd4x4), 288, 288, new Rect(5, 5, 283, 283), "104x764"));
			paper.addOption(new Paper("rd4x3", context.getString(R.string.paper_rd4x3), 288, 216, new Rect(5, 5, 283, 211), "104x561"));
			paper.addOption(new Paper("rd4x2", context.getString(R.string.paper_rd4x2), 288, 141, new Rect(5, 5, 283, 136), "104x351"));
			paper.addOption(new Paper("rd4x1", context.getString(R.string.paper_rd4x1), 288, 72, new Rect(5, 5, 283, 67), "104x156"));
			paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 288, 842, new Rect(5, 5, 283, 837), "104x2346"));
			for (OptionValue poItem : paper.getValuesList())
				if (((PrinterOptionValue) poItem).getId().equals("rd4x6")) {
					paper.setDefaultValue(poItem);
					try {
						paper.setValue(poItem);
					} catch (final Exception e) {
						PrintersManager.reportThrowable(e);
					}

				}
		} else {
			// Names that match none of PJ, MW or RJ, QL names included, get these label sizes with
			// fixed labels; L62x100, for example, is 175 x 283 points, about 62 x 100 mm.
			paper.addOption(new Paper("L23x23", "0.9\" x 0.9\" (23x23 mm)", 65, 65, new Rect(2, 4, 63, 61), ""));
			paper.addOption(new Paper("L29x90", "1.1\" x 3.5\" (29x90 mm)", 82, 255, new Rect(2, 4, 80, 251), ""));
			paper.addOption(new Paper("L38x90", "1.4\" x 3.5\" (38x90 mm)", 107, 255, new Rect(2, 4, 105, 251), ""));
			paper.addOption(new Paper("L39x48", "1.5\" x 1.8\" (39x48 mm)", 110, 135, new Rect(2, 4, 108, 131), ""));
			paper.addOption(new Paper("L52x29", "2\" x 1.1\" (52x29 mm)", 147, 82, new Rect(2, 4, 145, 78), ""));
			paper.addOption(new Paper("L62x29", "2.4\" x 1.1\" (62x29 mm)", 175, 82, new Rect(2, 4, 173, 78), ""));
			paper.addOption(new Paper("L62x100", "2.4\" x 3.9\" (62x100 mm)", 175, 283, new Rect(2, 4, 173, 279), ""));
			
			for (OptionValue poItem : paper.getValuesList())
				if (((PrinterOptionValue) poItem).getId().equals("L62x100")) {
					paper.setDefaultValue(poItem);
					try {
						paper.setValue(poItem);
					} catch (final Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
		}
		// Sorting and paperCopy run once, after the whole list is built and the default is chosen.
		paper.sort();
		paperCopy();

		// Uses the same name tests as the paper tables, so a PJ name ending in 3 gets 300x300 to
		// match its 300-dpi widths, RJ gets 203x203, and MW and the fallback get 300x300.
		String resolution;
		if ((printerName).contains("PJ")) {
			if ((printerName).endsWith("3")) {
				resolution = "300x300";
			} else {
				resolution = "200x200";
			}
		} else if ((printerName).contains("MW")) {
			resolution = "300x300";
		} else if ((printerName).contains("RJ")) {
			resolution = "203x203";
		} else {
			resolution = "300x300";
		}
		// There is only one printout mode, so it is also the default and the current value.
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode pM = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), resolution);
		printoutMode.addOption(pM);
		printoutMode.setDefaultValue(pM);
		try {
			printoutMode.setValue(pM);
		} catch (final Exception e) {
			PrintersManager.reportThrowable(e);
		}
		
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
	}
	
	/**
	 * Replaces the paper_roll entry with one sized from a measured roll, converting height and
	 * width from dots at DPI to points; for example, width 832 at 203 DPI gives 832 * 72 / 203 =
	 * 295 points.
	 */
	@Override
	protected void setRollPaperSize(int height, int width, int DPI) {
		List<OptionValue> options = paper.getValuesList();
		for (OptionValue ipo : options) {
			// The entry is removed from the list being iterated, and the loop breaks right after
			// handling it, so the iterator is never advanced past the removal.
			if (ipo.getId().equals("paper_roll")) {
				options.remove(ipo);
				OptionValue option = null;
				// Both PJ branches and the RJ branch build the same entry: a printable area from x
				// 10, y 0 to the full converted size, with driver parameter 308.
				if ((printerName).contains("PJ")) {
					if ((printerName).endsWith("3")) {
						int height_px = height * 72 / DPI;
						int width_px = width * 72 / DPI;
						option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), width_px, height_px, new Rect(10, 0, width_px, height_px), "308");
						paper.addOption((PrinterOptionValue) option);
					} else {
						int height_px = height * 72 / DPI;
						int width_px = width * 72 / DPI;
						option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), width_px, height_px, new Rect(10, 0, width_px, height_px), "308");
						paper.addOption((PrinterOptionValue) option);
					}
				}
				if ((printerName).contains("RJ")) {
					int height_px = height * 72 / DPI;
					int width_px = width * 72 / DPI;
					option = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), width_px, height_px, new Rect(10, 0, width_px, height_px), "308");
					paper.addOption((PrinterOptionValue) option);
				}
				// For names containing neither PJ nor RJ, no replacement is added and option is
				// still null when it reaches setValue; an exception is reported and printed, and
				// sort and paperCopy are then skipped.
				try {
					paper.setValue(option);
					paper.sort();
					paperCopy();
				} catch (final Exception e) {
					PrintersManager.reportThrowable(e);
					e.printStackTrace();
				}
				
				break;
			}
		}
	}

	/**
	 * Returns false only when Driver's own check refuses the job; after that, the outcome, errors
	 * and cancellation included, goes to callback.finish and the method returns true.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {

		if (!super.print(pages, copies, callback))
			return false;

		Result result = Result.OK;
		int pages_printed = 0;

		// callback.start is paired with the single callback.finish at the end, which every path
		// reaches when it ends normally or in a caught Exception.
		callback.start();

		if (printerName == null) {

			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(printerName);
			result.setType(resultType);

		} else {

			Bitmap xbmp = null;
			try {

				// Both resolutions are halved together until neither exceeds 600, so 1200x1200
				// becomes 600x600; these values size the band, while paper_height_dot and the PJ
				// height choice read getVResolution directly.
				int x_dpi = getContext().getHResolution();
				int y_dpi = getContext().getVResolution();
				while (x_dpi > 600 || y_dpi > 600) { // limit resolution to 600 dpi
					x_dpi /= 2;
					y_dpi /= 2;
				}
				int big_alloc_hack_divizor = 256;
				boolean is_big_alloc_hack = false;
				int ibuf[] = null;
				int pp_width = 0;
				int pp_height = 0;
				int bh;
				// find the largest band height that fits in memory
				for (bh = 4 * big_alloc_hack_divizor; bh > 4; bh /= 2) {
					// Band heights tried are 1024, 512 and so on down to 8; afterwards bh holds
					// the height that succeeded, and xbmp is non-null only if the break was
					// reached, because each failure recycles it and sets it to null.
					try {
						Utils.freeMem();
						// Margins are the distances from each paper edge to the printable area in
						// dots (m_top comes from the area's bottom and m_bottom from its top; only
						// their sum is used). For 300-dpi A4: m_left = 41, m_rigth = 37, pp_width
						// = 2479 - 41 - 37 = 2401, pp_height = 3508 - 175 - 179 = 3154.
						int m_left = getContext().getImageArea().left * x_dpi / 72;
						int m_rigth = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
						int m_top = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
						int m_bottom = getContext().getImageArea().top * y_dpi / 72;

						pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_rigth;
						pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
						// A band is accepted only if its ARGB_8888 bitmap, at 4 bytes per pixel,
						// stays under 16 MiB; with pp_width 2401 the first try needs 4 * 2401 *
						// 1024 = 9,834,496 bytes and passes.
						if (4 * pp_width * bh < 16777216) {
							xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
							if (xbmp != null) {
								// ibuf holds up to 128 pixel rows of a band plus one more row that
								// carries dithering error from one 128-row chunk to the next,
								// hence 129 rows.
								ibuf = new int[pp_width * 129];
								// The 64 KiB array and the 1024x256 bitmap are further allocations
								// after the band and ibuf; the search stops only if all of them
								// succeed, which leaves memory free beyond the band itself.
								byte gap_arr[] = new byte[0x10000];
								if (gap_arr != null) {
									Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (bgap != null) {
										bgap.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError err) {
						// A failure after the band bitmap exists recycles it, and the loop tries
						// half the height; a failure before it, once bh is below 256, calls
						// Utils.clearExternalBytesAllocated at most once per job.
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						} else {
							if (!is_big_alloc_hack && bh < big_alloc_hack_divizor) {
								is_big_alloc_hack = true;
								Utils.clearExternalBytesAllocated();
							}
						}
					}
				}
				Utils.freeMem();
				// If no band bitmap could be made even at height 8, the job ends with
				// ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE and nothing is sent.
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

					// Normally this loop runs once. It repeats the whole job only through the
					// continue for an HTTP 426 response below, and the finally closes the
					// transport before each repeat.
					while (result == Result.OK) {


						OutputStream out;
						out = transport.getOutputStream(false);

						// A run of zero bytes is written and flushed once per job, before any
						// page: 700 for PJ, 200 for QL and 350 for the rest.
						if ((printerName).contains("PJ")) {
							out.write(new byte[700]);
						} else if ((printerName).contains("QL")) {
							out.write(new byte[200]);
						} else {
							out.write(new byte[350]);
						}
						out.flush();

						// Copies repeat the full page sequence, with k as the outer loop and i as
						// the inner; a cancel stops either loop before the next page.
						for (int k = 0; k < copies; k++) {
							if (callback.needCancel())
								break;

							for (int i = 0; i < pages.size(); i++) {
								if (callback.needCancel())
									break;

								callback.preparePage(i);

								// The printable height in dots at the vertical resolution, used by
								// the QL and other non-PJ headers; A4 at 300 dpi gives (800 - 43)
								// * 300 / 72 = 3154.
								int paper_height_dot = getContext().getImageArea().height() * getContext().getVResolution() / 72;

								// For PJ, the letter, A4 and legal ids replace this with fixed
								// heights, one set at 300 dpi and another at any other resolution;
								// the custom roll keeps the computed height.
								int PJpaperHeight = paper_height_dot;

								//300 dpi
								if(getContext().getVResolution() == 300){
									String paperID = ((Paper) paper.getValue()).getId();
									if (paperID.equals("default_letter") || paperID.equals("letter_roll") || paperID.equals("letter_proll")) {			//letter
										PJpaperHeight = 3200;
									} else if (paperID.equals("a4") || paperID.equals("a4_roll") || paperID.equals("a4_proll")) {			//a4
										PJpaperHeight = 3300;
									} else if (paperID.equals("legal") || paperID.equals("legal_roll") || paperID.equals("legal_proll")) {		//legal											
										PJpaperHeight = 4100;
									}
								}else{
									String paperID = ((Paper) paper.getValue()).getId();
									if (paperID.equals("default_letter") || paperID.equals("letter_roll") || paperID.equals("letter_proll")) {			//letter
										PJpaperHeight = 2133;
									} else if (paperID.equals("a4") || paperID.equals("a4_roll") || paperID.equals("a4_proll")) {			//a4
										PJpaperHeight = 2200;
									} else if (paperID.equals("legal") || paperID.equals("legal_roll") || paperID.equals("legal_proll")) {		//legal											
										PJpaperHeight = 2733;
									}							
								}


								if ((printerName).contains("PJ")) {
									out.write(new byte[]{
											0x1b, 0x69, 0x61, 0x00,            // Set user mode.
											0x1b, 0x40,                        // Clear buffer.
											0x1b, 0x7e, 0x70, 0x00, 0x00,
											0x1b, 0x7e, 0x64, -128, 0x00,
											0x1b, 0x7e, 0x66, 0x01,
											0x1b, 0x7e, 0x77,});
									// The width comes from the chosen paper's driver parameter and
									// is written as two bytes, low byte first, so 308 gives 52
									// then 1.
									int PJpaperWidth = Integer.parseInt(((Paper) getPaper().getValue()).drv_params);

									out.write(PJpaperWidth % 256);
									out.write(PJpaperWidth / 256);

									out.write(new byte[]{
											0x1b, 0x7e, 0x68});

									// The height uses the same byte order, so 3300 gives 228 then
									// 12.
									out.write(PJpaperHeight % 256);
									out.write(PJpaperHeight / 256);

									out.write(new byte[]{
											0x1b, 0x7e,
											0x65,
											0x44,
											0x00,});

								} else if ((printerName).contains("MW")) {
									byte[] dat_MW = new byte[]{
											0x1b, 0x40,                                                                        //Clear buffer.
											0x1b, 0x69, 0x61, 0x01,
											0x1b, 0x69, 0x4d, 0x02};

									out.write(dat_MW);
									// Only A6 paper adds two more bytes to the MW header.
									if("a6".equals(paper.getValue().getId())) {
										out.write(0x4b);
										out.write(0x80);
									}
								} else if ((printerName).contains("QL")) {
									byte[] dat_QL = new byte[]{
											0x1b, 0x40,    // Clear buffer
											0x1b, 0x69, 0x61, 0x01,
											0x1b, 0x69, 0x7a, (byte) 0x80, 0x0b,
											0, 0, 0, 0, 0, 0, 0, 0,    // filled in below
									};

									// Width and height are converted from points to millimetres by
									// * 254 / 72 / 10 and truncated: L62x100 gives 175 * 254 / 72
									// / 10 = 61 and 283 * 254 / 72 / 10 = 99; the byte cast below
									// keeps only the low byte.
									int IMAGE_AREA_WIDTH_LRB = getContext().getPaperWidth() * 254 / 72 / 10;
									int IMAGE_AREA_HEIGHT_LRB = getContext().getPaperHeight() * 254 / 72 / 10;
									int IMAGE_AREA_LRB = paper_height_dot;

									// Indices 11 to 18 are the eight zero bytes of dat_QL. Bytes
									// 11 and 12 take the sizes, 13 and 14 take the printable
									// height in dots low byte first, and byte 17 is 1 for each
									// page after the first of each copy, because i restarts at 0
									// for every copy.
									dat_QL[11] = (byte) IMAGE_AREA_WIDTH_LRB;
									dat_QL[12] = (byte) IMAGE_AREA_HEIGHT_LRB;
									dat_QL[13] = (byte) (IMAGE_AREA_LRB % 256);
									dat_QL[14] = (byte) (IMAGE_AREA_LRB / 256);
									dat_QL[17] = (byte) (i > 0 ? 1 : 0);

									byte dat_QL_1[] = new byte[]{
											0x1b, 0x69, 0x4d, 0x40,
											0x1b, 0x69, 0x41, 0x01,
											0x1b, 0x69, 0x4b, 0x08
									};

									out.write(dat_QL);
									out.write(dat_QL_1);

									byte dat_QL_2[] = {0x1b, 0x69, 0x64, 0x00, 0x00, 0x4d, 0x00};
									out.write(dat_QL_2);
								} else {
									// Uses the same 19-byte layout as dat_QL; byte 10 changes from
									// 0x0b to 0x0a for any id containing roll.
									byte[] dat_LRB = new byte[]{
											0x1b, 0x40,                            // Clear buffer
											0x1b, 0x69, 0x61, 0x01,
											0x1b, 0x69, 0x7a, (byte) 0x8e,
											0x0b,
											0, 0, 0, 0, 0, 0, 0, 0,                // filled in below
									};

									if (paper.getValue().getId().contains("roll")) {
										dat_LRB[10] = 0x0a;
									}

									// Byte 12 is chosen by the id's ending, so rd4x6 matches x6;
									// the RJ ids all end in different suffixes, and an id
									// containing roll overrides the choice with 0.
									dat_LRB[11] = 0x66;
									if (getPaper().getValue().getId().endsWith("x12")) {
										dat_LRB[12] = 0x29;
									}
									if (getPaper().getValue().getId().endsWith("x9")) {
										dat_LRB[12] = (byte) 0xe5;
									}
									if (getPaper().getValue().getId().endsWith("x6")) {
										dat_LRB[12] = (byte) 0x98;
									}
									if (getPaper().getValue().getId().endsWith("x4")) {
										dat_LRB[12] = 0x66;
									}
									if (getPaper().getValue().getId().endsWith("x3")) {
										dat_LRB[12] = 0x4C;
									}
									if (getPaper().getValue().getId().endsWith("x2")) {
										dat_LRB[12] = 0x32;
									}
									if (getPaper().getValue().getId().endsWith("x1")) {
										dat_LRB[12] = 0x1A;
									}

									if (paper.getValue().getId().contains("roll")) {
										dat_LRB[12] = 0;
									}


									// As in the QL header, bytes 13 and 14 carry paper_height_dot
									// low byte first, and byte 17 marks pages after the first.
									int IMAGE_AREA_LRB = paper_height_dot;
									dat_LRB[13] = (byte) (IMAGE_AREA_LRB % 256);
									dat_LRB[14] = (byte) (IMAGE_AREA_LRB / 256);
									dat_LRB[17] = (byte) (i > 0 ? 1 : 0);

									byte dat_LRB_1[] = new byte[]{
											0x1b, 0x69, 0x64, 0x00,
											0x00,
											0x4d, 0x00,
									};

									out.write(dat_LRB);
									out.write(dat_LRB_1);
								}

								IPage xpage = pages.elementAt(i);
								// ww comes from the band bitmap made while sizing, which is
								// pp_width wide; that bitmap is recycled on the first pass below.
								int ww = xbmp.getWidth();
								int yy = 0;
								callback.sendingPage(i, yy);
								// The page is fetched in bands of at most bh rows; pp_height 3154
								// with bh 1024 gives bands of 1024, 1024, 1024 and 82.
								while (yy < pp_height) {
									int cn = pp_height - yy;
									if (cn > bh)
										cn = bh;
									if (xbmp != null) { //free old image
										xbmp.recycle();
										xbmp = null;
										Utils.freeMem();
									}
									// An OutOfMemoryError halves bh and retries the same yy, since
									// yy moves on only after a band is sent; once bh drops below 4
									// the job fails with the out-of-memory message.
									try {
										xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
									} catch(OutOfMemoryError emem) {
										// retry the band with a smaller height
										Utils.freeMem();
										bh /= 2;
										if (bh < 4)
											throw new Exception(context.getString(R.string.error_oom));
										continue;
									}
									// Each band is read into ibuf in chunks of at most 128 rows,
									// which is ibuf's capacity above its carry row, so a 1024-row
									// band takes eight chunks.
									for (int zh = 0; zh < cn;) {
										int zhmax = 128;
										int zhn = zh + zhmax > cn ? cn - zh : zhmax;
										xbmp.getPixels(ibuf, 0, ww, 0, zh, ww, zhn);

										if (!(printerName).contains("PJ")) {
											// Rows for non-PJ families are reversed left to right
											// before dithering; PJ rows are sent in the order they
											// are read.
											mirrorHorizontal(ibuf, ww, zhn);
										}

										{
											int zhh = zhn;

											//PJ
											byte pj_z1[] = new byte[]{0x1b, 0x7e, 0x24, 0x00, 0x00};
											byte pj_z2[] = new byte[]{0x1b, 0x7e, 0x2a, 0x00, 0x00};
											byte pj_z3[] = new byte[]{0x1b, 0x7e, 0x4a, 0x00};

											byte dat[] = new byte[(ww + 7) / 8 + 1];

											// Pixels become luminance scaled by 1000 when first
											// used, blue * 114 + green * 587 + red * 299, ranging
											// from 0 for black to 255000 for white; the chunk's
											// first pixel also takes the error carried in row 128.
											int c = ibuf[0];
											c = ((c) & 0xff) * (114) + ((c >> 8) & 0xff) * (587) + ((c >> 16) & 0xff) * (299);
											c += ibuf[ww * zhmax];

											ibuf[0] = c;
											int npos = 0;

											// Each row ii is dithered in place. Cells in row ii
											// already hold luminance plus any received error when
											// read, while cells in row ii + 1 are converted from
											// raw pixels the first time error reaches them, at j
											// == 0 or at j + 1.
											for (int ii = 0; ii < zhh; ii++) {

												int pos = 0;
												dat[pos] = 0;
												int lpos = 0;
												for (int j = 0; j < ww; j++) {
													c = ibuf[ii * ww + j];
													int err = c;
													// A value below 128000 becomes a black dot, whose
													// bit is set MSB first in dat. err is how far the
													// chosen dot misses: c for black and c - 255000 for
													// white, so 200000 prints white and passes on
													// -55000.
													if (c < 128000) {

														dat[pos] |= 1 << (7 - (j % 8));
													} else
														err = c - 255000;
													// error diffusion: 7/16 to the right, 3/16, 5/16 and 1/16 to the next row
													if (j + 1 < ww) {
														c = ibuf[ii * ww + j + 1];
														// In the chunk's first row, the right neighbour is
														// converted here and also takes its carried error
														// from row 128.
														if (ii == 0) {
															c = ((c) & 0xff) * (114) + ((c >> 8) & 0xff) * (587) + ((c >> 16) & 0xff) * (299);
															c += ibuf[ww * zhmax + j + 1];
														}
														c += (err * 7) >> 4;
														ibuf[ii * ww + j + 1] = c;
													}
													if (j - 1 >= 0) {
														c = ibuf[(ii + 1) * ww + j - 1];
														c += (err * 3) >> 4;
														ibuf[(ii + 1) * ww + j - 1] = c;
													}
													c = ibuf[(ii + 1) * ww + j];
													if (j == 0) {
														// On the chunk's last row, row ii + 1 has no pixels,
														// so its cells start from 0 and collect only error;
														// when the chunk has 128 rows, that row is row 128,
														// the carry read by the next chunk.
														if (ii + 1 < zhh) {
															c = ((c) & 0xff) * (114) + ((c >> 8) & 0xff) * (587) + ((c >> 16) & 0xff) * (299);
														} else
															c = 0;

													}
													c += (err * 5) >> 4;
													ibuf[(ii + 1) * ww + j] = c;
													if (j + 1 < ww) {
														c = ibuf[(ii + 1) * ww + j + 1];
														if (ii + 1 < zhh)
															c = ((c) & 0xff) * (114) + ((c >> 8) & 0xff) * (587) + ((c >> 16) & 0xff) * (299);
														else
															c = 0;
														c += (err * 1) >> 4;
														ibuf[(ii + 1) * ww + j + 1] = c;
													}
													// After every eighth pixel or the last one, pos
													// moves to the next byte, and lpos ends one past the
													// last byte that has a black dot, so trailing white
													// bytes are not sent; width 2401 fills 301 bytes,
													// and a row whose last dot is in byte 40 gives lpos
													// 41.
													if ((j + 1) % 8 != 0 && j + 1 != ww)
														continue;
													if (dat[pos] != 0)
														lpos = pos + 1;
													pos++;
													dat[pos] = 0;
												}

												// Blank rows are only counted in npos; the count is
												// written before the next row with dots, or once it
												// reaches 255, the largest value a single PJ skip
												// byte holds.
												if ((lpos > 0 && npos > 0) || npos == 255) {
													// PJ sends one skip command holding the count; other
													// families send one 0x5A byte per blank row.
													if ((printerName).contains("PJ")) {
														pj_z3[3] = (byte) npos;
														out.write(pj_z3);
													} else {
														for (int l = 0; l < npos; l++) {
															out.write(0x5a);
														}
													}
													npos = 0;
												}
												if (lpos > 0) {
													if ((printerName).contains("PJ")) {
														// A PJ row is sent as pj_z1, then pj_z2 with lpos
														// low byte first, then lpos data bytes, then pj_z3
														// with a count of 1.
														out.write(pj_z1);
														pj_z2[3] = (byte) (lpos & 0xff);
														pj_z2[4] = (byte) (lpos >> 8);
														out.write(pj_z2);
														out.write(dat, 0, lpos);
														pj_z3[3] = (byte) 1;
														out.write(pj_z3);
													} else if ((printerName).contains("MW")) {
														out.write(0x47);
														out.write(lpos & 0xff);
														out.write(lpos >> 8);
														out.write(dat, 0, lpos);
													} else if ((printerName).contains("QL")) {
														// QL rows are always 90 bytes: data past 90 bytes is
														// dropped and shorter rows are padded with zeros.
														out.write(0x67);    // Set graphics data
														out.write(0x00);
														out.write(90);        // Raster line size
														if (lpos > 90) lpos = 90;
														out.write(dat, 0, lpos);
														for (int v = lpos; v < 90; v++) {
															out.write(0x00);
														}
													} else {
														// Other families send three zero bytes after the
														// header, at most 98 data bytes, then zeros up to
														// 104 bytes in all, so lpos 50 gives 3 + 50 + 51.
														out.write(0x67);
														out.write(0);
														out.write(104);
														out.write(0);
														out.write(0);
														out.write(0);
														if (lpos > 98)
															lpos = 98;
														out.write(dat, 0, lpos);
														for (int v = lpos + 3; v < 104; v++) {
															out.write(0x00);
														}
													}
												} else
													npos++;
											}
											// Blank rows left at the end of the chunk are written
											// here, so npos never carries over to the next chunk.
											if (npos > 0) {
												if ((printerName).contains("PJ")) {
													pj_z3[3] = (byte) npos;
													out.write(pj_z3);
												} else {
													for (int l = 0; l < npos; l++)
														out.write(0x5a);
												}
											}
											zh += zhn;
											callback.sendingPage(i, ((yy + zh) * 100 / pp_height));
											if (zh >= cn)
												break;
										}
									}
									yy += cn;

								}
								// clear the carried error row before the next page
								for (int j=0; j<ww; j++) {
									ibuf[ww * 128 + j] = 0;
								}									
								
								
								// page feed
								if ((printerName).contains("PJ")) {
									// pages_printed counts pages across all copies, so it can
									// exceed pages.size().
									out.write(new byte[]{0x1b, 0x7e, 0x0c});
								} else {
									out.write(0x1a);    // Page feed
								}

								pages_printed++;
							}
						}
						// The stream is flushed once, after all copies, and only then is the
						// transport asked for errors.
						out.flush();
						try {
							try {
								// check transport response
								String err = transport.checkErrors();
								// A non-null string from checkErrors becomes ERROR_TRANSPORT with
								// that text.
								if (err != null) {
									result = Result.PRINTING_ERROR;
									ResultType resultType = ResultType.ERROR_TRANSPORT;
									resultType.setMessage(err);
									result.setType(resultType);
								}
							} catch (final Exception e) {
								String emsg = e.getMessage();
								// If "HTTP error 426" appears after the message's first character,
								// an unsecured IPP transport is switched to secured and the whole
								// job is resent. A 401 ends the job with ERROR_UNAUTHORIZED, and
								// any other exception goes on to the outer catch.
								if (emsg != null && emsg.indexOf("HTTP error 426") > 0) {
									if (transport instanceof IppTransport && (!((IppTransport) transport).isSecured())) {
										((IppTransport) transport).setSecured(true);
										continue;
									}
								}
								if (emsg != null && emsg.indexOf("HTTP error 401") > 0) {
									result = Result.PRINTING_ERROR;
									ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
									resultType.setMessage(e.getMessage());
									result.setType(resultType);
									break;
								}
								throw e;
							}
						} finally {
							try {
								// The transport is closed on every exit from this pass, including
								// the retry and the 401 break; a failure to close overwrites the
								// result with ERROR_INTERNAL.
								transport.close();
							} catch (final Exception e) {
								result = Result.PRINTING_ERROR;
								ResultType resultType = ResultType.ERROR_INTERNAL;
								resultType.setMessage(e.getMessage());
								result.setType(resultType);
							}
						}
						break;

					}
				}
			} catch (final Exception e) {
				result = Result.PRINTING_ERROR;
				String emsg = e.getMessage();
				ResultType resultType = ResultType.ERROR_INTERNAL;
				// Connection failures recognised by their message text are reported as the printer
				// being unreachable, and everything else as an internal error; each exception is
				// also passed to PrintersManager.reportThrowable.
				if (emsg != null && (emsg.contains("failed to connect") || emsg.contains("Connection timed out") || emsg.contains("Host is down"))) {
					resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resultType.setMessage(e.getMessage());
				result.setType(resultType);

				PrintersManager.reportThrowable(e);
			} finally {
				if (xbmp != null)
					xbmp.recycle();
			}
		}

		// A cancel request overrides any other result, including an error.
		if (callback.needCancel())
			result = Result.CANCEL;
		callback.finish(result, pages.size(), pages_printed);

		return true;

	}

	/**
	 * Flips each row of pixels horizontally
	 */
	private void mirrorHorizontal(int pixels[], int width, int numRows) {
		// Rows are laid out back to back, with row i at indices width*i through width*(i+1)-1;
		// start and end swap toward the middle, so an odd width leaves the centre pixel in place.
		for (int i = 0; i < numRows; i ++) {
			int end = width * (i + 1) - 1;
			int start = width * i;
			while (start < end) {
				int temp = pixels[start];
				pixels[start ++] = pixels[end];
				pixels[end --] = temp;
			}
		}
	}
}
