/*
 * Builds the option lists for one printer from a bundled ".dat" asset, then prints pages by
 * feeding them as RGB raster stripes to an external IJS server process through IjsJob. The
 * constructor parses the asset into paper, printout-mode, tray and duplex parameters. It also
 * records driverKey, extraOptions and environment, which print later uses to find the server
 * binary and set its job parameters. print renders each page in horizontal stripes, packs them to
 * 24-bit rows and sends them row by row, while a PumpThread copies the server's output to the
 * transport's stream. After each IJS call the driver spins until the pump is blocked on a read or
 * has ended, so server output is drained before more input is sent.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torrofen.printhand.ParameterIds;
import com.torrofen.printhand.R;
import com.torrofen.printservice.ErrorReporter;
import com.torrofen.printservice.PrintError;
import com.torrofen.printservice.PrintListener;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintStatus;
import com.torrofen.printservice.core.printerparameters.DuplexOption;
import com.torrofen.printservice.core.printerparameters.PaperSize;
import com.torrofen.printservice.core.printerparameters.PrintoutModeOption;
import com.torrofen.printservice.core.printerparameters.SelectParameter;
import com.torrofen.printservice.core.printerparameters.TrayOption;
import com.torrofen.printservice.core.transport.DirectTransport;
import com.torrofen.printservice.core.transport.ResumableTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.util.IjsJob;
import com.torrofen.printservice.util.MemoryManager;

import common.util.files.DriverFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * Printer driver whose option lists come from an asset and whose rendering is done by an IJS
 * server; driverKey stays null if parsing fails before it is set, which makes print report the
 * printer as unsupported.
 */
public class DriverIJS extends BaseDriver {

	/**
	 * Pump for the current job; shared with IJSException, whose message is read from its buffer.
	 */
	protected PumpThread ijsThread;
	/**
	 * "|"-separated: the asset's first line followed by the printer entry's first field without
	 * any ";" suffix; print uses field 0 for the binary directory, field 2 as the server file name
	 * and field 3 for the model check.
	 */
	protected String driverKey;
	/**
	 * Comma-separated key=value pairs sent as job parameters after the fixed ones; null when there
	 * are none.
	 */
	protected String extraOptions;

	/**
	 * Formats inch values for generated paper options; the US symbols keep the decimal separator a
	 * dot in every locale, e.g. 595 points gives "8.26".
	 */
	private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/**
	 * Failure reported by the IJS server or the pump; its message is built lazily from the pump's
	 * unflushed output.
	 */
	protected class IJSException extends Exception {

		public IJSException() {
			super();
		}

		/**
		 * Reports the cause and prints its trace, but the cause is not attached to this exception.
		 */
		public IJSException(Exception e) {
			this();
			e.printStackTrace();
			ErrorReporter.report(e);
		}

		/**
		 * Spins until the pump thread ends, then turns the bytes still in its buffer into the
		 * message; output already written to the transport is not part of it, since flushBuffer
		 * resets bufferLength to 0.
		 */
		@Override
		public String getMessage() {
			while (ijsThread.isAlive()) {
				Thread.yield();
			}
			synchronized (ijsThread) {
				String errorMsg = new String(ijsThread.buffer, 0, ijsThread.bufferLength);
				return errorMsg.length() > 0 ? "IJS Error: " + errorMsg : "IJS Error";
			}
		}

	}

