/*
 * Turns each page of a print job into packed one-bit raster rows and streams them to the printer
 * through the transport. The constructor fixes a single paper, printout mode and duplex value, and
 * print() reads the paper's drv_params as the byte width of every output row. print() first sizes
 * a band of page rows that fits in memory, then fetches each band with getBitmapFragment, dithers
 * it against an 8x8 threshold matrix and writes the rows to a temporary file. That file is copied
 * to the transport once per page. The transport's errors are checked and it is closed only after
 * all copies are sent.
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
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Driver whose only paper, printout mode and duplex choices are set in the constructor, so users
 * cannot pick other values.
 */
public class DriverGWP extends Driver {
	
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	
	protected PrinterOption duplexMode;

	public DriverGWP(String id, String printerName, Transport transport, Context context) {
		super(id, printerName, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		
		// The A4 entry has the empty id that the loop below selects as the default; its last
		// argument, "414", is parsed in print() as the number of bytes per raster row.
		paper.addOption(new Paper("", context.getString(R.string.paper_a4),  595,  841, new Rect(   0,    0,  595,  841), "414"));
		
		for (OptionValue v : paper.getValuesList()) {
			if (((PrinterOptionValue) v).getId().equals("")) {
				paper.setDefaultValue(v);
				try {
					paper.setValue(v);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
		
		paperCopy();
		
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		PrintoutMode normal = new PrintoutMode("normal", context.getString(R.string.printoutmode_normal), "");
		printoutMode.addOption(normal);
		printoutMode.setDefaultValue(normal);
		try {
			printoutMode.setValue(normal);
		} catch (Exception e) {
			PrintersManager.reportThrowable(e);
		}
		if ((printoutMode != null) && (printoutMode.getValuesList().size() > 0)) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
		
		// "None" is the only duplex value, so every page is sent single-sided.
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
		duplexMode.addOption(new DuplexMode("None", context.getString(R.string.off)));
		for (OptionValue v : duplexMode.getValuesList()) {
			if (((PrinterOptionValue) v).getId().equals("None")) {
				duplexMode.setDefaultValue(v);
				try {
					duplexMode.setValue(v);
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
				}
			}
		}
	}	
	
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		// When the base class rejects the job, no callback is started and false is returned; from
		// here on the method always returns true and reports the outcome through callback.finish.
		if (!super.print(pages, copies, callback)) {
			return false;
		}
		Result result = Result.OK;
		int pagesPrinted = 0;
		callback.start();

		int [] t_pow = new int[] {
				0,3,6,9,11,13,15,17,19,20,
				22,24,25,27,28,30,31,33,34,36,
				37,39,40,41,43,44,46,47,48,49,
				51,52,53,55,56,57,58,59,61,62,
				63,64,65,67,68,69,70,71,72,74,
				75,76,77,78,79,80,81,82,83,85,
				86,87,88,89,90,91,92,93,94,95,
				96,97,98,99,100,101,102,103,104,105,
				106,107,108,109,110,111,112,113,114,
				115,116,117,118,119,120,121,122,123,124,
				125,126,127,128,129,130,131,132,132,133,
				134,135,136,137,138,139,140,141,142,143,
				143,144,145,146,147,148,149,150,151,152,
				152,153,154,155,156,157,158,159,160,160,
				161,162,163,164,165,166,166,167,168,169,
				170,171,172,172,173,174,175,176,177,178,
				178,179,180,181,182,183,183,184,185,186,
				187,188,188,189,190,191,192,193,193,194,
				195,196,197,198,198,199,200,201,202,202,
				203,204,205,206,206,207,208,209,210,210,
				211,212,213,214,214,215,216,217,218,218,
				219,220,221,222,222,223,224,225,225,226,
				227,228,229,229,230,231,232,232,233,234,
				235,236,236,237,238,239,239,240,241,242,
				242,243,244,245,245,246,247,248,248,249,
				250,251,251,252,253,254,255
		};
		// Builds the 8x8 dither threshold matrix from four 4x4 blocks of the cluster template. The
		// diagonal blocks use the template directly, and the off-diagonal blocks use it mirrored
		// and inverted, offset by dm_x_mul*8. For example, template value 0 gives 254 - (1*255)/65
		// = 251, and template value 15 in an off-diagonal block gives 254 - (33*255)/65 = 125.
		int dm_x_mul = 4;
		int[][] dm = new int[8][8];
		int dm_w = 65;
		for (int x = 0; x<4; x++) {
			for (int y = 0; y<4; y++) {
				dm[x][y] = 254 - ((RasterFile.cluster_template_4x[x][y]*2+1)*255)/dm_w;
			}
		}
		for (int x = 0; x<4; x++) {
			for (int y = 0; y<4; y++) {
				dm[x+4][y+4] = 254 - ((RasterFile.cluster_template_4x[x][y]*2+1+1)*255)/dm_w;
			}
		}
		for (int x = 0; x<4; x++) {
			for (int y = 0; y<4; y++) {
				dm[x+4][y] = 254 - (((15-RasterFile.cluster_template_4x[3-y][3-x])*2+1+dm_x_mul*8)*255)/dm_w;
			}
		}
		for (int x = 0; x<4; x++) {
			for (int y = 0; y<4; y++) {
				dm[x][y+4] = 254 - (((15-RasterFile.cluster_template_4x[3-y][3-x])*2+1+dm_x_mul*8+1)*255)/dm_w;
			}
		}
		Bitmap xbmp = null;
		int[] ibuf = null;
		if(printerName == null) {
			result = Result.PRINTING_ERROR;
			ResultType resType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resType.setMessage(printerName);
			result.setType(resType);
		} else {
			try {
				InputStream inFile = null;
				 
				int pp_width = 0, pp_height = 0;
				int x_dpi, y_dpi;
				x_dpi = getContext().getHResolution();
				y_dpi = getContext().getVResolution();
				int bh = 1024;
				
				// Both resolutions are halved together until neither exceeds 600 dpi, so 1200x1200
				// becomes 600x600 before any sizing.
				while (true) {
					if ((x_dpi > 600) || (y_dpi > 600)) {
						x_dpi = x_dpi / 2; 
						y_dpi = y_dpi / 2;
						continue;
					}
					boolean m_mem_flag = false;
					// Searches for a band height bh whose ARGB bitmap and buffers can be
					// allocated, halving bh after each failure; the loop ends with xbmp set, or
					// with bh at 4 or below and xbmp null.
					while (bh > 4) {
						Utils.freeMem();
						try {
							// Margins come from the image area in 1/72-inch units scaled to device
							// pixels, and the printable width and height exclude them.
							int m_left   = getContext().getImageArea().left * x_dpi / 72;
							int m_right  = (getContext().getPaperWidth()  - getContext().getImageArea().right)  * x_dpi / 72;
							int m_top    = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
							int m_bottom = getContext().getImageArea().top * y_dpi / 72;
							pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
							pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
							// Keeps one band under 16 MiB of ARGB pixels. A full-bleed A4 page at
							// 600 dpi is 4958 pixels wide: 4958*4*1024 is about 20.3M and exceeds
							// the cap, while 512 rows give about 10.1M and pass.
							if ((pp_width*4*bh) >= 16*1024*1024) {
								bh = bh / 2;
								continue;
							}
							xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
							if (xbmp == null) {
								bh = bh / 2;
								continue;
							}
							// Holds one 128-row slice of pixels, the largest slice the dithering
							// loop reads at once.
							ibuf = new int[pp_width*129];
							byte [] gap = new byte[1024*64];
							if (gap == null) {
								bh = bh / 2;
								continue;
							}
							// A further 1024x256 bitmap is created and freed at once, so the
							// chosen band height leaves that much extra headroom.
							Bitmap tmp_bmp = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
							if (tmp_bmp == null) {
								bh = bh / 2;
								continue;
							}
							tmp_bmp.recycle();                            
							break;
							
						} catch (OutOfMemoryError oom) {
							// A failure after xbmp was created frees it before the next, smaller
							// attempt. A failure before that, once bh is below 256, clears
							// external allocations a single time.
							if (xbmp != null)
							{
								xbmp.recycle();
								xbmp = null;
							}
							else {
								if (m_mem_flag==false && bh<256) {
									m_mem_flag = true;
									Utils.clearExternalBytesAllocated();
								}
							}
						}
						bh = bh / 2;
					} 
					Utils.freeMem();
					if (xbmp == null) {
						result = Result.PRINTING_ERROR;
						ResultType resType = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
						result.setType(resType);
					}
					break;
				}			
				if (result == Result.OK) {
					callback.startingPrintJob();
					if (result == Result.OK) {
						// pw is the row width in bytes, so at most pw*8 pixel columns are printed
						// and wider pages are cut on the right.
						int pw = Integer.parseInt(((Paper)paper.getValue()).drv_params);
						for (int k = 0; k < copies; k++) {
							if (callback.needCancel()) {
								break;
							}
							for (int i = 0; i < pages.size(); i++) {
								// Each page is written to a fresh temporary file before it is
								// sent.
								new File(Utils.ext_storage_root+"/printhand1.out").delete();
								OutputStream outFile = new BufferedOutputStream(new FileOutputStream(Utils.getTempDir()+"/printhand1.out"),4096);
								if (callback.needCancel()) {
									break;
								}
								callback.preparePage(i);
								outFile.write(new byte[]{});
								outFile.flush();
								boolean ff = false;
								IPage xpage = pages.elementAt(i);
								// The width is taken from the bitmap that survived the sizing loop
								// and is used as the stride for every band.
								int width = xbmp.getWidth();
								int yy = 0;
								callback.sendingPage(i, yy);
								// Pages are processed band by band. On an OutOfMemoryError the
								// same rows are retried with half the band height, and the job
								// fails with an error once bh drops below 4.
								while (yy < pp_height) {
									int cn = pp_height - yy;
									if (cn > bh) cn = bh;
									if (xbmp != null)
									{
										xbmp.recycle();
										xbmp = null;
										Utils.freeMem();
									}
									try {
										xbmp = xpage.getBitmapFragment(new Rect(0,yy,pp_width,yy+cn));
									} catch (OutOfMemoryError oom) {
										Utils.freeMem();
										bh = bh / 2;
										if (bh<4) {
											throw new Exception(context.getString(R.string.error_oom));
										}
										continue;
									}
									int zh = 128;
									// Pixels are read in slices of up to 128 rows, and the last
									// slice of a band is shortened to what remains.
									for (int z = 0; z < cn; z+=zh) {
										if (z + zh > cn) {
											 zh = cn - z;
										}
										xbmp.getPixels(ibuf, 0, width, 0,z, width, zh);
										int ibuf_ii = 0, ii, j;
										for (ii = 0;  ii < zh;  ii++) {
											int dat_ii = 0, dt = 0, dt_mask = 128;
											byte dat[] = new byte[pw];
											// The threshold row is chosen by the absolute page row
											// mod 8 and the column by j mod 8, so the pattern
											// tiles seamlessly across bands.
											int [] xdm = dm[(yy + z + ii) % 8];
											boolean wfl = false;
											for (j = 0; (j < pp_width) && (j < pw*8); j++) {
												int cc = ibuf[ibuf_ii + j];
												// Opaque white pixels (-1) set no bits. The first
												// white pixel of a run stores the partly built byte.
												// When the run ends, the byte index and bit mask are
												// recomputed from the column, and the stored byte is
												// reloaded so that bits already set are kept.
												if (cc == -1) {
													if (wfl==false) {
														wfl = true;
														dat[dat_ii++] = (byte)dt;
													}
												} else {
													if (wfl==true) {
														wfl = false;
														dat_ii = j / 8;
														dt_mask = 128 >> (j % 8);
														dt = dat[dat_ii];
													}
													// Opaque black sets the bit directly. Other colours
													// are reduced to a 0-255 luma with 299/587/114
													// weights; mid grey (128,128,128), for example,
													// gives index 128. That index is mapped through
													// t_pow and inverted, and the bit is set when the
													// result exceeds the matrix threshold.
													if (cc == -16777216) {
														dt |= dt_mask;
													} else {
														int r = (cc>>16)&255;
														int g = (cc>>8)&255;
														int b = cc&255;
														int n = 255 - t_pow[(r*299+g*587+b*114)/1000];
														if (n > xdm[j%8]) {
															dt |= dt_mask;
														}
													}
													// Bits are packed most significant first, and a byte
													// is stored once its eight bits are filled.
													if ((dt_mask >>= 1) == 0) {
														dt_mask = 128;
														dat[dat_ii++] = (byte)dt;
														dt = 0;
													}
												}
											}
											// Rows that are entirely blank are skipped. The last
											// page row is always emitted, so every page is
											// terminated.
											boolean fl = false;
											if (yy + z + ii == pp_height-1) fl = true;
											for (j = 0; j < pw; j++) {
												if (dat[j] != 0) {
													fl = true;
													break;
												}
											}
											if (fl) {
												// The row number is sent low byte first; row 300
												// gives 44, 1.
												outFile.write(new byte[]{27,89,(byte) ((yy+z+ii)%256),(byte) ((yy+z+ii)/256)});
												// The single byte 13 follows only the first row
												// emitted on each page.
												if (ff==false) {
													outFile.write(13);
													ff = true;
												}
												// The last row gets only its position header. Any
												// other row gets a header with pw, low byte first
												// (414 gives 158, 1), followed by its pw data bytes.
												if (yy + z + ii < pp_height-1) {
													outFile.write(new byte[]{27, 82, 27, 83, (byte) (pw%256), (byte) (pw/256)});
													outFile.write(dat);
												}
											}
											ibuf_ii += pp_width;
										}
										// Progress is reported as the percentage of page rows
										// processed so far.
										callback.sendingPage(i, (yy+z+zh)*100/pp_height);
									}						
									yy += cn;
								}
								outFile.write(new byte[]{});
								outFile.flush();
								outFile.close();
								try {
									// The finished page file is copied to a new transport stream
									// in 4 KiB chunks. The page is counted only after the copy and
									// the close succeed.
									inFile = new BufferedInputStream(new FileInputStream(Utils.getTempDir()+"/printhand1.out"),4096);
									OutputStream out = transport.getOutputStream(false);
									byte[] buf = new byte[4*1024];
									int c;
									while ((c = inFile.read(buf, 0, buf.length)) > 0) {
										out.write(buf, 0, c);
										out.flush();
									}
									out.close();
									inFile.close();
									pagesPrinted++;
									File ff1=new File(Utils.getTempDir()+"/printhand1.out");
									try {
										ff1.delete();
									} catch(Exception ex) {
										ex.printStackTrace();
									}                                                                
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							}
						}
						try {
							// Transport errors are checked once, after all copies. An exception
							// whose message contains "HTTP error 401" after its first character is
							// reported as unauthorized, and any other exception goes to the outer
							// handler.
							String error = transport.checkErrors();
							if (error != null) {
								result = Result.PRINTING_ERROR;
								ResultType resType = ResultType.ERROR_TRANSPORT;
								resType.setMessage(error);
								result.setType(resType);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							String m = ex.getMessage();
							if ((m != null) && (m.indexOf("HTTP error 401") > 0)) {
								result = Result.PRINTING_ERROR;
								ResultType resType = ResultType.ERROR_UNAUTHORIZED;
								resType.setMessage(ex.getMessage());
								result.setType(resType);
							} else {
								throw ex;
							}
						} finally {
							try {
								// The transport is closed whatever the outcome, and a failure to
								// close overrides the result with an internal error.
								transport.close();
							} catch (Exception ex) {
								result = Result.PRINTING_ERROR;
								ResultType resType = ResultType.ERROR_INTERNAL;
								resType.setMessage(ex.getMessage());
								result.setType(resType);
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = Result.PRINTING_ERROR;
				String errMsg = ex.getMessage();
				ResultType resTyp = ResultType.ERROR_INTERNAL;
				// Exception messages that point to a connection failure are reported as the
				// printer being unreachable, and every other exception is reported as an internal
				// error.
				if (errMsg != null && (errMsg.contains("failed to connect")
						|| errMsg.contains("Connection timed out") || errMsg.contains("Host is down"))) {
					resTyp = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				resTyp.setMessage(ex.getMessage());
				result.setType(resTyp);
				PrintersManager.reportThrowable(ex);
			} finally {
				if (xbmp != null) xbmp.recycle();
			}
		}		
		// A cancel request overrides any other result, including errors, before the callback is
		// told how many pages were sent.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		callback.finish(result, pages.size(), pagesPrinted);
		return true;
	}
}
