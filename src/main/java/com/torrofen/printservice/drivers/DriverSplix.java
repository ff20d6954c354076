/*
 * Prints pages by running an external filter executable as a child process: it writes a raster
 * stream to the process's stdin and copies the process's stdout into the printer transport.
 * print() first derives a render resolution, then probes memory to choose a slice height and
 * allocate a bitmap and pixel buffer. It builds one option string from the paper, printout mode,
 * duplex and tray parameters. Each page is fetched in horizontal slices and written as raster
 * stripes, while a DriverIJS reader thread forwards output and a second thread collects stderr.
 * After sending, an HTTP 426 error from an unsecured IPP transport makes the whole job run again
 * over a secured connection.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.bt.BTTransport;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.cups.RasterFile;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.transports.TransportIPP;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

public class DriverSplix extends DriverIJS {

	public DriverSplix(String printerName, String deviceName, Transport transport, Context context) {
		super(printerName, deviceName, transport, context);
	}

	@Override
	public boolean print(Vector<IPage> pagesSrc, int copies, IPrintCallback callback) {
		Result result = Result.OK;
		
		callback.start();
		
		Bitmap bm = null;
		int[] pixels = null;
		int mul = 1;

		if (drv_name == null) {
			result = Result.PRINTING_ERROR;
			ResultType rs = ResultType.ERROR_PRINTER_UNSUPPORTED;
			rs.setMessage(printerName);
			result.setType(rs);
			
			callback.finish(callback.needCancel() ? Result.CANCEL : result, pagesSrc.size(), 0);
			return true;
		}
		
		try {
			// Fields 0, 2 and 3 are used, so a name with fewer than four fields throws here and is
			// reported as an internal error.
			String[] params = drv_name.split("\\|");
			
			int resolutionH;
			int resolutionV;
			int paperWidth = 0;
			int paperHeight = 0;
			
			resolutionH = getContext().getHResolution();
			resolutionV = getContext().getVResolution();
			
			// Halving both axes keeps their ratio: 1200x600 becomes 600x300 after one pass.
			while (resolutionH > 600 || resolutionV > 600) {
				resolutionH = resolutionH / 2;
				resolutionV = resolutionV / 2;
			}
			if ((params[3].toLowerCase().indexOf("h470") >= 0) && transport.getClass().equals(BTTransport.class)) {
				// reduced resolution for this model over Bluetooth
				resolutionH = resolutionH / 3;
				if (resolutionH < 100) resolutionH = 100;
				resolutionV = resolutionV / 3;
				if (resolutionV < 100) resolutionV = 100;
			}
			// render at half resolution and let the raster writer scale it back up
			if (resolutionH > 400 && resolutionV > 400) {
				resolutionH = resolutionH / 2;
				resolutionV = resolutionV / 2;
				// Example: 600x600 becomes 300x300 with mul 2, so the page header declares twice
				// the rendered size and each stripe is scaled back up by the raster writer.
				mul = 2;
			}
			
			boolean isBigAllocHack = false;
			
			int sliceSize = 1024;
			
			// Tries slice heights of 1024, 512 and so on down to 8; a successful attempt breaks
			// out with sliceSize kept, and any failure halves it.
			while (sliceSize > 4) {
				Utils.freeMem();
				
				try {
					// Image area values are in points (1/72 inch); the top margin comes from paper
					// height minus area bottom, so the rectangle's vertical axis is measured from
					// the bottom. Example: an 18 pt left margin at 300 dpi gives 75 px.
					int l = getContext().getImageArea().left * resolutionH / 72;
					int r = (getContext().getPaperWidth() - getContext().getImageArea().right) * resolutionH / 72;
					int t = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * resolutionV / 72;
					int b = getContext().getImageArea().top * resolutionV / 72;
					
					paperWidth = getContext().getPaperWidth() * resolutionH / 72 - l - r;
					paperHeight = getContext().getPaperHeight() * resolutionV / 72 - t - b;
					
					// At width 2480 px, 2480*4*1024 is about 10 MB, below the 16 MB cap; a larger
					// size skips allocation and the loop halves the slice.
					int bmSize = paperWidth * 4 * sliceSize;
					if (bmSize < 16*1024*1024) {

						bm = Bitmap.createBitmap(paperWidth, sliceSize, Bitmap.Config.ARGB_8888);
						if (bm != null) {
							bm.getRowBytes();
							
							pixels = new int[paperWidth * sliceSize];
							
							// The extra buffer and the 1024x256 bitmap only check for spare
							// memory; the bitmap is recycled immediately and the buffer is
							// dropped.
							byte[] buf = new byte[65536];
							if (buf != null) {
								Bitmap bm2 = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (bm2 != null) {
									bm2.recycle();
									break;
								}
							}
						}
					}
					
				} catch (OutOfMemoryError e) {
					// bm is reset to null so that after the loop a null bm means every size
					// failed; if bm itself could not be allocated, the external byte count is
					// cleared at most once, for slices below 256.
					if (bm != null) {
						bm.recycle();
						bm = null;
					} else if (!isBigAllocHack && sliceSize < 256) {
						isBigAllocHack = true;
						Utils.clearExternalBytesAllocated();
					}
					pixels = null;
					
				}
				sliceSize = sliceSize / 2;
			}
			
			Utils.freeMem();
			
			if (bm == null) {
				result = Result.PRINTING_ERROR;
				ResultType rs = ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
				result.setType(rs);
			}
			
			if (result == Result.OK) {
				callback.startingPrintJob();
				
				if (transport instanceof TransportIPP) {
					((TransportIPP) transport).setLoginPass(login, password);
				}
				
				// Only the HTTP 426 branch below finishes an attempt without break or throw, so
				// that is the only way the job repeats.
				while (result == Result.OK) {
				
					File driver = new File(Utils.getFilesDirInt(params[0]), params[2]);
					File ppd = new File(Utils.getFilesDirExt(params[0]), "ppd" + File.separator + drv_params);
					
					String options = "";
					String[] prms;
					
					// Unlike the other settings, the paper parameters are not null-checked; all
					// comma-separated parameters end up space-joined into one argument.
					prms = ((Paper) getPaper().getValue()).drv_params.split("\\,");
					for (String prm : prms) {
						options += " " + prm;
					}
					if (printoutMode != null) {
						if (((PrintoutMode) printoutMode.getValue()).drv_params != null) {
							prms = ((PrintoutMode) printoutMode.getValue()).drv_params.split("\\,");
						} else {
							prms = new String[0];
						}
					} else {
						prms = new String[0];
					}
					
					for (String prm : prms) {
						options += " " + prm;
					}
					if (duplexMode != null) {
						if (((DuplexMode) duplexMode.getValue()).drv_params != null) {
							prms = ((DuplexMode) duplexMode.getValue()).drv_params.split("\\,");
						} else {
							prms = new String[0];
						}
					} else {
						prms = new String[0];
					}
					for (String prm : prms) {
						options += " " + prm;
					}
					if (tray != null) {
						if (((Tray) tray.getValue()).drv_params != null) {
							prms = ((Tray) tray.getValue()).drv_params.split("\\,");
						} else {
							prms = new String[0];
						}
					} else {
						prms = new String[0];
					}
					for (String prm : prms) {
						options += " " + prm;
					}
					options = options.trim();
					
					OutputStream out = transport.getOutputStream(false);
					
					// The driver is told one copy because copies are produced by looping below;
					// PPD points it at the description file, and it runs in its own directory.
					final Process process = Runtime.getRuntime().exec(
						new String[] {
							driver.getAbsolutePath(),
							"1", // job_id
							"android", // user
							"document", // title
							"1", // copies
							options
						},
						new String[] {
							"ANDROID_ROOT=/system",
							"ANDROID_DATA=/data",
							"PPD=" + ppd.getAbsolutePath()
						},
						driver.getParentFile()
					);

					// Interrupts any reader thread left from an earlier attempt before replacing
					// it.
					if (rd != null) { // sanity check
						rd.interrupt();
					}
					rd = new DriverIJS.DataReadThread();
					rd.start(process.getInputStream(), out);
					
					// A one-element array lets the stderr thread append lines that the catch block
					// below reads after the process is stopped.
					final String[] errorText = new String[1];
					
					new Thread() {
				        public void run() {
				            try {
				                DataInputStream dis = new DataInputStream(process.getErrorStream());
								while (true) {
									String line = dis.readLine();
									if (line == null)
										break;
									if (errorText[0] == null) {
										errorText[0] = line;
									} else {
										errorText[0] += "\n" + line;
									}
								}
				            } catch (Exception ex) {
				                ex.printStackTrace();
				                PrintersManager.reportThrowable(ex);
				            }
				        }
				    }.start();
				    
					OutputStream splixIn = process.getOutputStream();
					
					try {
						
						RasterFile f = new RasterFile(ppd, options);
						
						f.writeFileHeader(splixIn);
						
						// Copies form the outer loop, so every page is sent in order for each
						// copy.
						for (int xcopies = 0; xcopies < copies; xcopies++) {
							if (callback.needCancel()) break;
							for (int xpageIdx = 0; xpageIdx < pagesSrc.size(); xpageIdx++) {
								if (callback.needCancel()) break;
								callback.preparePage(xpageIdx);
								IPage xpage = pagesSrc.elementAt(xpageIdx);
								int y = 0;
								f.writePageHeader(splixIn, paperWidth * mul, paperHeight * mul);
								callback.sendingPage(xpageIdx, y);
								// Example: paperHeight 3300 with slice 1024 gives stripes of 1024,
								// 1024, 1024 and 228 rows.
								while (y < paperHeight) {
									int dy = paperHeight - y;
									if (dy > sliceSize) dy = sliceSize;
									if (bm != null) {
										bm.recycle();
										bm = null;
										Utils.freeMem();
									}
									try {
										bm = xpage.getBitmapFragment(new Rect(0, y, paperWidth, y + dy));
									} catch (OutOfMemoryError e) {
										Utils.freeMem();
										sliceSize = sliceSize / 2;
										if (sliceSize < 4) {
											throw new Exception(context.getString(R.string.error_oom));
										}
										continue;
									}
									bm.getPixels(pixels, 0, paperWidth, 0, 0, paperWidth, dy);
									f.writePageStripe(splixIn, pixels, y, dy, mul);
									y += dy;
									callback.sendingPage(xpageIdx, y * 100 / paperHeight);
								}
							}
						}
						// Closing stdin ends the driver's input; after it exits, waiting for the
						// reader thread ensures all output reached the transport before its
						// exception is checked.
						splixIn.close();
						process.waitFor();
						while (rd.isAlive()) {
							Thread.yield();
						}
						Exception ex = rd.getLastOutEx();
						if (ex != null) {
							throw ex; 
						}
					} catch (Exception ex) {
						process.destroy();
						while (rd.isAlive()) {
							Thread.yield();
						}
						// stderr text becomes the message unless the failure came from the reader
						// writing to the transport.
						if (errorText[0] != null && ex != rd.getLastOutEx()) {
							throw new Exception(errorText[0], ex);
						} else {
							throw ex;
						}
					}
					
					out.flush();
					
					try {
						String error = transport.checkErrors();
						if (error != null) {
							result = Result.PRINTING_ERROR;
							ResultType rs = ResultType.ERROR_TRANSPORT;
							rs.setMessage(error);
							result.setType(rs);
						}
						break;
					} catch (Exception e) {
						String msg = e.getMessage();
						// indexOf > 0 requires the code to follow other text; a 426 switches to a
						// secured connection and, after the finally closes the transport, the loop
						// sends the job again.
						if (msg != null && msg.indexOf("HTTP error 426") > 0 && transport instanceof TransportIPP && !((TransportIPP) transport).isSecured()) {
							((TransportIPP) transport).setSecured(true);
						} else if (msg != null && msg.indexOf("HTTP error 401") > 0) {
							result = Result.PRINTING_ERROR;
							ResultType rs = ResultType.ERROR_UNAUTHORIZED;
							rs.setMessage(e.getMessage());
							result.setType(rs);
							break;
						} else {
							throw e;
						}
					} finally {
						try {
							transport.close();
						} catch (Exception e) {
							result = Result.PRINTING_ERROR;
							ResultType rs = ResultType.ERROR_INTERNAL;
							rs.setMessage(e.getMessage());
							result.setType(rs);
						}
					}
				}
			}
		
		} catch (Exception e) {
			result = Result.PRINTING_ERROR;
			
			String msg = e.getMessage();
			ResultType rs = ResultType.ERROR_INTERNAL; 			
			// Connection failures are reported as an unreachable printer rather than an internal
			// error.
			if (msg != null && (msg.contains("failed to connect") || msg.contains("Connection timed out") || msg.contains("Host is down"))) {
				rs = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			rs.setMessage(msg);
			result.setType(rs);
			PrintersManager.reportThrowable(e);
		} finally {
			if (bm != null) bm.recycle();
		}
		
		// A pending cancel request is reported as CANCEL even when an error occurred.
		callback.finish(callback.needCancel() ? Result.CANCEL : result, pagesSrc.size(), 0);
		return true;
	}
}