	/**
	 * Parses the asset in a fixed order of blank-line-terminated blocks: driver name, a skipped
	 * line, printer entries, then paper, tray, mode and duplex line tables. The chosen printer
	 * entry holds, split on "|", a model field, one "ranges;default" field per option kind and an
	 * optional field of extra options. Any parse exception is reported and stops parsing, but
	 * parameters already filled are still registered at the end.
	 */
	public DriverIJS(String handle, String manufacturer, Transport transport, Context context) {
		super(handle, manufacturer, transport, context);

		int pos = manufacturer.indexOf(" series");
		// The number after the last "|" in the handle, e.g. a handle ending in "|5" gives 5.
		int printerIndex = Integer.parseInt(handle.substring(handle.lastIndexOf("|") + 1));

		SelectParameter paper = new SelectParameter(context, "paper",
				R.string.parameter_paper, true);
		SelectParameter tray = new SelectParameter(context, "tray",
				R.string.parameter_tray, false);
		SelectParameter printoutMode = new SelectParameter(context,
				"printoutmode", R.string.parameter_printoutmode, false);
		SelectParameter duplexMode = new SelectParameter(context, "duplexmode",
				R.string.parameter_duplexmode, false);

		try {

			// ==============================================================================================================
			// Reading ijs file
			// ==============================================================================================================

			AssetManager am = context.getAssets();
			// The asset name is the handle text before the first "|" plus ".dat".
			InputStream in = am.open(handle.substring(0, handle.indexOf("|")) + ".dat");
			InputStreamReader isr = new InputStreamReader(in);
			BufferedReader br = new BufferedReader(isr, 8192);
			String line;
			String driverName = br.readLine();
			// The second line is not used.
			br.readLine();
			String mnftr = null;
			// Reads up to printerIndex - 2 printer lines, stopping early at a blank line or end of
			// file, and keeps the last one in mnftr; e.g. printerIndex 4 reads two lines, and with
			// printerIndex 2 or less no line is read.
			for (int i = printerIndex - 1; (i -= 1) > 0 && (mnftr = br
					.readLine()) != null && mnftr.length() > 0;)
				;
			// Skips the rest of the printer block so the next read starts the paper table.
			while ((line = br.readLine()) != null && line.length() > 0) {
			}
			Vector<String> paperLines = new Vector<String>();
			while ((line = br.readLine()) != null && line.length() > 0) {
				paperLines.add(line);
			}
			Vector<String> trayLines = new Vector<String>();
			while ((line = br.readLine()) != null && line.length() > 0) {
				trayLines.add(line);
			}
			Vector<String> modesLines = new Vector<String>();
			while ((line = br.readLine()) != null && line.length() > 0) {
				modesLines.add(line);
			}
			Vector<String> duplexLines = new Vector<String>();
			while ((line = br.readLine()) != null && line.length() > 0) {
				duplexLines.add(line);
			}
			String[] driverNameArray = driverName.split("\\|");
			String[] ijsLineArray = mnftr.split("\\|");
			int semicolonPos = ijsLineArray[0].indexOf(";");
			// e.g. a model field "X;Y" contributes only "X".
			driverKey = driverName + "|" + (semicolonPos < 0 ? ijsLineArray[0] : ijsLineArray[0].substring(0, semicolonPos));
			// For Gutenprint drivers STP_VERSION is the second name field with trailing characters
			// above '9' removed, e.g. "5.2.9a" becomes "5.2.9"; STP_DATA_PATH points the server at
			// the driver's data directory.
			if (driverName.indexOf("gutenprint") >= 0) {
				int pos2 = driverNameArray[1].length() - 1;
				while (driverNameArray[1].charAt(pos2) > '9') {
					pos2--;
				}
				extraOptions = "STP_VERSION=" + driverNameArray[1].substring(0, pos2 + 1);
				environment = new String[] { "STP_DATA_PATH=" + DriverFiles.getDataDir(context, driverNameArray[0]).getAbsolutePath() };
			} else {
				extraOptions = null;
				environment = null;
			}
			// A sixth field, if present, is appended to the extra options after a comma.
			if (ijsLineArray.length > 5) {
				if (extraOptions != null) {
					extraOptions += "," + ijsLineArray[5];
				} else {
					extraOptions = ijsLineArray[5];
				}
			}
			br.close();
			String[] resolutions;
			String[] papers;
			String[] trays;
			String[] duplexModes;

			// ==============================================================================================================
			// Load paper sizes
			// ==============================================================================================================

			semicolonPos = ijsLineArray[1].indexOf(";");
			// The field format is "ranges;default"; the default index counts over all values added
			// so far in order, not over table line numbers.
			int defaultIndex = Integer.parseInt(ijsLineArray[1]
					.substring(semicolonPos + 1));
			String list = ijsLineArray[1].substring(0, semicolonPos);
			if (list.length() == 0) {
				papers = new String[0];
			} else {
				papers = list.split("\\,");
			}
			PaperSize a4 = null;
			PaperSize letter = null;
			PaperSize def = null;

			// ==============================================================================================================
			// Add paper sizes
			// ==============================================================================================================

			int n = 0;
			for (int i = 0; i < papers.length; i++) {
				String paperRaw;
				String paperDisplayName;
				int startPaper = papers[i].indexOf("-");
				int paperFrom = Integer
						.parseInt(startPaper < 0 ? papers[i]
								: (papers[i].substring(0, startPaper)));
				int paperTo = Integer
						.parseInt(startPaper < 0 ? papers[i]
								: (papers[i].substring(startPaper + 1)));
				for (int j = paperFrom; j <= paperTo; j++) {
					String[] temp;
					float w;
					float h;
					RectF margin;
					int paperType = 0;

					// ==============================================================================================================
					// Parse paper parameters
					// ==============================================================================================================

					temp = paperLines.get(j).split("\\|");
					// Paper line fields, split on "|": raw id, display name, "width height" in
					// points, four margin numbers, and optional driver options.
					paperRaw = temp[0];
					String[] pageSize = temp[2].split("\\ ");
					w = Float.parseFloat(pageSize[0]);
					h = Float.parseFloat(pageSize[1]);
					String[] marginArray = temp[3].split("\\ ");
					margin = new RectF(Float.parseFloat(marginArray[0]),
							Float.parseFloat(marginArray[1]),
							Float.parseFloat(marginArray[2]),
							Float.parseFloat(marginArray[3]));
					// The second and fourth margin numbers are measured from the bottom edge and
					// are flipped to top-based values; e.g. height 842 with margins "18 30 577
					// 800" gives Rect(18, 42, 577, 812).
					Rect margins = new Rect(Math.round(margin.left), Math
							.round(h - margin.bottom), Math
							.round(margin.right), Math.round(h
							- margin.top));
					paperDisplayName = temp[1];
					// Looks up a static int field on ParameterIds named "paper_" plus the display
					// name lowercased, with parentheses and hyphens removed and space runs turned
					// into "_", e.g. "A4 (Borderless)" gives paper_a4_borderless; a missing field
					// leaves paperType at 0.
					try {
						Field localName = ParameterIds.class.getField("paper_"
								+ paperDisplayName.toLowerCase()
										.replaceAll("\\(|\\)|\\-", "")
										.replaceAll("\\ +", "_"));
						paperType = localName.getInt(null);
					} catch (Exception ex) {
					}

					// ==============================================================================================================
					// Add new paper
					// ==============================================================================================================

					PaperSize pagesize;
					// A zero paperType builds the size from the display text, otherwise from the
					// resource id; when no options field exists both branches use "PaperSize=WxH"
					// in inches, e.g. 612 x 792 points gives "PaperSize=8.50x11.00".
					if (paperType == 0) {

						// ==============================================================================================================
						// If paper is unknown
						// ==============================================================================================================

						pagesize = new PaperSize(context, paperRaw,
								paperDisplayName, Math.round(w),
								Math.round(h),
								margins,
								temp.length > 4 ? temp[4] : "PaperSize="
										+ twoDecimalFormat.format(w / 72.0d)
										+ "x" + twoDecimalFormat.format(h / 72.0d));
					} else {

						// ==============================================================================================================
						// If paper is known
						// ==============================================================================================================

						pagesize = new PaperSize(context, paperRaw, paperType,
								Math.round(w), Math.round(h),
								margins,
								temp.length > 4 ? temp[4] : "PaperSize="
										+ twoDecimalFormat.format(w / 72.0d)
										+ "x" + twoDecimalFormat.format(h / 72.0d));
					}
					if (pagesize.getId().equalsIgnoreCase("a4")) {
						a4 = pagesize;
					}
					if (pagesize.getId().equalsIgnoreCase("letter")) {
						letter = pagesize;
					}
					if (defaultIndex == n) {
						def = pagesize;
					}
					paper.addValue(pagesize);
					n++;
				}
			}

			// ==============================================================================================================
			// Choose the default paper when both A4 and Letter are available
			// ==============================================================================================================

			paper.sortValues();
			// When both A4 and Letter exist, pickDefaultPaper decides instead of the file's
			// default index.
			if (a4 != null && letter != null) {
				def = pickDefaultPaper(a4, letter);
			}

			// ==============================================================================================================
			// Select default paper
			// ==============================================================================================================

			paper.selectValue(def);
			// A failure here is only reported, so tray and mode parsing still run.
			try {
				paper.setValue(def, false);
			} catch (Exception ex) {
				ErrorReporter.report(ex);
			}

			// ==============================================================================================================
			// Add tray options
			// ==============================================================================================================

			semicolonPos = ijsLineArray[2].indexOf(";");
			// Trays use the same "ranges;default" scheme; tray lines hold id, display name and
			// driver options.
			defaultIndex = Integer.parseInt(ijsLineArray[2]
					.substring(semicolonPos + 1));
			list = ijsLineArray[2].substring(0, semicolonPos);
			if (list.length() == 0) {
				trays = new String[0];
			} else {
				trays = list.split("\\,");
			}
			n = 0;
			for (int i = 0; i < trays.length; i++) {
				int traySetFrom;
				int traySetTo;
				int startTray = trays[i].indexOf("-");
				traySetFrom = Integer.parseInt(startTray < 0 ? trays[i]
						: (trays[i].substring(0, startTray)));
				traySetTo = Integer.parseInt(startTray < 0 ? trays[i]
						: (trays[i].substring(startTray + 1)));
				for (int j = traySetFrom; j <= traySetTo; j++) {
					String[] temp = trayLines.get(j).split("\\|");
					String trayDisplayName = temp[1];
					int trayIcon = 0;
					// The same name mangling without a prefix; 0 means no matching field, so the
					// option is built from the display text.
					try {
						Field localName = ParameterIds.class.getField(trayDisplayName
								.toLowerCase().replaceAll("\\(|\\)|\\-", "")
								.replaceAll("\\ +", "_"));
						trayIcon = localName.getInt(null);
					} catch (Exception ex) {
					}
					TrayOption trayValue;
					if (trayIcon == 0) {
						trayValue = new TrayOption(context, temp[0],
								trayDisplayName, temp[2]);
					} else {
						trayValue = new TrayOption(context, temp[0], trayIcon,
								temp[2]);
					}
					tray.addValue(trayValue);
					if (defaultIndex == n) {
						tray.selectValue(trayValue);
						try {
							tray.setValue(trayValue, false);
						} catch (Exception ex) {
							ErrorReporter.report(ex);
						}
					}
					n += 1;
				}
			}

			// ==============================================================================================================
			// Add printout modes
			// ==============================================================================================================

			semicolonPos = ijsLineArray[3].indexOf(";");
			// Mode lines hold id, display name, a third field that gets "300" when empty, and
			// driver options.
			defaultIndex = Integer.parseInt(ijsLineArray[3]
					.substring(semicolonPos + 1));
			list = ijsLineArray[3].substring(0, semicolonPos);
			if (list.length() == 0) {
				resolutions = new String[0];
			} else {
				resolutions = list.split("\\,");
			}
			n = 0;
			for (int i = 0; i < resolutions.length; i++) {
				int modeFrom;
				int modeTo;
				int startMode = resolutions[i].indexOf("-");
				modeFrom = Integer.parseInt(startMode < 0 ? resolutions[i]
						: resolutions[i].substring(0, startMode));
				modeTo = Integer.parseInt(startMode < 0 ? resolutions[i]
						: resolutions[i].substring(startMode + 1));
				for (int j = modeFrom; j <= modeTo; j++) {
					String[] temp = modesLines.get(j).split("\\|");
					if (temp[2].length() == 0) {
						temp[2] = "300";
					}
					String modeDisplayName = temp[1];
					int modesIcon = 0;
					try {
						Field localName = ParameterIds.class.getField(modeDisplayName
								.toLowerCase().replaceAll("\\(|\\)|\\-", "")
								.replaceAll("\\ +", "_"));
						modesIcon = localName.getInt(null);
					} catch (Exception ex) {
					}
					PrintoutModeOption modeValue;
					if (modesIcon == 0) {
						modeValue = new PrintoutModeOption(context, temp[0],
								modeDisplayName, temp[2], temp[3]);
					} else {
						modeValue = new PrintoutModeOption(context, temp[0],
								modesIcon, temp[2], temp[3]);
					}
					printoutMode.addValue(modeValue);
					if (defaultIndex == n) {
						printoutMode.selectValue(modeValue);
						try {
							printoutMode.setValue(modeValue, false);
						} catch (Exception ex) {
							ErrorReporter.report(ex);
						}
					}
					n += 1;
				}
			}

			// ==============================================================================================================
			// Add duplex modes
			// ==============================================================================================================

			semicolonPos = ijsLineArray[4].indexOf(";");
			// Duplex lines use the same scheme: id, display name and driver options.
			defaultIndex = Integer.parseInt(ijsLineArray[4]
					.substring(semicolonPos + 1));
			list = ijsLineArray[4].substring(0, semicolonPos);
			if (list.length() == 0) {
				duplexModes = new String[0];
			} else {
				duplexModes = list.split("\\,");
			}
			n = 0;
			for (int i = 0; i < duplexModes.length; i++) {
				int sidedFrom;
				int sidedTo;
				int startSided = duplexModes[i].indexOf("-");
				sidedFrom = Integer
						.parseInt(startSided < 0 ? duplexModes[i]
								: (duplexModes[i].substring(0, startSided)));
				sidedTo = Integer
						.parseInt(startSided < 0 ? duplexModes[i]
								: (duplexModes[i].substring(startSided + 1)));
				for (int j = sidedFrom; j <= sidedTo; j++) {
					String[] temp = duplexLines.get(j).split("\\|");
					String duplexDisplayName = temp[1];
					int duplexIcon = 0;
					try {
						Field localName = ParameterIds.class.getField(duplexDisplayName
								.toLowerCase().replaceAll("\\(|\\)|\\-", "")
								.replaceAll("\\ +", "_"));
						duplexIcon = localName.getInt(null);
					} catch (Exception ex) {
					}
					DuplexOption duplexValue;
					if (duplexIcon == 0) {
						duplexValue = new DuplexOption(context, temp[0],
								duplexDisplayName, false, temp[2]);
					} else {
						duplexValue = new DuplexOption(context, temp[0],
								duplexIcon, false, temp[2]);
					}
					duplexMode.addValue(duplexValue);
					if (defaultIndex == n) {
						duplexMode.selectValue(duplexValue);
						try {
							duplexMode.setValue(duplexValue, false);
						} catch (Exception ex) {
							ErrorReporter.report(ex);
						}
					}
					n += 1;
				}
			}

		} catch (Exception ex) {
			ErrorReporter.report(ex);
			ex.printStackTrace();
		}

		// ==============================================================================================================
		// Add parameters
		// ==============================================================================================================

		if (paper.getValuesList().size() > 0) {
			// Parameters are only registered when they have values, in the order paper, printout
			// mode, tray, duplex.
			addParameter(paper);
		}
		if (printoutMode.getValuesList().size() > 0) {
			addParameter(printoutMode);
		}
		if (tray.getValuesList().size() > 0) {
			addParameter(tray);
		}
		if (duplexMode.getValuesList().size() > 0) {
			addParameter(duplexMode);
		}

	}

