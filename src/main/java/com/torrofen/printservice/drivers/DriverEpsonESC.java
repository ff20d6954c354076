/*
 * Registers the paper and printout-mode options for a roll-paper printer and turns each page into
 * 1-bit dithered rows streamed through the transport. The constructor fills the option lists and
 * picks their defaults, setRollPaperSize swaps in a custom-sized roll entry, and print later reads
 * the chosen paper's drv_params as the byte length of every output row. print first probes memory
 * for a workable band height, then for each copy and page fetches bands of the printable area as
 * bitmaps and packs 128-row chunks through a tone curve and an 8x8 threshold matrix. The outcome,
 * including cancellation, reaches the caller through callback.finish.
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
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;

import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

/**
 * Paper sizes and image areas are held in points (1/72 inch) and converted to device pixels with
 * the context's horizontal and vertical resolutions when printing.
 */
public class DriverEpsonESC extends Driver {

	/**
	 * Both paper entries start as 227 x 297 points with the image area inset to 11..216 across and
	 * 22..291 down; their drv_params "72" later becomes the row length in bytes, so at most 576
	 * dots are sent per row.
	 */
	public DriverEpsonESC(String id, String name, Transport transport, Context context) {
		super(id, name, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		paper.addOption(new Paper("", "3\" Roll paper (80mm wide)", 227, 297, new Rect(11, 22, 216, 291), "72"));
		paper.addOption(new Paper("paper_roll", context.getString(R.string.paper_roll_custom), 227, 297, new Rect(11, 22, 216, 291), "72")); // roll paper
		// The entry whose id is the empty string becomes both the default and the current paper; a
		// failure from setValue is reported and does not stop construction.
		for (OptionValue value : paper.getValuesList()) {
			if (value.getId().equals("")) {
				paper.setDefaultValue(value);
				try {
					paper.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		// Sorting comes before paperCopy so the copy sees the final order of the list.
		paper.sort();
		paperCopy();

		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		printoutMode.addOption(new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "", ""));
		for (OptionValue value : printoutMode.getValuesList()) {
			if (((PrinterOptionValue)value).getId().equals("normal")) {
				printoutMode.setDefaultValue(value);
				try {
					printoutMode.setValue(value);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}

		// A previous-mode snapshot is kept only when at least one printout mode exists, which the
		// single "normal" entry above guarantees here.
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
	}

	/**
	 * Replaces the "paper_roll" entry with one sized from device units: e.g. widthP 576 at res 203
	 * gives 576 * 72 / 203 = 204 points. The new entry's image area runs from 11, 22 to the full
	 * width and height, and it becomes the current paper.
	 */
	@Override
	protected void setRollPaperSize(int heightP, int widthP, int res) {
        List<OptionValue> paperList = paper.getValuesList();
		for (OptionValue value : paperList) {
			if (value.getId().equals("paper_roll")) {
				// The entry is removed while the for-each loop is still running; the break after
				// re-adding stops the iteration before the iterator advances again. Without a
				// "paper_roll" entry nothing changes.
				paperList.remove(value);
				// Integer division rounds down, so a size below res / 72 device units becomes 0
				// points.
				int height = heightP * 72 / res;
				int width = widthP * 72 / res;
				value = new Paper("paper_roll", context.getString(R.string.paper_roll_custom), width, height, new Rect(11, 22, width, height), "72");
	            paper.addOption((PrinterOptionValue) value);
	            try {
					paper.setValue(value);
		            paper.sort();
		            paperCopy();
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
					e.printStackTrace();
				}
	            break;
			}
		}
	}

	/**
	 * Returns false only when the base class rejects the job; every later failure still returns
	 * true and is passed to callback.finish as a Result.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		
		if (!super.print(pages, copies, callback)) return false;
		
		Result result = Result.OK;
		int succPages = 0;
		callback.start();

        boolean memChecked = false;
		Bitmap bitmap = null;
        int[] ibuf = null;
        try {
			// Margins convert image-area points to pixels. At 203 dpi on the default paper: width
			// 227 * 203 / 72 = 640, left and right margins 11 * 203 / 72 = 31 each, so bandWidth
			// is 578; height 837 minus 62 top and 16 bottom gives bandHeight 759.
			int hr = getContext().getHResolution();
			int vr = getContext().getVResolution();
			int leftMargin = getContext().getImageArea().left * hr / 72;
			int rightMargin = (getContext().getPaperWidth() - getContext().getImageArea().right) * hr / 72;
			int topMargin = getContext().getImageArea().top * vr / 72;
			int bottomMargin = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vr / 72;
			int bandWidth = getContext().getPaperWidth() * hr / 72 - leftMargin - rightMargin;
			int bandHeight = getContext().getPaperHeight() * vr / 72 - topMargin - bottomMargin;
			int bandSize;
            // Tries band heights 1024, 512, ... down to 8; the first height for which every
            // allocation below succeeds is kept, and if none does, bitmap stays null and the job
            // fails as out of memory.
            for (bandSize = 1024; bandSize > 4; bandSize /= 2) {
				Utils.freeMem();
				try {
					leftMargin = getContext().getImageArea().left * hr / 72;
					rightMargin = (getContext().getPaperWidth() - getContext().getImageArea().right) * hr / 72;
					topMargin = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * vr / 72;
					bottomMargin = getContext().getImageArea().top * vr / 72;
					bandWidth = getContext().getPaperWidth() * hr / 72 - leftMargin - rightMargin;
					bandHeight = getContext().getPaperHeight() * vr / 72 - topMargin - bottomMargin;
					// Skips heights whose ARGB band (4 bytes a pixel) would reach 16 MiB; for
					// example 578 * 4 * 1024 = 2,367,488 bytes passes.
					if (bandWidth * (4) * bandSize >= (16 << 20)) {
						continue;
					}
					bitmap = Bitmap.createBitmap(bandWidth, bandSize, Bitmap.Config.ARGB_8888);
					if (bitmap == null) {
						continue;
					}
					// Holds up to 128 rows of bandWidth pixels, which matches the 128-row chunks
					// read with getPixels further down; row y starts at y * bandWidth.
					ibuf = new int[bandWidth * 129];
					// probe that some spare memory is still left
					byte[] gap = new byte[1 << 16];
					if (gap == null) {
						continue;
					}
                    // A further 1 MB bitmap must still fit beside the band; it is recycled at once
                    // and serves only as a probe.
                    Bitmap _bitmap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
                    if (_bitmap != null) {
                        _bitmap.recycle();
                        _bitmap = null;
                    } else {
                        continue;
                    }
					break;
				} catch (OutOfMemoryError e) {
					// When the band bitmap itself was allocated, it is freed and the next smaller
					// height is tried; when it was not, external allocations are cleared once, the
					// first time the height is below 256.
					ibuf = null;
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else {
						if (!memChecked && bandSize < 256) {
							memChecked = true;
							Utils.clearExternalBytesAllocated();
						}
					}
				}
			}
            Utils.freeMem();
            // Only a failed probe leaves bitmap null here, so this marks the page as too large for
            // available memory and skips all output.
            if (bitmap == null) {
                result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
            }

			byte[] prt1;
	        if (result == Result.OK) {
				callback.startingPrintJob();
				if (result == Result.OK) {
					
					OutputStream outputStream = transport.getOutputStream(false);

					// tone curve applied to the luminance before dithering
					int[] gofs = new int[256];
			        // Entries rise from 0 at index 0 to 255 at index 255 and sit at or above their
			        // index in between, e.g. 128 maps to 152, so less ink is laid down than a
			        // straight mapping would give.
			        gofs[0] = 0;
			        gofs[1] = 3;
			        gofs[2] = 6;
			        gofs[3] = 9;
			        gofs[4] = 11;
			        gofs[5] = 13;
			        gofs[6] = 15;
			        gofs[7] = 17;
			        gofs[8] = 19;
			        gofs[9] = 20;
			        gofs[10] = 22;
			        gofs[11] = 24;
			        gofs[12] = 25;
			        gofs[13] = 27;
			        gofs[14] = 28;
			        gofs[15] = 30;
			        gofs[16] = 31;
			        gofs[17] = 33;
			        gofs[18] = 34;
			        gofs[19] = 36;
			        gofs[20] = 37;
			        gofs[21] = 39;
			        gofs[22] = 40;
			        gofs[23] = 41;
			        gofs[24] = 43;
			        gofs[25] = 44;
			        gofs[26] = 46;
			        gofs[27] = 47;
			        gofs[28] = 48;
			        gofs[29] = 49;
			        gofs[30] = 51;
			        gofs[31] = 52;
			        gofs[32] = 53;
			        gofs[33] = 55;
			        gofs[34] = 56;
			        gofs[35] = 57;
			        gofs[36] = 58;
			        gofs[37] = 59;
			        gofs[38] = 61;
			        gofs[39] = 62;
			        gofs[40] = 63;
			        gofs[41] = 64;
			        gofs[42] = 65;
			        gofs[43] = 67;
			        gofs[44] = 68;
			        gofs[45] = 69;
			        gofs[46] = 70;
			        gofs[47] = 71;
			        gofs[48] = 72;
			        gofs[49] = 74;
			        gofs[50] = 75;
			        gofs[51] = 76;
			        gofs[52] = 77;
			        gofs[53] = 78;
			        gofs[54] = 79;
			        gofs[55] = 80;
			        gofs[56] = 81;
			        gofs[57] = 82;
			        gofs[58] = 83;
			        gofs[59] = 85;
			        gofs[60] = 86;
			        gofs[61] = 87;
			        gofs[62] = 88;
			        gofs[63] = 89;
			        gofs[64] = 90;
			        gofs[65] = 91;
			        gofs[66] = 92;
			        gofs[67] = 93;
			        gofs[68] = 94;
			        gofs[69] = 95;
			        gofs[70] = 96;
			        gofs[71] = 97;
			        gofs[72] = 98;
			        gofs[73] = 99;
			        gofs[74] = 100;
			        gofs[75] = 101;
			        gofs[76] = 102;
			        gofs[77] = 103;
			        gofs[78] = 104;
			        gofs[79] = 105;
			        gofs[80] = 106;
			        gofs[81] = 107;
			        gofs[82] = 108;
			        gofs[83] = 109;
			        gofs[84] = 110;
			        gofs[85] = 111;
			        gofs[86] = 112;
			        gofs[87] = 113;
			        gofs[88] = 114;
			        gofs[89] = 115;
			        gofs[90] = 116;
			        gofs[91] = 117;
			        gofs[92] = 118;
			        gofs[93] = 119;
			        gofs[94] = 120;
			        gofs[95] = 121;
			        gofs[96] = 122;
			        gofs[97] = 123;
			        gofs[98] = 124;
			        gofs[99] = 125;
			        gofs[100] = 126;
			        gofs[101] = 127;
			        gofs[102] = 128;
			        gofs[103] = 129;
			        gofs[104] = 130;
			        gofs[105] = 131;
			        gofs[106] = 132;
			        gofs[107] = 132;
			        gofs[108] = 133;
			        gofs[109] = 134;
			        gofs[110] = 135;
			        gofs[111] = 136;
			        gofs[112] = 137;
			        gofs[113] = 138;
			        gofs[114] = 139;
			        gofs[115] = 140;
			        gofs[116] = 141;
			        gofs[117] = 142;
			        gofs[118] = 143;
			        gofs[119] = 143;
			        gofs[120] = 144;
			        gofs[121] = 145;
			        gofs[122] = 146;
			        gofs[123] = 147;
			        gofs[124] = 148;
			        gofs[125] = 149;
			        gofs[126] = 150;
			        gofs[127] = 151;
			        gofs[128] = 152;
			        gofs[129] = 152;
			        gofs[130] = 153;
			        gofs[131] = 154;
			        gofs[132] = 155;
			        gofs[133] = 156;
			        gofs[134] = 157;
			        gofs[135] = 158;
			        gofs[136] = 159;
			        gofs[137] = 160;
			        gofs[138] = 160;
			        gofs[139] = 161;
			        gofs[140] = 162;
			        gofs[141] = 163;
			        gofs[142] = 164;
			        gofs[143] = 165;
			        gofs[144] = 166;
			        gofs[145] = 166;
			        gofs[146] = 167;
			        gofs[147] = 168;
			        gofs[148] = 169;
			        gofs[149] = 170;
			        gofs[150] = 171;
			        gofs[151] = 172;
			        gofs[152] = 172;
			        gofs[153] = 173;
			        gofs[154] = 174;
			        gofs[155] = 175;
			        gofs[156] = 176;
			        gofs[157] = 177;
			        gofs[158] = 178;
			        gofs[159] = 178;
			        gofs[160] = 179;
			        gofs[161] = 180;
			        gofs[162] = 181;
			        gofs[163] = 182;
			        gofs[164] = 183;
			        gofs[165] = 183;
			        gofs[166] = 184;
			        gofs[167] = 185;
			        gofs[168] = 186;
			        gofs[169] = 187;
			        gofs[170] = 188;
			        gofs[171] = 188;
			        gofs[172] = 189;
			        gofs[173] = 190;
			        gofs[174] = 191;
			        gofs[175] = 192;
			        gofs[176] = 193;
			        gofs[177] = 193;
			        gofs[178] = 194;
			        gofs[179] = 195;
			        gofs[180] = 196;
			        gofs[181] = 197;
			        gofs[182] = 198;
			        gofs[183] = 198;
			        gofs[184] = 199;
			        gofs[185] = 200;
			        gofs[186] = 201;
			        gofs[187] = 202;
			        gofs[188] = 202;
			        gofs[189] = 203;
			        gofs[190] = 204;
			        gofs[191] = 205;
			        gofs[192] = 206;
			        gofs[193] = 206;
			        gofs[194] = 207;
			        gofs[195] = 208;
			        gofs[196] = 209;
			        gofs[197] = 210;
			        gofs[198] = 210;
			        gofs[199] = 211;
			        gofs[200] = 212;
			        gofs[201] = 213;
			        gofs[202] = 214;
			        gofs[203] = 214;
			        gofs[204] = 215;
			        gofs[205] = 216;
			        gofs[206] = 217;
			        gofs[207] = 218;
			        gofs[208] = 218;
			        gofs[209] = 219;
			        gofs[210] = 220;
			        gofs[211] = 221;
			        gofs[212] = 222;
			        gofs[213] = 222;
			        gofs[214] = 223;
			        gofs[215] = 224;
			        gofs[216] = 225;
			        gofs[217] = 225;
			        gofs[218] = 226;
			        gofs[219] = 227;
			        gofs[220] = 228;
			        gofs[221] = 229;
			        gofs[222] = 229;
			        gofs[223] = 230;
			        gofs[224] = 231;
			        gofs[225] = 232;
			        gofs[226] = 232;
			        gofs[227] = 233;
			        gofs[228] = 234;
			        gofs[229] = 235;
			        gofs[230] = 236;
			        gofs[231] = 236;
			        gofs[232] = 237;
			        gofs[233] = 238;
			        gofs[234] = 239;
			        gofs[235] = 239;
			        gofs[236] = 240;
			        gofs[237] = 241;
			        gofs[238] = 242;
			        gofs[239] = 242;
			        gofs[240] = 243;
			        gofs[241] = 244;
			        gofs[242] = 245;
			        gofs[243] = 245;
			        gofs[244] = 246;
			        gofs[245] = 247;
			        gofs[246] = 248;
			        gofs[247] = 248;
			        gofs[248] = 249;
			        gofs[249] = 250;
			        gofs[250] = 251;
			        gofs[251] = 251;
			        gofs[252] = 252;
			        gofs[253] = 253;
			        gofs[254] = 254;
			        gofs[255] = 255;
					
			        // 8x8 dither threshold matrix built from the 4x4 cluster template
			        int[][] gofsMatrix = new int[8][8];
			        // Top-left quadrant: threshold 254 - (c * 2 + 1) * 255 / 65 for template value
			        // c; c = 0 gives 254 - 3 = 251. A pixel is inked when its ink value exceeds
			        // its threshold, so lower thresholds ink first.
			        for (int i = 0; i < 4; i++) {
			            for (int j = 0; j < 4; j++) {
							gofsMatrix[i][j] = 254 - (RasterFile.cluster_template_4x[i][j] * 2 + 1) * 255 / 65;
						}
					}
			        
			        // Bottom-right quadrant uses one step more than top-left, so c = 0 gives 254 -
			        // 510 / 65 = 247.
			        for (int i = 0; i < 4; i++) {
			            for (int j = 0; j < 4; j++) {
							gofsMatrix[i + 4][j + 4] = 254 - (RasterFile.cluster_template_4x[i][j] * 2 + 1 + 1) * 255 / 65;
						}
					}
			        
			        // Bottom-left quadrant reads the template flipped across its anti-diagonal,
			        // complements the value as 15 - c and adds 32 steps before scaling.
			        for (int i = 0; i < 4; i++) {
			            for (int j = 0; j < 4; j++) {
							gofsMatrix[i + 4][j] = 254 - ((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 1 + 32) * 255 / 65;
						}
					}
			        
			        // Top-right quadrant is the same as bottom-left with one step more (33 instead
			        // of 32).
			        for (int i = 0; i < 4; i++) {
			            for (int j = 0; j < 4; j++) {
							gofsMatrix[i][j + 4] = 254 - ((15 - RasterFile.cluster_template_4x[3 - j][3 - i]) * 2 + 1 + 33) * 255 / 65;
						}
					}
			        	        
					prt1 = new byte[] {};
					outputStream.write(prt1);
					
					outputStream.flush();

					// The probed height is only an upper bound; the band loop below may still
					// halve it when fetching a fragment runs out of memory.
					if (bandSize > 512) {
						bandSize = 512;
					}
	
					// A paper whose drv_params is not an integer throws NumberFormatException
					// here, which the outer catch reports as an internal error.
					int bandSizeBytes = Integer.parseInt(((Paper)paper.getValue()).drv_params);
					prt1 = new byte[] {};
					outputStream.write(prt1);
	
					// Each copy sends every page in order; a cancel request ends the current
					// copy's page loop and then the copy loop at its next check.
					for (int i = 0; i < copies; i++) {
						if(callback.needCancel()) {
							break;
						}
						for (int j = 0; j < pages.size(); j++) {
		
							if(callback.needCancel()) {
								break;
							}
							
							callback.preparePage(j);

							IPage prtPage = pages.elementAt(j);
	
							prt1 = new byte[] {};
							outputStream.write(prt1);
							prt1 = new byte[] {};
							outputStream.write(prt1);
							// start page
							prt1 = new byte[] {};
							outputStream.write(prt1);
	
			                outputStream.flush();
	
			                callback.sendingPage(j, 0);
							
	                        // i3 is the first row of the current band, counted from the top of the
	                        // printable area.
	                        int i3 = 0;
	                        while (i3 < bandHeight) {
								if(callback.needCancel()) {
									break;
								}
	                            int bandCur = bandHeight - i3;
	                            if (bandCur > bandSize)
	                                bandCur = bandSize;
	
	                            // The previous band, or the probe bitmap on the first pass, is
	                            // freed before the next fragment is requested, so only one band
	                            // bitmap is alive at a time.
	                            if(bitmap != null) {
	                            	bitmap.recycle();
	                            	bitmap = null; //for gc
	                            	Utils.freeMem();
	                            }
	                            try {
	                                // The fragment is requested bandWidth wide, which the ibuf
	                                // indexing below relies on.
	                                bitmap = prtPage.getBitmapFragment(new Rect(0, i3, bandWidth, i3 + bandCur));
	                            } catch (OutOfMemoryError e) {
	                                bitmap = null;
	                                Utils.freeMem();
	                                // On failure the same rows are retried with half the band
	                                // height, e.g. 512, 256, ... 4; halving below 4 aborts the job
	                                // with the out-of-memory message.
	                                bandSize /= 2;
	                                if (bandSize < 4)
	                                    throw new Exception(context.getString(R.string.error_oom));
	                                continue;
	                            }

								prt1 = new byte[] {};
								outputStream.write(prt1);

	                            // The band is read in chunks of at most 128 rows so that the pixel
	                            // copy fits in ibuf.
	                            for (int i2 = 0; i2 < bandCur; i2 += 128) {
	
									int _128 = 128;
	                                if (i2 + _128 > bandCur)
	                                    _128 = bandCur - i2;
	                                bitmap.getPixels(ibuf, 0, bitmap.getWidth(), 0, i2, bitmap.getWidth(), _128);
	
	                                for (int y = 0; y < _128; y++) {
	
										int dat_size = 0;
										// A fresh zeroed buffer per row means skipped white pixels
										// stay 0 bits and every row written is exactly
										// bandSizeBytes long.
										byte[] dat = new byte[bandSizeBytes];
	                                    // The matrix row comes from the absolute row on the page
	                                    // modulo 8, so the pattern stays continuous across band
	                                    // and chunk boundaries.
	                                    int[] m = gofsMatrix[(i3 + (i2 + y)) & 7];
	                                    int t = 0x80;
	                                    int r = 0;
	                                    boolean white = false;
	                                    for (int x = 0; x < bandWidth; x++) {
	                                        // Pixels beyond bandSizeBytes * 8 are dropped: with 72
	                                        // bytes and bandWidth 578, the last 2 pixels of each
	                                        // row are not sent.
	                                        if (x >= bandSizeBytes * 8)
	                                            break;
	                                        int pixel = ibuf[y * bandWidth + x];
	                                    	// Opaque white pixels are skipped without shifting the
	                                    	// mask; at the start of a white run the partly built
	                                    	// byte is stored so its bits survive.
	                                    	if (pixel == 0xFFFFFFFF) {
	                                    		if (!white) {
	                                        		dat[dat_size++] = (byte) r;
	                                        		white = true;
	                                    		}
	                                    		continue;
	                                    	} else {
	                                    		// Leaving a white run recomputes the bit mask and
	                                    		// byte index from x and reloads any bits already
	                                    		// stored in that byte. Example: black at x 0, white
	                                    		// at x 1, black at x 2 stores 0x80 at x 1, then
	                                    		// reloads it at x 2 with mask 0x20, giving 0xA0.
	                                    		if (white) {
	                                    			white = false;
	                                        		t = 0x80 >> (x & 7);
	                                        		dat_size = x >> 3;
	                                        		r = dat[dat_size];
	                                    		}
	                                    	}
	                                    	// Opaque black sets the bit without the tone curve;
	                                    	// any other colour, including partly transparent
	                                    	// pixels, goes through luminance.
	                                    	if (pixel == 0xFF000000) {
	                                        	r = r | t;
	                                    	} else {
	                                            int red = (pixel >> 16) & 0xFF;
	                                            int green = (pixel >> 8) & 0xFF;
	                                            int blue = pixel & 0xFF;
	                                            // Luminance uses 299/587/114 weights; mid grey
	                                            // 0x808080 gives 128, the curve gives 152, so ink is
	                                            // 103 and the dot is set where the matrix threshold
	                                            // is below 103.
	                                            int ink = 255 - gofs[(red * 299 + green * 587 + blue * 114) / 1000];
	                                            if (ink > m[x & 7])
	                                                r = r | t;
	                                    	}
	
	                                        t = t >> 1;
	                                        if (t == 0) {
	                                            t = 0x80;
	                                            dat[dat_size++] = (byte) r;
	                                            r = 0;
	                                        }
	                                    }
										// The whole buffer is written, so a row cut short by a
										// white tail or by the width limit is still padded to
										// bandSizeBytes.
										outputStream.write(dat);
	                                }
	                                // Progress counts rows done so far on the page: with
	                                // bandHeight 759, the first 128-row chunk reports 128 * 100 /
	                                // 759 = 16 percent.
	                                int p = (i3 + _128 + i2) * 100 / bandHeight;
			                        callback.sendingPage(j, p);
	                            }
	                            prt1 = new byte[] {};
								outputStream.write(prt1);
							    outputStream.flush();
							    // i3 advances only after a band has been written; the retry path
							    // above continues without moving it.
							    i3 += bandCur;
	                        }
	                        // end of page
							prt1 = new byte[] {};
							outputStream.write(prt1);
						    outputStream.flush();
	
						    // страница закончилась
						    succPages++;
						}
					}

					try {
						
						// Errors the transport collected while sending replace an OK result with a
						// transport error carrying its message.
						String transportError = transport.checkErrors();
						if (transportError != null) {
							result = Result.PRINTING_ERROR;
							ResultType resultType = ResultType.ERROR_TRANSPORT;
							resultType.setMessage(transportError);
							result.setType(resultType);
						}

					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					} finally {
						try {
							
							// Closing runs even when checkErrors throws; a failure on close
							// overrides the result with an internal error.
							transport.close();

						} catch (Exception e) {
							e.printStackTrace();
			        		result = Result.PRINTING_ERROR;
			        		ResultType resultType = ResultType.ERROR_INTERNAL;
			        		resultType.setMessage(e.getMessage());
			        		result.setType(resultType);
						}
					}
					
				}
	        }
        } catch (Exception e) {
			// Messages containing one of three connection-failure phrases are classed as the
			// printer being off or unreachable; every other exception, including the out-of-memory
			// abort, becomes an internal error.
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null && (message.contains("failed to connect")
					|| message.contains("Connection timed out") || message.contains("Host is down"))) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(e.getMessage());
			result.setType(resultType);
			PrintersManager.reportThrowable(e);
        } finally {
			// Frees whichever band bitmap is still held, whether the job finished, failed or was
			// cancelled.
			if (bitmap != null) {
				bitmap.recycle();
	            bitmap = null; //for gc
			}
        }
		
		// A cancel request overrides any other result, including errors set above.
		if (callback.needCancel()) {
    		result = Result.CANCEL;
		}

		// succPages counts page passes across all copies, while pages.size() is the page count of
		// one copy.
		callback.finish(result, pages.size(), succPages);

		return true;
	}
	
}
