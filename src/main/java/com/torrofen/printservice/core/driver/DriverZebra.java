/*
 * Turns print pages into monochrome raster labels for label printers, either as ZPL hex graphics
 * or as CPCL binary graphics, depending on the driver name. The constructor builds the paper and
 * printout-mode options and picks a default paper. canPrint converts the current paper into dot
 * dimensions and finds the tallest band bitmap that memory allows. It then passes that bitmap and
 * one shared int buffer to one of the two writers. Each writer draws every page band by band,
 * dithers each row to one bit per pixel, and streams the rows to the transport. canPrint then
 * checks the transport error, retries once after an HTTP 426 upgrade, and reports the outcome
 * through the callback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.util.Memory;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Driver for two printer command languages that share the paper setup, band rendering and
 * dithering, and differ only in how rows and label commands are encoded.
 */
public class DriverZebra extends Driver {
	
	/**
	 * Maps nibble values 0 to 15 to ASCII hex characters, used in place when ZPL rows are encoded.
	 */
	private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	/**
	 * Fixed at construction; picks the ZPL or CPCL writer and the resolution string of the
	 * printout mode.
	 */
	private final boolean isZPL;
	
	public DriverZebra(String driverName, String printerName, Transport transport, Context context) {
		super(driverName, printerName, transport, context);
		
		isZPL = driverName.contains("zpl");
		
		PrinterOption paper = new PrinterOption(context, 
				"paper", 
				ResourceIds.PaperStrings.parameter_paper, 
				true);

		// Printer models are matched by substring of the printer name, so a name containing any
		// listed model limits the paper list to one size.
		boolean isA6devPrinter = printerName.contains("XT4131A") || printerName.contains("HDM322A");
		boolean isA5devPrinter = printerName.contains("HDT312A") || printerName.contains("HDT322");
		
		// Holds the last Paper assigned in whichever branch runs, and that paper becomes both
		// default and current; in the general branch the later 3x4in assignment replaces the 2x3in
		// one.
		Paper a5paper = null;
		if (isA6devPrinter) {
			// Sizes are in points (216x288 is 3x4 inches at 72 per inch), the Rect is the
			// printable area in points, and the last string is parsed later as bytes per raster
			// row (72 bytes is 576 dots).
			a5paper = new Paper(context,
					"3x4in", 
					ResourceIds.PaperStrings.paper_3x4, 
					216, 288, 
					new Rect(6, 12, 210, 276),  
					"72");
			paper.addValue(a5paper);
		} else if (isA5devPrinter) {
			a5paper = new Paper(context, 
					"2x3in", 
					ResourceIds.PaperStrings.paper_2x3, 
					144, 216,  
					new Rect(6, 12, 138, 204),  
					"48");
			paper.addValue(a5paper);
		} else {
			
			a5paper = new Paper(context, 
					"2x3in", 
					ResourceIds.PaperStrings.paper_2x3, 
					144, 216, 
					new Rect(6, 12, 138, 204), 
					"48");
			paper.addValue(a5paper);

			a5paper = new Paper(context, 
					"3x4in", 
					ResourceIds.PaperStrings.paper_3x4, 
					216, 288, 
					new Rect(6, 12, 210, 276),  
					"72");
			paper.addValue(a5paper);
	
			paper.addValue(new Paper(context,
					"4x6in", 
					ResourceIds.PaperStrings.paper_4x6, 
					288, 432, 
					new Rect(6, 12, 282, 420), 
					"104"));
			
			paper.addValue(new Paper(context,
					"4x9in", 
					ResourceIds.PaperStrings.paper_4x9, 
					288, 648, 
					new Rect(6, 12, 282, 636), 
					"104"));
			
			paper.addValue(new Paper(context,
					"4x12in", 
					ResourceIds.PaperStrings.paper_4x12, 
					288, 864, 
					new Rect(6, 12, 282, 852), 
					"104"));
			
			// Compared in lower case so the model name matches in any letter case.
			if (printerName.toLowerCase().contains("qln420")) {
				paper.addValue(new Paper(context,
						"102x56mm", 
						"102x56 mm", 
						288, 167, 
						new Rect(6, 5, 282, 162), 
						"104"));
			}
			
			paper.addValue(new Paper(context,
					"3x11in", 
					ResourceIds.PaperStrings.paper_3x11, 
					216, 792, 
					new Rect(6, 12, 210, 780), 
					"72"));
		}
		
		paper.sortValues();

		if (isA5devPrinter) {
			paper.setDefaultValue(a5paper);
		} else {
			paper.setDefaultValue(a5paper);
		}
		// A failure here is reported but not rethrown, so the driver is still built with the
		// option's earlier state.
		try {
			paper.setValue(a5paper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		
		applyOption(paper);

		
		PrinterOption printoutModeOption = new PrinterOption(context, 
				"printoutmode", 
				ResourceIds.PaperStrings.parameter_printoutmode, 
				false);

		PrintoutMode printoutMode;
		// Only one mode exists; its resolution string is 203x203 for ZPL and 200x200 otherwise,
		// matching the 200 dpi that the CPCL header declares.
		printoutMode = new PrintoutMode(context,
				"normal", 
				ResourceIds.PaperStrings.printoutmode_normal, 
				isZPL ? "203x203": "200x200", 
				"");
		printoutModeOption.addValue(printoutMode);

		for (OptionValue value: printoutModeOption.getValuesList()) {
			if (value.getId().equals("normal")) {
				printoutModeOption.setDefaultValue(value);
				try {
					printoutModeOption.setValue(value, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		
		applyOption(printoutModeOption);
	}

	/**
	 * Returns the number of pages sent, counted across copies, and stops between pages or copies
	 * once the callback reports cancellation. bitmap and iArray are buffers owned by canPrint, and
	 * iArray must hold width*129 ints.
	 */
	private int writeZplGraphics(Vector<PrintPage> pages, int copies, PrintCallback iPrintingCallback,
			OutputStream iOutputStream, int w, Paper currentPaper, Bitmap bitmap, int[] iArray,
			int iBitmapHeight, int iLeftMargin, int iTopMargin, int iRightMargin, int iBottomMargin, int width, int height) throws IOException {
		
		int printed = 0;
		
		// Sent once per job, before any copy, not once per page.
		iOutputStream.write(0x10); 
		iOutputStream.write("CT~~CD,~CC^~CT~\r\n".getBytes());
		iOutputStream.flush();

		for (int iCopy = 0; iCopy  < copies && !iPrintingCallback.isCancelled() ; iCopy++) { 

			for (int iPageNum = 0; iPageNum < pages.size() && !iPrintingCallback.isCancelled(); iPageNum++) {


				iPrintingCallback.startPage(iPageNum);
				PrintPage page = pages.elementAt(iPageNum);

				iPrintingCallback.setProgress(iPageNum, 0);

				// Declares the stored graphic as w*height bytes with w bytes per row; each row
				// below sends two hex characters per byte.
				iOutputStream.write(("~DG000.GRF,"+ w*height +"," + w + ",\r\n").getBytes());
				iOutputStream.flush();

				Picture picture = page.getPicture();
				// A page is turned when its orientation differs from the paper's: a landscape
				// picture on portrait paper rotates, and landscape on landscape does not.
				boolean rotate = picture.getWidth() > picture.getHeight();
				boolean rotate2 = currentPaper.width > currentPaper.height;
				if (rotate2) rotate = !rotate;

				// Splits the printable height into bands of iBitmapHeight rows; for example, a
				// height of 746 with bands of 512 gives bands of 512 and 234 rows.
				for (int i = 0; i < height; i += iBitmapHeight) {

					PictureCanvas iCanvas = new PictureCanvas(bitmap);
					if (rotate) {
						iCanvas.rotate(270, 0, 0);
						iCanvas.translate(-height, 0);
						iCanvas.translate(i, 0);
					} else {
						iCanvas.translate(0, - i);
					}
					int subBitmapHeight;
					if (height - i > iBitmapHeight)
						subBitmapHeight = iBitmapHeight;
					else 
						subBitmapHeight = height - i;

					// Clearing to white first keeps pixels of the previous band out of a short
					// final band.
					iCanvas.drawColor(Color.WHITE);
					Rect clipRect;
					if (rotate) {
						clipRect = new Rect(height - i, 0, height - (i + subBitmapHeight), width);
					} else {
						clipRect = new Rect(0, i, width, i + subBitmapHeight);
					}
					iCanvas.clipRect(clipRect);

					Rect iTargetRect;
					if (rotate) {
						// The target rect reaches past the printable area by the margins, so the
						// whole paper area of the picture maps onto the page and the margins fall
						// outside the bitmap.
						iTargetRect = new Rect(-iBottomMargin, -iLeftMargin, height + iTopMargin, width + iRightMargin);
					} else {
						iTargetRect = new Rect(-iLeftMargin, -iTopMargin, width + iRightMargin, height + iBottomMargin);
					}

					iCanvas.drawPicture(picture, iTargetRect);

					// Reads the band in chunks of at most 128 rows because iArray holds only 128
					// pixel rows before its error row; a 234-row band gives chunks of 128 and 106.
					int top = 0;
					do {
						int lines;
						if (top + 128 > subBitmapHeight) {
							lines = subBitmapHeight - top;
						} else {
							lines = 128;
						}

						bitmap.getPixels(iArray, 0, bitmap.getWidth(), 0, top, bitmap.getWidth(), lines);
						// toi is cleared per chunk; toi[0] carries the previous row's old error at
						// the left neighbour so that it adds with weight 1.
						int[] toi = new int[3];
						boolean noValueFlag;
						int offset = 0;
						for (int y = 0; y < lines; y++) {
							noValueFlag = true;
							int x = 0;
							// error row buffer lives past the 128 pixel rows of the band
							int iOffset = width * 128;

							// One byte per 4 pixels, each later turned into one hex character, so
							// a row is w*2 characters.
							byte[] data = new byte[w*2];

							// error diffusion dithering down to one bit per pixel
							while (x < width && x < w * 8) {
								// Luminance scaled by 1000: blue (low byte) times 114, green times
								// 587, red times 299, giving 0 to 255000.
								int toii = (iArray[offset+x] & 0xff) * 114 + ((iArray[offset+x] >> 8) & 0xff) * 587 + ((iArray[offset+x] >> 16) & 0xff) * 299;
								// Adds errors from the row above at this column (5) and to the
								// right (3), plus the already updated error of the left pixel in
								// this row (7), all later divided by 16.
								toi[0] = toi[0] + iArray[iOffset] * 5;

								if (x + 1 < width) {
									toi[0] = toi[0] + iArray[iOffset + 1] * 3;
								}
								if (x - 1 >= 0) {
									toi[0] = toi[0] + iArray[iOffset - 1] * 7;	
								}

								toii = ((toii + (toi[0]/16)));

								if (toii < 0) toii=0;
								if (toii > 255000) toii=255000;

								// Darker than half of 255000 sets a dot and leaves a positive
								// error; otherwise the error becomes negative, e.g. gray 150 gives
								// 150000, no dot, and error -105000 darkens the neighbours.
								if (toii < 128000) {
									data[x/4] |= 1 << (3 - x%4);
									noValueFlag = false;
								} else toii = toii - 255000;

								// The old value is saved before overwriting so the next pixel can
								// still use this column's error from the row above.
								toi[0] = iArray[iOffset];
								iArray[iOffset] = toii;

								iOffset++;
								x++;
							}

							// A row with no dots is sent as a single comma, which in ZPL hex
							// graphics fills the rest of the row with zeros.
							if (!noValueFlag) {

								for (int i2 = 0; i2 < data.length; i2++) {
									data[i2] = HEX_DIGITS[data[i2]];
								}

								iOutputStream.write(data);
							} else {
								iOutputStream.write(',');
							}

							offset += width;
						}

						top += lines;
						// Progress is rows done over total height; band start 512 plus 128 rows of
						// a 746-row page gives 85.
						iPrintingCallback.setProgress(iPageNum, (i + top)*100/height);
					} while (top < subBitmapHeight);

				}

				iOutputStream.flush();

				// After all rows, one label recalls the stored graphic at the top left with the
				// printable width; a second format deletes the graphic so the next page can
				// download it again under the same name.
				iOutputStream.write("^XA\r\n".getBytes());
				iOutputStream.write(("^PW" + width + "\r\n").getBytes());
				iOutputStream.write(("^POI\r\n").getBytes());
				// The field origin's y is the page height plus 15 dots.
				iOutputStream.write(("^FT0," + (height+15) + "\r\n").getBytes());
				iOutputStream.write(("^XG000.GRF,1,1^FS\r\n").getBytes());
				iOutputStream.write("^FS\r\n".getBytes());
				iOutputStream.write("^XZ\r\n".getBytes()); 
				iOutputStream.write("^XA\r\n".getBytes()); 
				iOutputStream.write("^ID000.GRF\r\n".getBytes()); 
				iOutputStream.write("^XZ\r\n".getBytes()); 

				// Counts every page of every copy, so 2 copies of 3 pages return 6.
				printed++;
			}

		}
		return printed;
	}

	
	/**
	 * Same loop, band rendering and dithering as the ZPL writer, but rows are raw packed bytes
	 * inside one CPCL label per page; returns pages sent across copies.
	 */
	private int writeCpclGraphics(Vector<PrintPage> pages, int copies, PrintCallback iPrintingCallback,
			OutputStream iOutputStream, int w, Paper currentPaper, Bitmap bitmap, int[] iArray,
			int iBitmapHeight, int iLeftMargin, int iTopMargin, int iRightMargin, int iBottomMargin, int width, int height) throws IOException {
		
		int printed = 0;
		
		for (int iCopy = 0; iCopy  < copies && !iPrintingCallback.isCancelled() ; iCopy++) { 
	
			for (int iPageNum = 0; iPageNum < pages.size() && !iPrintingCallback.isCancelled(); iPageNum++) {
				
				
				iPrintingCallback.startPage(iPageNum);
				PrintPage page = pages.elementAt(iPageNum);

				iPrintingCallback.setProgress(iPageNum, 0);
				
				
				// Sixty blank rows are added below each page image.
				int additionSpace = 60;
				// Label header: zero offset, 200 by 200 dpi, label height of the image plus the
				// blank rows, and one label.
				iOutputStream.write(("! 0 200 200 " + (height + additionSpace) + " 1\r\n").getBytes());
				iOutputStream.write(("NO-PACE\r\n").getBytes());
				// CG takes exactly w bytes per row for height+60 rows, with the raw bytes
				// following directly, so the row count and the byte count written afterwards must
				// match.
				iOutputStream.write(("CG " + w + " " + (height + additionSpace) + " 0 0 ").getBytes());
				Picture picture = page.getPicture();
				boolean rotate = picture.getWidth() > picture.getHeight();
				boolean rotate2 = currentPaper.width > currentPaper.height;
				if (rotate2) rotate = !rotate;
				
				for (int i = 0; i < height; i += iBitmapHeight) {
					
					PictureCanvas iCanvas = new PictureCanvas(bitmap);
					if (rotate) {
						iCanvas.rotate(270, 0, 0);
						iCanvas.translate(-height, 0);
					}
					if (rotate) {
						iCanvas.translate(i, 0);
					} else {
						iCanvas.translate(0, - i);
					}
					int subBitmapHeight;
					if (height - i > iBitmapHeight)
						subBitmapHeight = iBitmapHeight;
					else 
						subBitmapHeight = height - i;
					
					iCanvas.drawColor(Color.WHITE);
					Rect clipRect;
					if (rotate) {
						clipRect = new Rect(height - i, 0, height - (i + subBitmapHeight), width);
					} else {
						clipRect = new Rect(0, i, width, i + subBitmapHeight);
					}
					iCanvas.clipRect(clipRect);

					Rect iTargetRect;
					if (rotate) {
						iTargetRect = new Rect(-iBottomMargin, -iLeftMargin, height + iTopMargin, width + iRightMargin);
					} else {
						iTargetRect = new Rect(-iLeftMargin, -iTopMargin, width + iRightMargin, height + iBottomMargin);
					}

					iCanvas.drawPicture(picture, iTargetRect);

					int top = 0;
					do {
						int lines;
						if (top + 128 > subBitmapHeight) {
							lines = subBitmapHeight - top;
						} else {
							lines = 128;
						}

						bitmap.getPixels(iArray, 0, bitmap.getWidth(), 0, top, bitmap.getWidth(), lines);
						int[] toi = new int[3];
						int offset = 0;
						for (int y = 0; y < lines; y++) {
							int x = 0;
							// error row buffer lives past the 128 pixel rows of the band
							int iOffset = width * 128;
							
							// Every row is written, blank or not, because CG counts bytes and has
							// no row shorthand.
							byte[] data = new byte[w];
							
							// error diffusion dithering down to one bit per pixel
							while (x < width && x < w * 8) {
								int toii = (iArray[offset+x] & 0xff) * 114 + ((iArray[offset+x] >> 8) & 0xff) * 587 + ((iArray[offset+x] >> 16) & 0xff) * 299;
								toi[0] = toi[0] + iArray[iOffset] * 5;

								if (x + 1 < width) {
									toi[0] = toi[0] + iArray[iOffset + 1] * 3;
								}
								if (x - 1 >= 0) {
									toi[0] = toi[0] + iArray[iOffset - 1] * 7;	
								}

								toii = ((toii + (toi[0]/16)));

								if (toii < 0) toii=0;
								if (toii > 255000) toii=255000;

								if (toii < 128000) {
									// Packs 8 pixels per byte, leftmost pixel in the high bit.
									data[x/8] |= 1 << (7 - x%8);;
								}  else toii = toii - 255000;

								toi[0] = iArray[iOffset];
								iArray[iOffset] = toii;

								iOffset++;
								x++;
							}

							iOutputStream.write(data);
							
							offset += width;
						}
						
						top += lines;
						iPrintingCallback.setProgress(iPageNum, (i + top)*100/height);
					} while (top < subBitmapHeight);
					
				}

				// Writes the 60 declared blank rows as zero bytes, bringing the data to
				// w*(height+60) bytes.
				byte[] data = new byte[w];

				for (int i2 = 0; i2 < additionSpace; i2++) {
					iOutputStream.write(data);
				}

				iOutputStream.write(("\r\n").getBytes()); 
		        

				// PRINT ends the label; each page is flushed as its own label.
				iOutputStream.write(("PRINT\r\n").getBytes()); 

				iOutputStream.flush();
				printed++;
			}
		
		}
		return printed;
	}
	
	/**
	 * Renders pages band by band into one reused bitmap and sends them. Returns false only when
	 * the base check fails.
	 */
	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback iPrintingCallback) {
		if (!super.canPrint(pages, copies, iPrintingCallback)) return false;

		Result result = Result.OK;
		iPrintingCallback.start();

		int printed = 0;
		
		Bitmap bitmap = null;
		int[] iArray = null;
		
		try {
			
			// The margin and size values below convert points (1/72 inch) to printer dots with
			// these resolutions.
			int dpiX = getCurrentPrinterContext().getHorizontalDpi();
			int dpiY = getCurrentPrinterContext().getVerticalDpi();

			// For example, at 203 dpi a 6-point left margin gives 6*203/72 = 16 dots after integer
			// division.
			int iLeftMargin = getCurrentPrinterContext().getImageArea().left * dpiX/72;
			int iRightMargin = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * dpiX/72;
			int iTopMargin = getCurrentPrinterContext().getImageArea().top * dpiY/72;
			int iBottomMargin = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * dpiY/72;

			// The 3x4in paper at 203 dpi gives 609 - 16 - 16 = 577 dots wide and 812 - 33 - 33 =
			// 746 dots high.
			int width = (getCurrentPrinterContext().getPaperWidth() *dpiX/72) - iLeftMargin - iRightMargin;
			int height = (getCurrentPrinterContext().getPaperHeight() *dpiY/72) - iTopMargin - iBottomMargin;

			
			// Tries band heights 1024, 512 and so on down to 8, since the loop stops at 4.
			int iBitmapHeight = 1024;

			boolean reclaimAttempted = false;

			// find the largest band height that still fits in memory
			while (iBitmapHeight > 4) {
				Memory.collectGarbage();
				// Caps the ARGB band at 16 MiB; width 577 needs 2363392 bytes at 1024 rows, so
				// 1024 is tried first.
				if (width * 4 * iBitmapHeight < 16777216) {
					try {
						bitmap = Bitmap.createBitmap(width, iBitmapHeight, Bitmap.Config.ARGB_8888);
						// Room for 128 pixel rows plus one error row, the layout both writers rely
						// on.
						iArray = new int[width * (128 + 1)];
						// A throwaway 1024x256 bitmap checks that memory is left over after the
						// band; only when it succeeds does the loop stop, keeping the current
						// height.
						Bitmap bitmapTest = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                        if(bitmapTest != null)
                        {
                        	bitmapTest.recycle();
                        	break;
                        }
					} catch (OutOfMemoryError outOfMemoryError) {
						// On failure the buffers are dropped and a smaller band is tried; memory
						// release is tried once, only when the band bitmap itself failed below 256
						// rows.
						iArray = null;

						if (bitmap != null) {
							bitmap.recycle();
							bitmap = null;
						} else if (!reclaimAttempted && iBitmapHeight < 256) {
							Memory.releaseMemory();
							reclaimAttempted = true;
						}
					}
				}
				iBitmapHeight /= 2;
			}
			Memory.collectGarbage();

			// No height down to 8 rows fit, so nothing is sent.
			if (bitmap == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			} else {
				iPrintingCallback.startSending();

				if (transport instanceof IppTransport) {
					((IppTransport)transport).setCredentials(login, password);
				}

				String errorMessage;
				
				// Runs once unless an HTTP 426 upgrade asks to send the whole job again.
				while (result == Result.OK) {

					OutputStream iOutputStream = transport.getOutputStream(false);

					Paper currentPaper = (Paper)getCurrentPrinterContext().getPaperOption().getValue();
					// drv_params of the current paper gives w, the bytes per raster row both
					// writers use.
					int w = Integer.parseInt(currentPaper.drv_params); 
					
					// On a retry the count from the last pass replaces the earlier one.
					printed = isZPL ? 
							writeZplGraphics(pages, copies, iPrintingCallback, iOutputStream, w, currentPaper, bitmap, iArray, iBitmapHeight, iLeftMargin, iTopMargin, iRightMargin, iBottomMargin, width, height) : 
							writeCpclGraphics(pages, copies, iPrintingCallback, iOutputStream, w, currentPaper, bitmap, iArray, iBitmapHeight, iLeftMargin, iTopMargin, iRightMargin, iBottomMargin, width, height);
					
					boolean retry = false;
					boolean isUnauthorized = false;
					Exception transportException = null;
					try {
						errorMessage = transport.getError();
						if (errorMessage != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(errorMessage);
							result.setType(resultType);
						}
					} catch (Exception e) {
						String exceptionMessage = e.getMessage();
						if ((exceptionMessage != null) && (exceptionMessage.contains("HTTP error 426"))
								&& (transport instanceof IppTransport) && (!((IppTransport)transport).isUpgraded())) {
							// print once more over the upgraded connection
							((IppTransport)transport).setUpgraded(true);
							retry = true;
						} else if ((exceptionMessage != null) && (exceptionMessage.contains("HTTP error 401"))) {
							isUnauthorized = true;
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_UNAUTHORIZED;
							resultType.setMessage(e.getMessage());
							result.setType(resultType);
						} else {
							transportException = e;
						}
					}
					// The transport is closed before any error ends the job, including an
					// exception still to be rethrown.
					try {
						transport.close();
					} catch (Exception e) {
						result = Result.PRINTING_ERROR;
						ResultType resultType = ResultType.ERROR_INTERNAL;
						resultType.setMessage(e.getMessage());
						result.setType(resultType);
					}
					// On HTTP 401 the job ends with the unauthorized error.
					if (isUnauthorized) {
						break;
					}
					// Rethrown after closing, so the outer handler turns it into the job's error
					// result.
					if (transportException != null) {
						throw transportException;
					}
					if (!retry) {
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String err = e.getMessage();
			ResultType iResultType = ResultType.ERROR_INTERNAL;
			if (err != null) {
				// Connection failures are told apart only by text in the exception message; any
				// other message gives an internal error.
				if ((err.contains("failed to connect")) || (err.contains("Connection timed out")) || (err.contains("Host is down"))) {
					iResultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
			}
			iResultType.setMessage(e.getMessage());
			result.setType(iResultType);
			PrintersManager.reportError(e);
		} finally {
			// Recycled on every path, including errors thrown while sending.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		
		// Cancellation replaces any other result, whether it came from an error or from success.
		if (iPrintingCallback.isCancelled()) {
			result = Result.CANCEL;
			iPrintingCallback.finish(result, pages.size(), printed);
		} else {
			iPrintingCallback.finish(result, pages.size(), printed);
		}

		// The real outcome reaches the caller only through the callback's finish call.
		return true;
	}


}