	/**
	 * Environment for the IJS server process; set only for Gutenprint drivers, otherwise null.
	 */
	String[] environment;

	/**
	 * Reports progress through printListener: start first and finish last, with CANCEL whenever
	 * cancellation was requested, otherwise the computed result. Pages are sent copies times in
	 * order.
	 */
	@Override
	public void print(Vector<PrintPage> pages, int copies,
			PrintListener printListener) {

		PrintStatus result = PrintStatus.OK;
		printListener.start();
		int countPrinted = 0;
		if (driverKey != null) {

			int countRequested = pages.size();

			// Stripe height in pixel rows; halved on allocation failure both during the search
			// below and while rendering.
			int rowPixelBuffer = 1024;
			Bitmap bitmap = null;
			OutputStream outputStream = null;
			try {
				int resX = getPrintSettings().getHResolution();
				int resY = getPrintSettings().getVResolution();
				String[] localDriverKey = driverKey.split("\\|");
				// Halves both resolutions together until neither exceeds 600, e.g. 1200x1200 gives
				// 600x600 and 2400x1200 gives 600x300.
				while (resX > 600 || resY > 600) {
					resX /= 2;
					resY /= 2;
				}
				// For models matching "h470" on a direct transport each resolution is divided by
				// three with a floor of 100, e.g. 600 becomes 200 and 240 becomes 100.
				if (localDriverKey[3].toLowerCase().indexOf("h470") >= 0
						&& transport.getClass().equals(
								DirectTransport.class)) {
					resX /= 3;
					resX = resX < 100 ? 100 : resX;
					resY /= 3;
					if (resY < 100) {
						resY = 100;
					}
				}
				byte[] buffer = null;
				int pixelBufferRowBytes = 0;
				int left = 0;
				int right = 0;
				int top = 0;
				int bottom = 0;
				int width = 0;
				int height = 0;
				// find a stripe height whose bitmap and row buffer fit into memory
				while (rowPixelBuffer > 4) {

					MemoryManager.collectGarbage();

					// Margins and printable size are converted from points to pixels at res/72;
					// e.g. a 612-point width at 300 dpi is 2550 pixels before the left and right
					// margins are subtracted.
					left = getPrintSettings().getImageArea().left * resX / 72;
					right = (getPrintSettings().getPaperWidth() - getPrintSettings().getImageArea().right) * resX / 72;
					top = getPrintSettings().getImageArea().top * resY / 72;
					bottom = (getPrintSettings().getPaperHeight() - getPrintSettings().getImageArea().bottom) * resY / 72;
					width = getPrintSettings().getPaperWidth() * resX / 72 - left - right;
					height = getPrintSettings().getPaperHeight() * resY / 72 - top - bottom;

					// Skips sizes whose ARGB stripe would reach 16 MiB; e.g. width 5000 fails at
					// 1024 rows (20,480,000 bytes) and passes at 512. The loop tries 1024 down to
					// 8 rows, and if all fail bitmap stays null.
					if (width * 4 * rowPixelBuffer < 16777216) {
						try {
							bitmap = Bitmap.createBitmap(width, rowPixelBuffer, Bitmap.Config.ARGB_8888);
							if (bitmap != null) {
								pixelBufferRowBytes = bitmap.getRowBytes();
								buffer = new byte[pixelBufferRowBytes * rowPixelBuffer];
								// A further 1024x256 bitmap is allocated as a headroom check; only
								// if it also succeeds does the search stop.
								Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
								if (test != null) {
									test.recycle();
									break;
								}
							}
						} catch (OutOfMemoryError e) {
						}
					}

					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					buffer = null;
					rowPixelBuffer /= 2;
				}

				try {

					MemoryManager.collectGarbage();
					// A null bitmap means no stripe size fit, so nothing is sent.
					if (bitmap == null) {
						result = PrintStatus.PRINTING_ERROR;
						result.setError(PrintError.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
					}
					if (result == PrintStatus.OK) {

						printListener.startingPrintJob();
						if (transport instanceof ResumableTransport) {
							((ResumableTransport) transport).setJobInfo(jobName,
									jobOwner);
						}

						// Runs once; the only repeat is the continue after an HTTP 426 response,
						// which reruns the whole job over a secure connection.
						while (result == PrintStatus.OK) {

							outputStream = transport.getOutputStream(false);

							// Fixed parameters describe the raster sent below: three 8-bit RGB
							// channels, the printable size in pixels and the reduced resolution.
							String[] locs = new String[] {
									"OutputFD=2",
									"NumChan=3",
									"BitsPerSample=8",
									"ColorSpace=DeviceRGB",
									"Width=" + String.valueOf(width),
									"Height=" + String.valueOf(height),
									"Dpi=" + resX + "x" + resY,
									};

							// Each item must be key=value; parts[1] is the text between the first
							// and any second "=".
							String[] extraLocs = extraOptions != null ? extraOptions.split("\\,") : new String[0];

							String[] mediaOptionsArray;
							// Paper options come from the selected paper; mode, duplex and tray
							// options are used only when the parameter exists and has options.
							mediaOptionsArray = ((PaperSize) getPrintSettings().getPaper()
									.getValue()).options.split("\\,");

							String[] tsMode = new String[0];
							SelectParameter tsModeParam = getPrintSettings().getParameter(
									"printoutmode");
							if (tsModeParam != null
									&& ((PrintoutModeOption) tsModeParam
											.getValue()).options != null) {
								tsMode = ((PrintoutModeOption) tsModeParam
										.getValue()).options.split("\\,");
							}

							String[] duplexMode = new String[0];
							SelectParameter duplexModeParam = getPrintSettings().getParameter(
									"duplexmode");
							if (duplexModeParam != null
									&& ((DuplexOption) duplexModeParam
											.getValue()).options != null) {
								duplexMode = ((DuplexOption) duplexModeParam
										.getValue()).options.split("\\,");
							}
							String[] traySource = new String[0];
							SelectParameter traySourceParam = getPrintSettings().getParameter(
									"tray");
							if (traySourceParam != null
									&& ((TrayOption) traySourceParam.getValue()).options != null) {
								traySource = ((TrayOption) traySourceParam
										.getValue()).options.split("\\,");
							}

							// The server binary is file localDriverKey[2] in the bin directory for
							// driver localDriverKey[0].
							File environmentFilesDir = DriverFiles.getBinDir(context,
									localDriverKey[0]);
							File ijsFile = new File(environmentFilesDir,
									localDriverKey[2]);
							IjsJob ijs = new IjsJob(ijsFile, environment);

							// Interrupts a pump left from an earlier pass before replacing it.
							if (ijsThread != null) {
								ijsThread.interrupt();
							}

							boolean strip = transport.getAddress()
									.startsWith("bjnp://");

							ijsThread = new PumpThread(strip);
							ijsThread.attach(ijs.output, outputStream);

							try {
								// Call order used here: open, ping, beginJob, setParam for each
								// pair, then per page beginPage, sendData per row and endPage,
								// then endJob and close; any false return aborts with
								// IJSException.
								if (!ijs.open()) {
									throw new IJSException();
								}
								if (!ijs.ping()) {
									throw new IJSException();
								}

								if (!ijs.beginJob(0)) {
									throw new IJSException();
								}

								for (String s : locs) {
									String[] parts = s.split("\\=");
									if (!ijs.setParam(0, parts[0], parts[1])) {
										throw new IJSException();
									}
								}

								for (String s : extraLocs) {
									String[] parts = s.split("\\=");
									if (!ijs.setParam(0, parts[0], parts[1])) {
										throw new IJSException();
									}
								}

								for (int i = 0; i < tsMode.length; i++) {
									if (!tsMode[i].equals("")) {
										String[] parts = tsMode[i].split("\\=");
										// Quality:SpeedMech entries of the mode options are never
										// sent.
										if (!"Quality:SpeedMech".equals(parts[0])) {
											if (!ijs.setParam(0, parts[0],
													parts[1])) {
												throw new IJSException();
											}
										}
									}
								}

								for (int i = 0; i < duplexMode.length; i++) {
									if (!duplexMode[i].equals("")) {
										String[] parts = duplexMode[i].split("\\=");
										if (!ijs.setParam(0, parts[0],
												parts[1])) {
											throw new IJSException();
										}
									}
								}

								for (int i = 0; i < traySource.length; i++) {
									if (!traySource[i].equals("")) {
										String[] parts = traySource[i].split("\\=");
										if (!ijs.setParam(0, parts[0],
												parts[1])) {
											throw new IJSException();
										}
									}
								}

								for (int i = 0; i < mediaOptionsArray.length; i++) {
									if (!mediaOptionsArray[i].equals("")) {
										String[] parts = mediaOptionsArray[i].split("\\=");
										if (!ijs.setParam(0, parts[0],
												parts[1])) {
											throw new IJSException();
										}
									}
								}

								// Cancellation is checked before each copy and each page;
								// countPrinted counts pages across all copies.
								for (int copy = 0; copy < copies
										&& !printListener.needCancel(); copy++) {
									for (int printedCount = 0; printedCount < countRequested
											&& !printListener.needCancel(); printedCount++) {

										printListener.preparePage(printedCount);
										PrintPage page = pages.elementAt(printedCount);

										if (!ijs.beginPage()) {
											throw new IJSException();
										}

										// Waits until the pump is blocked reading, meaning the
										// server has no more output for now, or has ended; an
										// ended pump with a recorded write error rethrows it here.
										// The same pattern follows each sendData and endPage.
										while (ijsThread.isAlive()) {
											if (ijsThread.isStalled()) {
												break;
											}
											Thread.yield();
										}
										if (!ijsThread.isAlive()) {
											Exception ex = ijsThread.takeError();
											if (ex != null) {
												throw ex;
											}
										}

										printListener.sendingPage(printedCount, 0);
										// The page is fetched in stripes of at most rowPixelBuffer
										// rows from the printable area, offset by the margins.
										for (int y = 0; y < height;) {

											int lines = height - y;
											lines = lines > rowPixelBuffer ? rowPixelBuffer
													: lines;

											// The previous stripe, or the probe bitmap from the
											// search, is recycled first so only one stripe is
											// held.
											if (bitmap != null) {
												bitmap.recycle();
												bitmap = null;
												MemoryManager.collectGarbage();
											}
											try {
												bitmap = page.getBitmap(new Rect(left, y
														+ top, left + width, y + top + lines));
											} catch (OutOfMemoryError e) {
												MemoryManager.collectGarbage();
												rowPixelBuffer /= 2;
												if (rowPixelBuffer < 4) {
													throw new Exception(
															context.getString(R.string.error_oom));
												}
												buffer = new byte[pixelBufferRowBytes
														* rowPixelBuffer];
												continue;
											}
											bitmap.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
											// pack ARGB_8888 rows into RGB rows in place
											int bytePacked = bitmap.getWidth() * 3;
											int newOffset = bitmap.getRowBytes() - bitmap.getWidth() * 4;
											int memOffset = 0;
											int lineOffset;
											for (lineOffset = 0; lineOffset < lines; lineOffset++) {
												int pixelOffset = 0;
												while (true) {
													buffer[pixelOffset] = buffer[memOffset];
													pixelOffset++;
													memOffset++;
													buffer[pixelOffset] = buffer[memOffset];
													pixelOffset++;
													memOffset++;
													buffer[pixelOffset] = buffer[memOffset];
													pixelOffset++;
													memOffset++;
													memOffset++;
													if (pixelOffset >= bytePacked) {
														break;
													}
												}
												memOffset += newOffset;
												int realRowLength = pixelOffset;

												// Each packed row is sent as its own chunk of width
												// * 3 bytes.
												if (!ijs.sendData(0, buffer, 0,
														realRowLength)) {
													throw new IJSException();
												}
												while (ijsThread.isAlive()) {
													if (ijsThread.isStalled()) {
														break;
													}
													Thread.yield();
												}
												if (!ijsThread.isAlive()) {
													Exception ex = ijsThread.takeError();
													if (ex != null) {
														throw ex;
													}
												}
											}
											y += lines;
											// Progress in percent of the page, e.g. 512 of 2048
											// rows gives 25.
											printListener.sendingPage(printedCount, y * 100 / height);
										}
										if (!ijs.endPage()) {
											throw new IJSException();
										}

										while (ijsThread.isAlive()) {
											if (ijsThread.isStalled()) {
												break;
											}
											Thread.yield();
										}
										if (!ijsThread.isAlive()) {
											Exception ex = ijsThread.takeError();
											if (ex != null) {
												throw ex;
											}
										}
										// A page is counted and released only after endPage
										// succeeded.
										countPrinted++;
										page.release();
									}
								}

								printListener.finishingPrintJob();
								if (!ijs.endJob(0)) {
									throw new IJSException();
								}
								// After endJob it waits for the pump to block or end before
								// closing.
								while (ijsThread.isAlive() && !ijsThread.isStalled()) {
									Thread.yield();
								}
								if (!ijsThread.isAlive()) {
									Exception ex = ijsThread.takeError();
									if (ex != null) {
										throw ex;
									}
								}
								// A failing close and a nonzero server exit code both abort; the
								// last loop waits for the pump to drain the remaining output and
								// end, then rethrows any write error it recorded.
								if (!ijs.close()) {
									throw new IJSException();
								}
								if (ijs.getExitCode() != 0) {
									throw new IJSException();
								}
								while (ijsThread.isAlive()) {
									Thread.yield();
								}
								Exception pumpError = ijsThread.takeError();
								if (pumpError != null) {
									throw pumpError;
								}
							} catch (Exception ex) {

								// On failure the output stream is closed and the server destroyed.
								// The pump's own error, or anything other than an IOException or a
								// "Broken pipe" message, is rethrown as is; those two are wrapped
								// so the message shows the server's leftover output.
								try {
									outputStream.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									ijs.destroy();
								} catch (Exception e) {
									e.printStackTrace();
								}
								Exception pex = ijsThread.takeError();
								if (ex == pex
										|| (!(ex instanceof IOException) && !"Broken pipe"
												.equals(ex.getMessage()))) {
									throw ex;
								}
								throw new IJSException(ex);
							}

							// After a successful run the output is flushed and any transport error
							// message becomes a transport error status.
							outputStream.flush();

							try {
								String transportError = transport.getErrorMessage();
								if (transportError != null) {
									result = PrintStatus.PRINTING_ERROR;
									PrintError error = PrintError.ERROR_TRANSPORT;
									error.setMessage(transportError);
									result.setError(error);
								}
							} catch (Exception ex) {
								String message = ex.getMessage();
								// HTTP 426 on a non-secure resumable transport restarts the loop,
								// after the finally block has closed the transport; HTTP 401
								// becomes an unauthorized error; anything else is rethrown.
								// indexOf > 0 also rejects a code at the very start of the
								// message.
								if (message != null
										&& message.indexOf("HTTP error 426") > 0
										&& transport instanceof ResumableTransport
										&& !((ResumableTransport) transport).isSecure()) {
									// retry the whole job over a secure connection
									((ResumableTransport) transport).setSecure(true);
									continue;
								}
								if (message == null
										|| message.indexOf("HTTP error 401") <= 0) {
									throw ex;
								}
								result = PrintStatus.PRINTING_ERROR;
								PrintError unauthorized = PrintError.ERROR_UNAUTHORIZED;
								unauthorized.setMessage(ex.getMessage());
								result.setError(unauthorized);
								break;
							} finally {
								// Runs on every exit from the try, including the 426 retry; a
								// close failure replaces the result with an internal error.
								try {
									transport.close();
								} catch (Exception closeError) {
									result = PrintStatus.PRINTING_ERROR;
									PrintError error = PrintError.ERROR_INTERNAL;
									error.setMessage(closeError.getMessage());
									result.setError(error);
								}
							}
							break;
						}
					}
				} finally {
					// Recycles the last stripe bitmap on every exit.
					if (bitmap != null) {
						bitmap.recycle();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				result = PrintStatus.PRINTING_ERROR;
				String msg = ex.getMessage();
				PrintError errorId = PrintError.ERROR_INTERNAL;
				// Connection failure texts map to the off-network error; everything else becomes
				// an internal error carrying the message.
				if (msg != null
						&& (msg.contains("failed to connect")
								|| msg.contains("Connection timed out") || msg
								.contains("Host is down"))) {
					errorId = PrintError.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
				}
				errorId.setMessage(msg);
				result.setError(errorId);
				ErrorReporter.report(ex);

			}
		} else {
			// Without a driverKey the printer is reported unsupported, with the model as message.
			result = PrintStatus.PRINTING_ERROR;
			PrintError error = PrintError.ERROR_PRINTER_UNSUPPORTED;
			error.setMessage(printerModel);
			result.setError(error);
		}
		printListener.finish(printListener.needCancel() ? PrintStatus.CANCEL : result, pages.size(), countPrinted);
	}

	/**
	 * Copies an input stream to an output stream on its own thread through an 8192-byte buffer,
	 * recording when it enters each blocking read so the driver can tell when it waits for input.
	 */
	static class PumpThread extends Thread {
		InputStream i;
		OutputStream o;
		Exception e;
		final byte[] buffer = new byte[8192];
		int bufferLength = 0;
		boolean strip;

		public PumpThread(boolean strip) {
			this.strip = strip;
		}

		/**
		 * reading and start are shared with isStalled under the thread's monitor.
		 */
		boolean reading;
		long start;

		/**
		 * The read is bracketed so isStalled sees whether the thread is blocked and since when.
		 */
		int read(byte[] buffer) throws IOException {
			synchronized (this) {
				reading = true;
				start = System.currentTimeMillis();
			}
			int n = i.read(buffer);
			synchronized (this) {
				reading = false;
			}
			return n;
		}

		/**
		 * Sets both streams and starts the thread, so it can be called only once per instance.
		 */
		public void attach(InputStream i, OutputStream o) {
			this.i = i;
			this.o = o;
			start();
		}

		/**
		 * Writes the buffered bytes and empties the buffer; on failure it stores the exception for
		 * takeError and returns false, leaving bufferLength unchanged.
		 */
		boolean flushBuffer() {
			try {

				if (strip) {
					// write and flush separately before each "ESC [ K" command and each "<?xml " header
					final int skip = 5;
					int start = 0;
					for (int i = 0; i < bufferLength; i++) {
						// A match needs the full six-byte pattern inside the buffer, so a pattern
						// at the very end or split across two fills gets no separate write. Each
						// match writes and flushes the bytes before it, so the match opens a new
						// write.
						if (buffer[i] == 0x1B && i + skip < bufferLength
								&& buffer[i + 1] == '[' && buffer[i + 2] == 'K'
								&& buffer[i + 3] == 2 && buffer[i + 4] == 0
								&& buffer[i + skip] == 0) {
							if (start < i) {
								o.write(buffer, start, i - start);
								o.flush();
							}
							start = i;
							continue;
						}
						if (buffer[i] == '<' && i + skip < bufferLength
								&& buffer[i + 1] == '?' && buffer[i + 2] == 'x'
								&& buffer[i + 3] == 'm' && buffer[i + 4] == 'l'
								&& buffer[i + skip] == ' ') {
							if (start < i) {
								o.write(buffer, start, i - start);
								o.flush();
							}
							start = i;
							continue;
						}
					}
					// The tail is written without a flush.
					if (start < bufferLength) {
						o.write(buffer, start, bufferLength - start);
					}
				} else {
					o.write(buffer, 0, bufferLength);
				}
				bufferLength = 0;
				return true;
			} catch (Exception e) {
				this.e = e;
			}
			return false;
		}

		/**
		 * Returns only exceptions stored by flushBuffer; read errors are reported in run but not
		 * stored.
		 */
		Exception takeError() {
			return e;
		}

		/**
		 * True when the thread is alive and has been inside a read for more than 10 ms.
		 */
		boolean isStalled() {
			if (!isAlive()) {
				return false;
			}
			synchronized (this) {
				if (reading
						&& System.currentTimeMillis() - start > 10) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void run() {
			byte[] tmp = new byte[4096];
			int c;
			try {
				while ((c = read(tmp)) != -1) {
					// Flushes before a chunk that would overflow; chunks are at most 4096 bytes
					// against an 8192-byte buffer, so a chunk fits after a flush. A failed flush
					// ends the thread with its error stored.
					if ((bufferLength + c) > buffer.length) {
						if (!flushBuffer()) {
							return;
						}
					}
					System.arraycopy(tmp, 0, buffer, bufferLength, c);
					bufferLength += c;
				}
				// At end of stream the rest is flushed and the thread ends, which releases the
				// final wait in print.
				flushBuffer();
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.report(e);
			}
		}

	}

}
