/*
 * Drives a Canon laser printer over a Transport. Each page's Picture is rendered into a bitmap
 * band, thresholded against an 8x8 ordered-dither matrix into 1-bit rows, and streamed as
 * compressed blocks of up to 256 lines inside framed commands. The constructor registers the
 * paper, printout-mode and duplex options, and canPrint reads the selected values back from the
 * current printer context. canPrint sizes a band that fits in memory, then writes on one output
 * stream the job header, a page header and raster blocks for every page of every copy, and a
 * trailer. It then checks the transport for errors, may resend the whole job once on an HTTP 426
 * reply, closes the transport and reports through the PrintCallback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.util.RasterEncoder;
import com.torrofen.printservice.util.Memory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DriverCanonLaserUFR_II extends Driver {
	
	/**
	 * Lowercase substrings matched against the printer name in the constructor; a match resets the
	 * printout-mode value given to the normal mode.
	 */
	private static final String[] PRINTOUT_EXCLUDES = {
		""
	};
	
	/**
	 * Lowercase substrings; a printer whose name contains any of them gets only the duplex value
	 * None.
	 */
	private static final String[] DUPLEX_EXCLUDES = {
		""
	};
	
	/**
	 * Builds three options and registers each with applyOption after its values are added; the
	 * paper option is sorted before it is applied.
	 */
	public DriverCanonLaserUFR_II(String printerId, String printerName, Transport transport, Context context) {
		super(printerId, printerName, transport, context);

		String printoutModeValue = "";
		boolean duplexSupported = true;
		
		if (printerName != null) {
			// Lowercasing makes matching case-insensitive, so exclude entries must be lowercase;
			// only the local parameter changes, since super already received the original name.
			printerName = printerName.toLowerCase();
			
			for (String entry : PRINTOUT_EXCLUDES) {
				if (printerName.contains(entry)) {
					printoutModeValue = "";
				}
			}
			
			for (String entry : DUPLEX_EXCLUDES) {
				if (printerName.contains(entry)) {
					duplexSupported = false;
				}
			}
		}
		
		// paper
		PrinterOption paper = new PrinterOption(context, "paper", ResourceIds.PaperStrings.parameter_paper, true);
		
		// Sizes are in points at 72 per inch, so 612x792 is 8.5x11 inches; the Rect is the
		// printable area with 15 points on each side, which canPrint converts to dots.
		paper.addValueWithSelection(new Paper(context, "letter", ResourceIds.PaperStrings.paper_letter, 612, 792, new Rect(15, 15, 597, 777), ""), usesLetterPaper());
		paper.addValueWithSelection(new Paper(context, "", ResourceIds.PaperStrings.paper_a4, 595, 842, new Rect(15, 15, 580, 827), ""), usesA4Paper());
		
		paper.sortValues();
		
		applyOption(paper);

	    // printoutmode
		PrinterOption printoutmode = new PrinterOption(context, "printoutmode", ResourceIds.PaperStrings.parameter_printoutmode, false);
		printoutmode.addValueWithSelection(new PrintoutMode(context, "normal", ResourceIds.PaperStrings.printoutmode_normal, printoutModeValue, ""), true);
		applyOption(printoutmode);
		
	    // duplexmode 
		PrinterOption duplexMode = new PrinterOption(context, "duplexmode", ResourceIds.PaperStrings.parameter_duplexmode, false);
		// None is added first and selected, so it stays the default even when the duplex values
		// follow.
		duplexMode.addValueWithSelection(new DuplexMode(context, "None", ResourceIds.PaperStrings.off), true);
		if (duplexSupported) {
			duplexMode.addValue(new DuplexMode(context, "DuplexNoTumble", ResourceIds.PaperStrings.long_edge_standard));
			duplexMode.addValue(new DuplexMode(context, "DuplexTumble", ResourceIds.PaperStrings.short_edge_flip));
		}
		applyOption(duplexMode);

	}

	/**
	 * Writes the command framing through the length overload, then the payload only when it is
	 * non-empty; callers that stream their payload use the length overload and write the bytes
	 * themselves.
	 */
	private void writeCommand(OutputStream os, int channel, int command, byte[] data) throws IOException {
		writeCommand(os, channel, command, data.length);
		if (data.length > 0) {
			os.write(data);
		}
	}
		
	private void writeCommand(OutputStream os, int channel, int command, int length) throws IOException {
		os.write(new byte[] {});
	}
	
	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback printCallback) {
		// A rejected job returns false without any callback; every later path returns true after
		// onFinish, or rethrows an Error.
		if (!super.canPrint(pages, copies, printCallback)) {
			return false;
		}

		Result result = Result.OK;		
		printCallback.onStart();
		
		// Without pid the job ends at once as unsupported with zero printed pages, unless a cancel
		// has already been requested.
		if (pid == null) {
			result = Result.PRINTING_ERROR;
			ResultType type = ResultType.ERROR_PRINTER_UNSUPPORTED;
			type.setMessage(printerName);
			result.setType(type);
			printCallback.onFinish(printCallback.isCancelled() ? Result.CANCEL : result, pages.size(), 0);
			return true;
		}
		
		Bitmap bitmapBand = null;
		int printedCopies = 0;
		
		try {
			
			int resolutionX = getCurrentPrinterContext().getResolutionX();
			int resolutionY = getCurrentPrinterContext().getResolutionY();
			
			// Both axes are halved together, keeping their ratio, until neither exceeds 600:
			// 1200x1200 becomes 600x600, and 2400x1200 becomes 1200x600 and then 600x300.
			while (resolutionX > 600 || resolutionY > 600) {
				resolutionX /= 2;
				resolutionY /= 2;
			}
			
			// Margins convert points to dots: margin0 is left, margin1 right, margin2 bottom and
			// margin3 top. For A4 at 600x600 each is 15*600/72 = 125, so pageWidth = 4958 - 250 =
			// 4708 and pageHeight = 7016 - 250 = 6766.
			int margin0 = getCurrentPrinterContext().getImageArea().left * resolutionX / 72;
			int margin1 = (getCurrentPrinterContext().getPaperWidth() - getCurrentPrinterContext().getImageArea().right) * resolutionX / 72;
			int margin2 = (getCurrentPrinterContext().getPaperHeight() - getCurrentPrinterContext().getImageArea().bottom) * resolutionY / 72;
			int margin3 = getCurrentPrinterContext().getImageArea().top * resolutionY / 72;
			int pageWidth = getCurrentPrinterContext().getPaperWidth() * resolutionX / 72 - margin0 - margin1;
			int pageHeight = getCurrentPrinterContext().getPaperHeight() * resolutionY / 72 - margin3 - margin2;
			int bandHeight = 1024;
			int[] bandPixels = null;
			// halve the band height until the band bitmap and a spare 1024x256 bitmap fit into memory
			boolean isFreed = false;
			// The last height tried is 8. In the A4 example 4708*4*1024 bytes exceeds 16MB, so
			// 1024 is skipped and 512 is the first height allocated.
			while (bandHeight > 4) {
				Memory.collectGarbage();
				if ((pageWidth * 4 * bandHeight) < (1024 * 1024 * 16)) { //16MB
					try {
						bitmapBand = Bitmap.createBitmap(pageWidth, bandHeight, Bitmap.Config.ARGB_8888);
						if (bitmapBand != null) {
							// bandPixels holds 129 rows because the drain loop reads at most 128
							// rows at a time.
							bandPixels = new int[pageWidth * 129];
							// The spare bitmap is recycled immediately; success breaks out before
							// the halving step, so the current bandHeight is kept.
							Bitmap bitmapBand2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (bitmapBand2 != null) {
								bitmapBand2.recycle();
								break;
							}
						}
					} catch (OutOfMemoryError e) {
						// The band is released before the next smaller try; Memory.freeMemory runs
						// at most once and only after the height has dropped below 256.
						if (bitmapBand != null) {
							bitmapBand.recycle();
							bitmapBand = null;
						} else if (!isFreed && bandHeight < 256) {
							Memory.freeMemory();
							isFreed = true;
						}
						bandPixels = null;
					}
				}
				bandHeight = bandHeight / 2;
			}
			Memory.collectGarbage();
			
			// No band could be allocated at any height down to 8 lines.
			if (bitmapBand == null) {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}

			if (result == Result.OK) {
				
				printCallback.onPrintingStarted();
				
				// Credentials must be set before getOutputStream opens the stream below.
				if (transport instanceof IppTransport) {
					((IppTransport) transport).setCredentials(login, password);
				}
				
				Paper paper = (Paper) getCurrentPrinterContext().getOption("paper").getSelectedValue();
				DuplexMode duplexMode = (DuplexMode) getCurrentPrinterContext().getOption("duplexmode").getSelectedValue();
				
				// The loop exists for the resend. Each pass opens a new stream and writes the
				// complete job, and it ends at the trailing break unless a 426 reply leads to
				// continue.
				while (result == Result.OK) {
				
					OutputStream os = transport.getOutputStream(false);
					
					// Builds the 8x8 thresholds from the 4x4 cluster template. The top-left and
					// bottom-right quadrants use the template directly, with the latter offset by
					// 1. The other two use the template's complement reflected across its
					// anti-diagonal, offset by 32 and 33. Each level n maps to 254 -
					// (n*2+1)*255/65, so a top-left template value of 0 gives 254 - 3 = 251.
					int[][] dither = new int[8][8];
					for (int i=0; i<4; i++) {
						for (int j=0; j<4; j++) {
							dither[i][j] = 254 - (RasterFile.cluster_template_4x[i][j] * 2 + 1) * 255 / 65;
						}
					}
					for (int i=0; i<4; i++) {
						for (int j=0; j<4; j++) {
							dither[i+4][j] = 254 - ((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 1 + 32) * 255 / 65;
						}
					}
					for (int i=0; i<4; i++) {
						for (int j=0; j<4; j++) {
							dither[i][j+4] = 254 - ((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 1 + 33) * 255 / 65;
						}
					}
					for (int i=0; i<4; i++) {
						for (int j=0; j<4; j++) {
							dither[i+4][j+4] = 254 - (RasterFile.cluster_template_4x[i][j] * 2 + 1 + 1) * 255 / 65;
						}
					}
		
					{ // job header
						writeCommand(os, 0, 0x6b, new byte[] {});
						writeCommand(os, 0, 0x12, new byte[] {});
						writeCommand(os, 0, 0x14, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x17, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						{
							int pageTypeValue;
							if ("".equals(paper.getId())) {
								pageTypeValue = 2; // A4
							} else {
								pageTypeValue = 13; // Letter
							}
						}
						writeCommand(os, 0, 0x18, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						// Duplex is announced only when a duplex value is selected; the last
						// payload byte is 3 for DuplexTumble and 4 for DuplexNoTumble.
						if (!"None".equals(duplexMode.getId())) {
							writeCommand(os, 0, 0x18,
									new byte[] {0x07, (byte) 0xDF, "DuplexTumble".equals(duplexMode.getId()) ? (byte)0x03 : (byte)0x04});
						}
						writeCommand(os, 0, 0x18, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						
						// Resolutions go out as high byte then low byte, so 600 becomes 0x02,
						// 0x58.
						writeCommand(os, 0, 0x18, // resolution
								new byte[] {0x00, 0x3a, 0x08, (byte)(resolutionX/256), (byte)(resolutionX%256), (byte)(resolutionY/256), (byte)(resolutionY%256)});
						writeCommand(os, 0, 0x18, new byte[] {});
						writeCommand(os, 0, 0x18, new byte[] {});
						// Channel 2 carries the print data; this block repeats both resolutions
						// and has one byte that is 0 for None and 1 for either duplex value.
						writeCommand(os, 2, 0x1a,
								new byte[] {0x01, 
							(byte)0x01, (byte)0xc1, (byte)0x85, (byte)0x10, (byte)(0x00), (byte)0x10, 
							(byte)0x84, (byte)0xc2, (byte)(0x00), (byte)0xd8, (byte)0x84, (byte)(resolutionX/256), (byte)(resolutionX%256), (byte)0xdd, (byte)0x80, (byte)0xc8, (byte)0xf0, 
							(byte)0x84, (byte)0x08, (byte)(0x00), (byte)0xe9, (byte)0x84, (byte)(resolutionY/256), (byte)(resolutionY%256), (byte)0x02, (byte)0xc3, (byte)0x64, (byte)0xc4, 
							(byte)0x00, (byte)0xc5, (byte)(("None".equals(duplexMode.getId()))? 0x0 : 0x1), (byte)0xc6, (byte)0x00, (byte)0x51, (byte)0xf2, (byte)(0x00)});
						if (!"None".equals(duplexMode.getId())) {
							// add blank page if needed
							if ((pages.size() % 2) == 1) {
								// The appended page modifies the caller's vector, so pages.size()
								// in onFinish includes it, and on a resend the count is already
								// even. Its picture is pageWidth by pageHeight, so it takes the
								// portrait branch whenever pageWidth does not exceed pageHeight.
								pages.add(new PrintPage() {
									@Override
									public Picture getPicture() {
										Picture picture = new Picture();
										picture.beginRecording(pageWidth, pageHeight);
										picture.endRecording();
										return picture;
									}

									@Override
									public Bitmap getBitmap(Rect rect) {
										return null;
									}
								});
							}
						}
					}
					// page counts pages across all copies and keeps rising from one copy to the
					// next; the page header and the back-side rotation depend on it.
					int page = 0;
					// Copies are made by sending the whole page list once per copy; a cancel stops
					// between pages, but the trailer is still written.
					for (int printed=0; printed<copies; printed++) {
						if (printCallback.isCancelled()) {
							break;
						}
						for (int pages_index=0; pages_index<pages.size(); pages_index++) {
							if (printCallback.isCancelled()) {
								break;
							}
							PrintPage pg = pages.elementAt(pages_index);
													
							page++;
							printCallback.onPageProgress(pages_index, 0);
							
							{ // page header
								// The image height is scaled by resolutionX/resolutionY, so an A4
								// page of 3384 lines at 600x300 is announced as 6768.
								byte[] cmd = new byte[] {
										// 18 bytes
										(byte) 0x03,
										(byte) 0xe7,
										(byte) 0x85,
										(byte) (pageWidth/256),  // image width
										(byte) (pageWidth%256), 
										(byte) (pageHeight * resolutionX / resolutionY / 256), // image height
										(byte) (pageHeight * resolutionX / resolutionY % 256),  
										(byte) 0xde,
										(byte) 0x80,
										(byte) 0x0,
										(byte) 0xc8,
										(byte) 0x0, 
										(byte) 0xca,
										(byte) 0xa1,
										(byte) 0x78,
										(byte) 0x78,
										(byte) 0xcb,
										(byte) 0x0
								};
								// The declared length counts the mode byte, the 0x13 byte that
								// only pages after the first carry, and the 18 header bytes, which
								// matches the writes that follow.
								writeCommand(os, 2, 0x1a, 1 + (page > 1 ? 1 : 0) + cmd.length);
								os.write(0x01);
								if (page > 1) {
									os.write(0x13);
								}
								os.write(cmd);
								
							}
							// render the page band by band and send it in blocks of 256 lines
							{
								int bufferWriteSize = 0;
								// Reference row for the row-to-row encoder; it starts all zero.
								byte[] previousBuffer = new byte[(pageWidth + 7)/8];
								ByteArrayOutputStream compressBufferWrite = new ByteArrayOutputStream(16 * 4096);
								RasterEncoder re = new RasterEncoder(pageWidth, pageHeight, false, compressBufferWrite);
								Picture pageContent = pg.getPicture();
								int panel = 0;
								// panel is the number of page lines already converted; each band
								// covers up to bandHeight lines starting at panel.
								while (panel < pageHeight) {
									int currentBandHeight = pageHeight - panel > bandHeight ? bandHeight : pageHeight - panel;
									
									// prepare - clear
									Canvas canvas = new PictureCanvas(bitmapBand);
									// The one band bitmap is reused for every band: it is cleared
									// to white, clipped to the band height and shifted up by
									// panel, so picture line panel lands in row 0.
									canvas.drawColor(Color.WHITE);
									canvas.clipRect(new Rect(0, 0, pageWidth, currentBandHeight));
									canvas.translate(0, -panel);
									
									// prepare - translate
									if ("DuplexNoTumble".equals(duplexMode.getId()) && (page % 2 == 0)) {
										// Even-numbered pages on DuplexNoTumble are turned 180
										// degrees; rotating about the origin and then translating
										// by the page size keeps the image in the same area.
										canvas.rotate(180, 0, 0);
										canvas.translate(-pageWidth, -pageHeight);
									}
									// prepare - translate for portrait/landscape
									if (pageContent.getWidth() > pageContent.getHeight()) {
										// Landscape pictures are turned 270 degrees, and the
										// destination rect swaps width, height and margins to
										// match. The negative margins place the full-paper picture
										// so that its printable area starts at the bitmap origin.
										canvas.rotate(270, 0, 0);
										canvas.translate(-pageHeight, 0);
										canvas.drawPicture(pageContent, new Rect(-margin2, -margin0, pageHeight + margin3, pageWidth + margin1));
									} else {
										canvas.drawPicture(pageContent, new Rect(-margin0, -margin3, pageWidth + margin1, pageHeight + margin2));
									}
									
									// drain
									int slice = 0;
									while (slice < currentBandHeight) {
										// Slices are at most 128 rows, which fits the 129 rows of
										// bandPixels.
										int subhigh = slice + 128 > currentBandHeight ? currentBandHeight - slice : 128;
										
										// fill - int array from bitmap
										{
											bitmapBand.getPixels(bandPixels, 0, bitmapBand.getWidth(), 0, slice, bitmapBand.getWidth(), subhigh);
											for (int line = 0; line < subhigh; line++) {
												
												// fill - line threshold
												byte[] buffer = new byte[(pageWidth + 7)/8];
												// Bits are packed most significant first, with 1
												// meaning a dot; rows are padded to whole bytes, so
												// 4708 pixels take 589 bytes.
												byte value = 0;
												int valuebit = 128;
												int valuei = 0;
												int bw = 0;
												// The dither row follows the page line through
												// panel, which advances once per line; the column
												// follows index % 8.
												int[] ditherRow = dither[panel % 8];
												for (int index = 0; index < pageWidth && index < buffer.length * 8; index++) {
													int pixel = bandPixels[line * bitmapBand.getWidth() + index];
													
													// White pixels set no bits. Only the first pixel of
													// a run stores the pending byte, and the bit
													// position is left as is until the next non-white
													// pixel resets it.
													if (pixel == 0xffffffff) { // white
														bw++;
														// store the pending byte at the start of a white run
														if (bw == 1) {
															buffer[valuei] = value;
															valuei++;
															value = 0;
														} 
													} else {
														if (bw != 0) {
															// resume at the byte of the current pixel
															valuebit = 128 >> (index % 8);
															// Reloading the byte keeps bits set earlier in it,
															// and valuebit follows index % 8 because the white
															// run may have ended mid-byte.
															valuei = index / 8;
															value = buffer[valuei];
															bw = 0;
														}
														if (pixel == 0xff000000) { // black
															value = (byte) (value | valuebit);
														}
														else {
															// The weights 117, 601 and 306 for blue, green and
															// red sum to 1024, so the shift by 10 gives 0..255,
															// and subtracting from 255 turns it into darkness.
															// For example, 0xFF808080 gives 128, so tv is 127,
															// and a dot is set wherever the column's threshold
															// is below 127.
															int tv = 255 - (((pixel         ) & 0xFF) * 117 +
						                                                             ((pixel >>  8) & 0xFF) * 601 +
						                                                             ((pixel >> 16) & 0xFF) * 306 >> 10);
														    if (tv > ditherRow[index % 8]) {
														    	value = (byte) (value | valuebit);
														    }
														}
														
														// After the eighth bit the byte is stored and
														// packing restarts at the top bit of the next byte.
														valuebit = valuebit >> 1;
														if (valuebit == 0) {
															// move to next byte
															buffer[valuei] = value;
															valuei++; 
															value = 0;
															valuebit = 128;
														}
													}
												}

												
												panel++;

												// Every 256th line and the last line close a block.
												// That line is encoded with a flush, and the
												// reference row is reset so the next block's first
												// line is encoded against an all-zero row.
												if (panel % 256 == 0 || panel == pageHeight) {
													// write to stream
													re.encodeLineAndFlush(buffer, previousBuffer, true);
													previousBuffer = new byte[(pageWidth + 7)/8];
													
													
													compressBufferWrite.flush();
													bufferWriteSize = compressBufferWrite.size();
													// Sizes go out as two bytes, so a block over 16*4096
													// bytes aborts the job, and the outer handler
													// reports it as an internal error.
													if (bufferWriteSize > 16 * 4096) {
														throw new IOException("Huge data block is not implemented yet, please contact support!");
													}

													// Full blocks are 256 lines and the last one holds
													// the remainder, so a 6766-line page ends with 26
													// full blocks and one of 110 lines.
													int bufferHeight = panel == pageHeight ? pageHeight % 256 : 256;
													// The line-start byte is the block index
													// (panel-1)/256, which is 0 for the first block and
													// 26 for the last in that example.
													byte[] cmd = new byte[] { 
															// 22 bytes
															(byte) 0x62,
															(byte) 0xE3,
															(byte) 0x85,
															(byte) (pageWidth/256),  // buffer width
															(byte) (pageWidth%256), 
															(byte) (bufferHeight / 256),  // buffer height
															(byte) (bufferHeight % 256),
															(byte) 0xe8,
															(byte) 0xa5,
															(byte) (0x00),
															(byte) (0x00),
															(byte) ((panel-1)/256),  // line start
															(byte) (0x00),
															(byte) 0xe1,
															(byte) 0x05,
															(byte) 0xd7,
															(byte) 0xa4,
															(byte) (bufferWriteSize/256), // buffer size
															(byte) (bufferWriteSize%256),
															(byte) 0x9d,
															(byte) (bufferWriteSize/256), // buffer size
															(byte) (bufferWriteSize%256)
													};
													
													// The first and last blocks take this branch, which
													// writes a padding array before the block command
													// and counts its length in the declared size.
													if (panel == 256 || panel == pageHeight) {
														byte[] padding = new byte[] {};
														writeCommand(os, 2, 0x1a, padding.length + 1 + cmd.length + bufferWriteSize); // +1 mode
														os.write(0x01);
														os.write(padding);
														os.write(cmd);
														compressBufferWrite.writeTo(os);
													} else {
														writeCommand(os, 2, 0x1a, 1 + cmd.length + bufferWriteSize); // +1 mode
														os.write( 0x01);
														os.write(cmd);
														compressBufferWrite.writeTo(os);
													}
													// The stream is reset for reuse; flushing after each
													// block sends data as soon as it is produced.
													compressBufferWrite.reset();
													
													os.flush();
												} else {
													// Other lines are encoded against the previous line,
													// which then becomes the reference.
													re.encodeLine(buffer, previousBuffer);
													// rotate
													previousBuffer = buffer;
												}
												
											}
											
											slice = slice + subhigh;
											// Progress is the share of page lines converted, for
											// example 100*3383/6766 = 50.
											printCallback.onPageProgress(pages_index, 100 * panel / pageHeight);
										}
										
										// next slice
									}
									
									// next
								}
								// Incremented once per rendered page, so onFinish receives a page
								// count summed over copies.
								printedCopies++;
							}
						}
					}
					{		
						// drain
						writeCommand(os, 2, 0x1a, new byte[] {});
						// Trailer commands are written after the page loop even when a cancel
						// ended it early.
						writeCommand(os, 0, 0x1A, new byte[] {});
						writeCommand(os, 0, 0x19, new byte[] {});
						writeCommand(os, 0, 0x15, new byte[] {});
						writeCommand(os, 0, 0x16, new byte[] {});
						writeCommand(os, 0, 0x12, new byte[] {});
						writeCommand(os, 0, 0x12, new byte[] {});
						writeCommand(os, 0, 0x13, new byte[] {});
						os.flush();
						printCallback.onJobSent();
					}
					
					// printed
					
					
					try {
						// Transport errors are checked only after the whole job has been written.
						String transportErrorMessage = transport.getErrorMessage();
						if (transportErrorMessage != null) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_TRANSPORT;
							type.setMessage(transportErrorMessage);
							result.setType(type);
						}
					} catch (Exception e) {
						// The resend happens only once: after the flag is set, a second 426 is
						// rethrown. indexOf must be above 0, so the status text cannot start the
						// message.
						String msg = e.getMessage();
						if (msg != null && 
								msg.indexOf("HTTP error 426") > 0 &&
								transport instanceof IppTransport && 
								!((IppTransport) transport).isUpgradeRequired()) {

							// 426 Upgrade Required: mark the transport and send the job again
							((IppTransport) transport).setUpgradeRequired(true);
							// The finally block closes the transport before the loop restarts; if
							// closing fails, result is no longer OK and the loop ends instead.
							continue;
							
						} else if (msg != null && 
								msg.indexOf("HTTP error 401") > 0) {
							
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_UNAUTHORIZED;
							type.setMessage(e.getMessage());
							result.setType(type);
							
							break;
						} else {
							// Other exceptions go to the outer handler, which classifies them and
							// reports them.
							throw e;
						}
					} finally {
						try {
							// Runs on every path out of the try, including continue and break; a
							// close failure overrides the result with an internal error.
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType type = ResultType.ERROR_INTERNAL;
							type.setMessage(e.getMessage());
							result.setType(type);
						}
					}
					// Without a resend the loop runs once.
					break;
				}
				
			}
			
		} catch (Exception e) {
			// Connection failures recognised by their message text are reported as printer
			// unreachable; everything else is an internal error.
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String msg = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			if (msg != null && 
					(msg.contains("failed to connect") ||
						msg.contains("Connection timed out") || 
							msg.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.reportError(e);
			if (bitmapBand != null) {
				bitmapBand.recycle();
				bitmapBand = null;
			}
			// A cancel overrides whatever error was found.
			if (printCallback.isCancelled()) {
				result = Result.CANCEL;
			}
			printCallback.onFinish(result, pages.size(), printedCopies);
			return true;
		} catch (Error e) {
			// Errors such as OutOfMemoryError release the band and propagate without calling
			// onFinish.
			if (bitmapBand != null) {
				bitmapBand.recycle();
			}
			throw e;
		}
		// Normal completion releases the band before the final report.
		if (bitmapBand != null) {
			bitmapBand.recycle();
			bitmapBand = null;
		}
		if (printCallback.isCancelled()) {
			result = Result.CANCEL;
		}
		printCallback.onFinish(result, pages.size(), printedCopies);
		return true;
	}	
}
