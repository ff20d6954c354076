/*
 * Connects a cloud printer to the print service by reading its capabilities and then sending print
 * jobs to it. The constructor asks the cloud print service for this printer's capabilities and
 * turns its media size, color and duplex lists into paper, printout-mode and duplex options. If
 * none come back, it falls back to built-in paper sizes and a single default mode. Each option
 * value carries a JSON fragment that canPrint later joins into the job settings sent with the job.
 * canPrint renders each page in horizontal stripes, whose height comes from createStripBitmap, and
 * JPEG-encodes them to a temp file. It then writes a hand-built PDF 1.4 document straight into a
 * multipart form body on the transport, between startPrint and endPrint, and reports progress,
 * cancellation and the result through the PrintCallback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.FileLocations;
import com.torrofen.printhandutils.httptransport.HttpTransport;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.CloudTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.discover.DiscoverCloud;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.JsonParser;
import com.torrofen.printservice.util.Memory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

public class DriverCloud extends Driver {

	private boolean glandscape;

	/**
	 * Builds the option set from the printer's live capabilities. The network step is best effort:
	 * any failure there leaves selectedPrinter null, and the built-in fallbacks below take over.
	 * Paper and printout mode are always applied; tray and duplex are applied only when they hold
	 * values.
	 */
	@SuppressWarnings("deprecation")
	public DriverCloud(String name, String model, Transport transport, Context context) {
		super(name, model, transport, context);

		PrinterOption optionPaper = new PrinterOption(context, "paper", ResourceIds.PaperStrings.parameter_paper, true);
		PrinterOption optionPrintoutMode = new PrinterOption(context, "printoutmode", ResourceIds.PaperStrings.parameter_printoutmode, false);
		PrinterOption optionTray = new PrinterOption(context, "tray", ResourceIds.PaperStrings.parameter_tray, false);
		PrinterOption optionDuplexMode = new PrinterOption(context, "duplexmode", ResourceIds.PaperStrings.parameter_duplexmode, false);
		
		Paper selectedPaper = null;
		
		DiscoverCloud.GPrinter selectedPrinter = null;
		
		HttpTransport httpTransport = null;
		
		try {
			// The printer id is the part of the transport's device id before "@". With no "@",
			// substring receives -1 and throws, and the catch below swallows it, so the driver
			// falls back to default options.
			String url = "https://www.google.com/cloudprint/printer?output=json" + "&printerid=" + transport.getDeviceId().substring(0, transport.getDeviceId().indexOf("@"));

			// The Authorization prefix depends on the kind of token the CloudTransport holds, as
			// reported by isGoogleAuth.
			String prefix = "Bearer ";
			if (((CloudTransport) transport).isGoogleAuth()) {
				prefix = "GoogleLogin auth=";
			}
			
			httpTransport = new HttpTransport(context);
			httpTransport.setTimeout(15000);
			httpTransport.setDoInput(((CloudTransport) transport).getDoInput());
			httpTransport.addHeader("Authorization", prefix + ((CloudTransport) transport).getAccessToken());
			httpTransport.addHeader("X-CloudPrint-Proxy", "PrintService");
			// get and then readResponse must run in this order before the response code and body
			// can be read; a non-200 code leaves selectedPrinter null.
			httpTransport.get(url);
			httpTransport.readResponse();
			if (httpTransport.getResponseCode() == 200) {
				InputStream is = httpTransport.getInputStream();
				DiscoverCloud.GPrinterList gPrinterList = (DiscoverCloud.GPrinterList) JsonParser.fromJson(new BufferedInputStream(is), DiscoverCloud.GPrinterList.class);
				if (gPrinterList.printers != null) {
					for (int x = 0; x < gPrinterList.printers.size(); x++) {
						// Matching uses contains rather than equality, and the loop does not stop
						// at a hit, so if several listed ids occur in the device id the last one
						// wins.
						if (transport.getDeviceId().contains(gPrinterList.printers.get(x).id)) {
							selectedPrinter = gPrinterList.printers.get(x);
						}
					}
				}
			}
			
		} catch (Exception e) {
		} finally {
			// The connection is closed whether the request succeeded, failed or threw.
			if (httpTransport != null) {
				httpTransport.disconnect();
			}
		}
		
		// All capability parsing is skipped unless the response held a matching printer with a
		// printer capabilities block; media size, color and duplex are then each read only when
		// present.
		if (selectedPrinter != null && selectedPrinter.capabilities != null && selectedPrinter.capabilities.printer != null) {
			
			if (selectedPrinter.capabilities.printer.media_size != null) {
				ArrayList<DiscoverCloud.MediaSizeOption> options = selectedPrinter.capabilities.printer.media_size.option;
				if (options != null) {
					for (int x = 0; x < options.size(); x++) {
						DiscoverCloud.MediaSizeOption option = options.get(x);
						
						// An option without a name falls back to a CUSTOM_ name built from
						// vendor_id; one with neither stays null and is dropped by the check
						// below.
						String optionName = null;
						if (option.name != null) {
							optionName = option.name;
						} else if (option.vendor_id != null) {
							optionName = "CUSTOM_" + option.vendor_id;
						}
						
						// decodeUtf8 returns null for a missing display name, so such media sizes
						// are dropped as well.
						String optionDisplayName = decodeUtf8(option.custom_display_name);
						
						int width = 0;
						if (option.width_microns != null) {
							try {
								// Converts microns to points in integer steps. For "210000":
								// 210000 / 254 = 826, times 72 = 59472, divided by 100 = 594. An
								// unparsable value leaves the size at 0, which the check below
								// rejects.
								width = (Integer.parseInt(option.width_microns) / 254 * 72) / 100;
							}
							catch (NumberFormatException e) {
								// do nothing
							}
						}
						int height = 0;
						if (option.height_microns != null) {
							try {
								height = (Integer.parseInt(option.height_microns) / 254 * 72) / 100;
							}
							catch (NumberFormatException e) {
								// do nothing
							}
						}
						Rect printableArea = new Rect(0, 0, width, height);
						
						if (optionName != null && optionDisplayName != null && width > 0 && height > 0) {
							// drvParams echoes the capability's own values as a JSON fragment, so
							// canPrint can paste it into the job settings unchanged; vendor_id is
							// added only when present.
							String drvParams = "\"media_size\": {\"width_microns\": " + option.width_microns + ", \"height_microns\": " + option.height_microns + ((option.vendor_id != null) ? ", \"vendor_id\": \"" + option.vendor_id + "\"" : "") + "}";
							Paper paper = new Paper(context, optionName, optionDisplayName, width, height, printableArea, drvParams);
							// If several sizes are marked default, the last one wins.
							if ("true".equals(option.is_default)) {
								selectedPaper = paper;
							}
							optionPaper.addValue(paper);
						}
					}
					// Without a marked default, the first accepted size is chosen in capability
					// order, because sortValues runs only later.
					if (selectedPaper == null && optionPaper.getValuesList().size() > 0) {
						selectedPaper = (Paper) optionPaper.getValuesList().get(0);
					}
				}
			}
			
			if (selectedPrinter.capabilities.printer.color != null) {
				ArrayList<DiscoverCloud.ColorOption> options = selectedPrinter.capabilities.printer.color.option;
				if (options != null) {
					PrintoutMode selected = null;
					for (int x = 0; x < options.size(); x++) {
						DiscoverCloud.ColorOption option = options.get(x);
						
						String optionName = null;
						String optionDisplayName = null;
						
						// Standard and custom color types share one mapping; custom ones get
						// vendor_id appended to the name so different custom entries keep distinct
						// names. Types other than the five listed are skipped.
						if ("STANDARD_COLOR".equals(option.type) || "CUSTOM_COLOR".equals(option.type)) {
							optionName = "COLOR";
							if (option.type.startsWith("CUSTOM_")) {
								optionName = "COLOR" + option.vendor_id;
							}
							optionDisplayName = "Color";
							if (option.custom_display_name != null) {
								optionDisplayName = decodeUtf8(option.custom_display_name);
							}
						} else if ("STANDARD_MONOCHROME".equals(option.type) || "CUSTOM_MONOCHROME".equals(option.type)) {
							optionName = "MONOCHROME";
							if (option.type.startsWith("CUSTOM_")) {
								optionName = "MONOCHROME" + option.vendor_id;
							}
							optionDisplayName = "Grayscale";
							if (option.custom_display_name != null) {
								optionDisplayName = decodeUtf8(option.custom_display_name);
							}
						} else if ("AUTO".equals(option.type)) {
							optionName = "AUTO";
							optionDisplayName = "Auto";
							if (option.custom_display_name != null) {
								optionDisplayName = decodeUtf8(option.custom_display_name);
							}
						}
						
						if (optionName != null && optionDisplayName != null) {
							String drvParams = "\"color\": {\"type\": \"" + option.type + "\"" + ((option.vendor_id != null) ? ", \"vendor_id\": \"" + option.vendor_id + "\"" : "") + "}";
							PrintoutMode printoutMode = new PrintoutMode(context, optionName, optionDisplayName, "200x200", drvParams);
							// AUTO is remembered as the preferred fallback default.
							if (optionName.equals("AUTO")) {
								selected = printoutMode;
							}
							optionPrintoutMode.addValue(printoutMode);
							if ("true".equals(option.is_default)) {
								optionPrintoutMode.setDefaultValue(printoutMode);
							}
						}
					}
					// The default is chosen in this order: a value marked is_default (the last
					// such), else AUTO, else the first value added. For example, MONOCHROME and
					// AUTO with no default flag give AUTO.
					if (optionPrintoutMode.getDefaultValue() == null && optionPrintoutMode.getValuesList().size() > 0) {
						if (selected == null) {
							optionPrintoutMode.setDefaultValue((OptionValue) optionPrintoutMode.getValuesList().get(0));
						} else {
							optionPrintoutMode.setDefaultValue(selected);
						}
					}
				}
			}
			
			if (selectedPrinter.capabilities.printer.duplex != null) {
				ArrayList<DiscoverCloud.DuplexOption> options = selectedPrinter.capabilities.printer.duplex.option;
				if (options != null) {
					DuplexMode selected = null;
					for (int x = 0; x < options.size(); x++) {
						DiscoverCloud.DuplexOption option = options.get(x);
						
						String optionName = null;
						String optionDisplayName = null;
						// The recognised duplex types are LONG_EDGE, SHORT_EDGE and NO_DUPLEX; any
						// other type leaves the name null and is skipped.
						if ("LONG_EDGE".equals(option.type)) {
							optionName = option.type;
							optionDisplayName = "Long Edge (Standard)";
						}
						if ("SHORT_EDGE".equals(option.type)) {
							optionName = option.type;
							optionDisplayName = "Short Edge (Flip)";
						} else if ("NO_DUPLEX".equals(option.type)) {
							optionName = option.type;
							optionDisplayName = "Off";
						}
						
						if (optionName != null && optionDisplayName != null) {
							String drvParams = "\"duplex\": {\"type\": \"" + option.type + "\"}";
							DuplexMode duplexMode = new DuplexMode(context, optionName, optionDisplayName, false, drvParams);
							if ("NO_DUPLEX".equals(optionName)) {
								selected = duplexMode;
							}
							optionDuplexMode.addValue(duplexMode);
							if ("true".equals(option.is_default)) {
								optionDuplexMode.setDefaultValue(duplexMode);
							}
						}
					}
					// Same default order as for color: a marked default, else NO_DUPLEX (shown as
					// Off), else the first value.
					if (optionDuplexMode.getDefaultValue() == null && optionDuplexMode.getValuesList().size() > 0) {
						if (selected == null) {
							optionDuplexMode.setDefaultValue((OptionValue) optionDuplexMode.getValuesList().get(0));
						} else {
							optionDuplexMode.setDefaultValue(selected);
						}
					}
				}
			}
			
		}
		
		// When nothing usable came from the printer, eight built-in sizes in points are offered
		// and letter (612 x 792) is selected. Their empty drvParams add nothing to the job
		// settings.
		if (optionPaper.getValuesList().size() == 0) {
			int nameId = ResourceIds.PaperStrings.paper_photo;
			Rect printableArea = new Rect(0, 0, 288, 432);
			optionPaper.addValue(new Paper(context, "photo", nameId, 288, 432, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_l;
			printableArea = new Rect(0, 0, 252, 360);
			optionPaper.addValue(new Paper(context, "l", nameId, 252, 360, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_letter;
			printableArea = new Rect(0, 0, 612, 792);
			selectedPaper = new Paper(context, "letter", nameId, 612, 792, printableArea, "");
			optionPaper.addValue(selectedPaper);
			nameId = ResourceIds.PaperStrings.paper_a4;
			printableArea = new Rect(0, 0, 595, 842);
			optionPaper.addValue(new Paper(context, "a4", nameId, 595, 842, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_legal;
			printableArea = new Rect(0, 0, 612, 1008);
			optionPaper.addValue(new Paper(context, "legal", nameId, 612, 1008, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_a3;
			printableArea = new Rect(0, 0, 842, 1190);
			optionPaper.addValue(new Paper(context, "a3", nameId, 842, 1190, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_ledger;
			printableArea = new Rect(0, 0, 792, 1224);
			optionPaper.addValue(new Paper(context, "ledger", nameId, 792, 1224, printableArea, ""));
			nameId = ResourceIds.PaperStrings.paper_b4;
			printableArea = new Rect(0, 0, 729, 1033);
			optionPaper.addValue(new Paper(context, "b4", nameId, 729, 1033, printableArea, ""));
		}
		
		// Values are sorted before the selected paper is set as default and current; a failure
		// from setValue is reported but does not stop construction.
		optionPaper.sortValues();
		optionPaper.setDefaultValue(selectedPaper);
		try {
			optionPaper.setValue(selectedPaper, false);
		} catch (Exception e) {
			PrintersManager.reportError(e);
		}
		applyOption(optionPaper);

		// Printout mode always ends up with at least one value: a "default" mode with the same
		// "200x200" argument and no settings fragment, used when the printer listed no usable
		// color options.
		if (optionPrintoutMode.getValuesList().size() == 0) {
			int nameId = ResourceIds.PaperStrings.printoutmode_default;
			PrintoutMode printoutMode = new PrintoutMode(context, "default", nameId, "200x200", "");
			optionPrintoutMode.addValue(printoutMode);
			optionPrintoutMode.setDefaultValue(printoutMode);
			try {
				optionPrintoutMode.setValue(printoutMode, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		applyOption(optionPrintoutMode);

		if (optionTray.getValuesList().size() > 0) {
			applyOption(optionTray);
		}
		
		if (optionDuplexMode.getValuesList().size() > 0) {
			applyOption(optionDuplexMode);
		}
		
	}
	
	/**
	 * Finds how tall a full-width ARGB stripe can be. Starting at 1024 rows, it halves the height
	 * until a bitmap fits a 16 MiB budget at 4 bytes per pixel, allocates, and a further 1024x256
	 * test bitmap also allocates, so some memory remains after the stripe. Heights from 1024 down
	 * to 8 are tried. For example, width 1700 fits at 1024 rows (4 x 1700 x 1024 = 6,963,200
	 * bytes), while width 5100 needs 20,889,600, so 512 rows is the first attempt.
	 */
	@SuppressWarnings("deprecation")
	private Pair<Integer, Bitmap> createStripBitmap(int width) {
		Bitmap bitmap = null;
		int temp = 4;
		
		int stripeHeight = 1024;
		
		boolean oomOccurred = false;
		while (stripeHeight > temp) {
			Memory.trimMemory();
			if ((4 * width * stripeHeight) < (16 * 1024 * 1024)) {
				try {
					bitmap = Bitmap.createBitmap(width, stripeHeight, Bitmap.Config.ARGB_8888);
					if (bitmap == null) {
						stripeHeight = stripeHeight / 2;
						continue;
					} else {
						Bitmap test = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
						if (test == null) {
							stripeHeight = stripeHeight / 2;
							continue;
						} else {
							test.recycle();
						}
						test = null;
					}
					break;
				} catch (OutOfMemoryError e) {
					// An OutOfMemoryError while the stripe already exists means the test bitmap
					// failed, so the stripe is released before halving. Low memory is logged once,
					// the first time the stripe itself fails below 256 rows.
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					} else {
						if (!oomOccurred && stripeHeight < 256) {
							oomOccurred = true;
							Memory.logLowMemory();
						}
					}
					stripeHeight = stripeHeight / 2;
				}
			} else {
				stripeHeight = stripeHeight / 2;
			}
		}
		// If every attempt hit OutOfMemoryError or the budget, the pair carries a null bitmap,
		// which canPrint treats as a page too large to render.
		return Pair.create(stripeHeight, bitmap);
	}

	/**
	 * Treats each char's low 8 bits as one byte and decodes the bytes as UTF-8, which restores
	 * text whose UTF-8 bytes were read one byte per char. For example, the chars U+00C3 U+00A9
	 * become bytes C3 A9 and decode to "é". Null passes through unchanged.
	 */
	private String decodeUtf8(String string) {
		if (string != null) {
			try {
				char[] chars = new char[string.length()];
				string.getChars(0, string.length(), chars, 0);
				byte[] b = new byte[chars.length];
				for (int x = 0; x < b.length; x++) {
					b[x] = (byte) (chars[x] & 0xFF);
				}
				string = new String(b, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return string;
	}

	/**
	 * Sends the whole job as a single upload. The outcome goes to printCallback.finish rather than
	 * the return value, which is true whenever the method returns normally.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean canPrint(Vector<PrintPage> pages, int copies, PrintCallback printCallback) {
		Result result = Result.OK;
		int printedPages = 0;
		printCallback.start();

		Bitmap bitmap = null;

		try {

			int dpiX = getCurrentPrinterContext().getResolutionX();
			int dpiY = getCurrentPrinterContext().getResolutionY();
			
			// Paper sizes are in points (1/72 inch), so pixels = points x dpi / 72. Letter at 200
			// dpi is 612 x 200 / 72 = 1700 by 792 x 200 / 72 = 2200 pixels.
			int widthPX = getCurrentPrinterContext().getPaperWidth() * dpiX / 72;
			int heightPX = getCurrentPrinterContext().getPaperHeight() * dpiY / 72;
			
			// The probe bitmap only shows that a stripe of this height fits. It is recycled before
			// the first page stripe is rendered, and its height becomes the starting stripe height
			// for every page.
			Pair<Integer,Bitmap> sizeBitmap = createStripBitmap(widthPX);
			int stripeHeight = sizeBitmap.first;
			bitmap = sizeBitmap.second;
			
			// Without a bitmap, the job fails as an out-of-memory page-size error before
			// startPrint; endPrint still runs in finally.
			if (bitmap != null) {

				Paper paper = (Paper) getCurrentPrinterContext().getOption("paper").getValue2();
				PrintoutMode pm = (PrintoutMode) getCurrentPrinterContext().getOption("printoutmode").getValue2();
				PrinterOption optionTray = getCurrentPrinterContext().getOption("tray");
				Tray tray = null;
				if (optionTray != null) {
					tray = (Tray) optionTray.getValue2();
				}
				PrinterOption optionDuplexMode = getCurrentPrinterContext().getOption("duplexmode");
				DuplexMode duplexMode = null;
				if (optionDuplexMode != null) {
					duplexMode = (DuplexMode) optionDuplexMode.getValue2();
				}
				
				printCallback.startingPrintJob();
				
				// Builds the job settings from copies plus the drvParams fragment of each selected
				// value, skipping empty or missing fragments so no stray commas appear. For
				// example, copies 2 with a paper fragment gives "copies": {"copies":
				// 2},"media_size": {...}.
				String print = "\"copies\": {\"copies\": " + copies + "}";
				if (paper.drv_params != null && paper.drv_params.length() > 0) {
					print += "," + paper.drv_params;
				}
				if (tray != null && tray.drv_params != null && tray.drv_params.length() > 0) {
					print += "," + tray.drv_params;
				}
				if (pm != null && pm.drv_params != null && pm.drv_params.length() > 0) {
					print += "," + pm.drv_params;
				}
				if (duplexMode != null && duplexMode.drv_params != null && duplexMode.drv_params.length() > 0) {
					print += "," + duplexMode.drv_params;
				}
				
				String ticket = "{\"version\": \"1.0\", \"print\": {" + print + "}}";
	
				// After startPrint, the multipart form fields are written by hand with the
				// boundary __PRINTSERVICE__: output, printer id, title, the settings JSON and
				// content type, then the header of the content part, whose body is the PDF written
				// next.
				transport.startPrint();
				
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"output\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("json\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n".getBytes());
				// Same printer id derivation as in the constructor; here a device id without "@"
				// throws and ends the job as an internal error.
				transport.getOutputStream(false).write((transport.getDeviceId().substring(0, transport.getDeviceId().indexOf("@")) + "\r\n").getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"title\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("Printed from Android Device\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"ticket\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write((ticket + "\r\n").getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n".getBytes());
				transport.getOutputStream(false).write("application/pdf\r\n".getBytes());
				transport.getOutputStream(false).write("--__PRINTSERVICE__\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n".getBytes());
				transport.getOutputStream(false).write("Content-Type: application/pdf\r\n\r\n".getBytes());
				
				int pageCount = 0;
				int num = 4; // next free object number; 2 and 3 are written after the pages
				String kids = "";

				// The counting wrapper is created after the form headers, so os.count gives byte
				// offsets from the start of the PDF, as the xref table needs. objects maps each
				// object number to its offset.
				CountingOutputStream os = new CountingOutputStream(transport.getOutputStream(false));
				Hashtable<Integer, Integer> objects = new Hashtable<Integer, Integer>();

				// Object 1 is the info dictionary, written first. Objects 2 (catalog) and 3 (page
				// tree) come after the pages, because the page tree needs the final page count and
				// kids list.
				os.write("%PDF-1.4\n".getBytes());
				os.write(new byte[] {'%', -64, -56, -52, -46, (byte) '\r', (byte) '\n'});
				objects.put(1, os.count);
				os.write("1 0 obj\n".getBytes());
				os.write("<<\n".getBytes());
				os.write("/Title (Printed from Android)\n".getBytes());
				os.write(">>\n".getBytes());
				os.write("endobj\n".getBytes());

				// US symbols force a dot as the decimal separator whatever the device locale, as
				// PDF numbers require.
				DecimalFormat df2 = new DecimalFormat( "0.##", new DecimalFormatSymbols(Locale.US) );
				
				// p advances only after a page is fully written, and cancellation is checked only
				// between pages, so a page once started is always completed.
				for (int p = 0; p < pages.size(); ) {

					if (printCallback.needCancel()) {
						break;
					}

					printCallback.startingPage(p);
					
					PrintPage page = pages.elementAt(p);
					
					// Every page reuses one temp file, deleted after each page, which holds that
					// page's JPEG stripes back to back.
					File tempFile = new File(FileLocations.getTempDir(context, true, false), "printservice.tmp");
					
					try {
						CountingOutputStream tempOS = new CountingOutputStream(new FileOutputStream(tempFile));
						int tempOS_count = 0;
						
						// Each bmpAr entry is {JPEG byte length, width, height} for one stripe, in
						// the order the stripes sit in the temp file.
						Vector<int[]> bmpAr = new Vector<int[]>();

						StringBuffer stripeBuffer = new StringBuffer();
						
						int lastPER = 0;
						
						int y = 0;
						printCallback.pageProgress(p, 0);
						while (y < heightPX) {

							// The previous bitmap, including the probe from createStripBitmap, is
							// released before rendering the next stripe, so only one stripe is
							// held at a time.
							if (bitmap != null) {
								bitmap.recycle();
								bitmap = null;
								Memory.trimMemory();
							}
							
							int top = y;
							// The last stripe is shortened to what remains. With heightPX 2200 and
							// stripeHeight 1024, the stripes span rows 0-1024, 1024-2048 and
							// 2048-2200.
							int bottom = top + ((heightPX - y > stripeHeight) ? stripeHeight : heightPX - y);

							try {
								bitmap = page.getBitmap(new Rect(0, top, widthPX, bottom));
							} catch (OutOfMemoryError e) {
								Memory.trimMemory();
								if ((stripeHeight /= 2) < 4) {
									throw new Exception(context.getString(ResourceIds.PaperStrings.error_oom));
								} else {
									continue;
								}
							}
								
							// A stripe's JPEG length is how much tempOS.count grows across
							// compress.
							tempOS_count = tempOS.count;
							bitmap.compress(Bitmap.CompressFormat.JPEG, 95, tempOS);
							
							bmpAr.add(new int[] {tempOS.count - tempOS_count, widthPX, bottom - top});

							// Each stripe opens a clipped graphics state with q; the Q written
							// before the next stripe closes it, so each clip only affects its own
							// image.
							if (stripeBuffer.length() > 0) {
								stripeBuffer.append("Q ");
							}

							// The PDF origin is bottom-left, so a stripe is placed (heightPX -
							// bottom) points up from the page bottom. The divisions are done in
							// floating point, and df2 keeps up to two decimals.
							stripeBuffer.append("q 0 " + df2.format((heightPX - bottom) * 72.0 / dpiY ) + " " + df2.format( widthPX * 72.0 / dpiX ) + " " + df2.format( (heightPX - top) * 72.0 / dpiY ) + " re h W n\n");
							// The cm matrix scales the unit image square to the stripe's size in
							// points and moves it to the stripe's offset. Images are named
							// im<page>_<index>, with the index counting from 1 because bmpAr has
							// already grown.
							stripeBuffer.append("q " + df2.format( widthPX * 72.0 / dpiX ) + " 0 0 " + df2.format( (bottom - top) * 72.0 / dpiY ) + " 0 " + df2.format( (heightPX - bottom) * 72.0 / dpiY ) + " cm /im" + p + "_" + bmpAr.size() + " Do Q\n");

							// Rendering fills progress 0 to 50: bottom 1024 of 2200 gives 1024 x
							// 50 / 2200 = 23. Only changed values are reported.
							if (lastPER != bottom * 50 / heightPX) {
								printCallback.pageProgress(p, lastPER = bottom * 50 / heightPX);
							}
							
							y += bottom - top;

						}
						
						tempOS.close();
						
						// The drawing operators are Flate-compressed in memory and become the
						// page's content stream.
						ByteArrayOutputStream stripeBufferOS = new ByteArrayOutputStream();
						DeflaterOutputStream dos = new DeflaterOutputStream(stripeBufferOS);
						byte[] stripeBufferArray = stripeBuffer.toString().getBytes();
						dos.write(stripeBufferArray);
						dos.close();
						stripeBufferArray = stripeBufferOS.toByteArray();
							
						// On each page, num is the content stream, num + 1 the page object, then
						// one object per stripe image. On the first page with three stripes that
						// is 4, 5 and 6 to 8, and the next page starts at 9.
						objects.put(num, os.count);
						int pageObject = num + 1;
						os.write((num + " 0 obj\n").getBytes());
						os.write("<<\n".getBytes());
						os.write("/Filter/FlateDecode\n".getBytes());
						os.write(("/Length " + stripeBufferArray.length + "\n").getBytes());
						os.write(">>stream\r\n".getBytes());
						os.write(stripeBufferArray);
						os.write("\nendstream\n".getBytes());
						os.write("endobj\n".getBytes());

						kids += " " + pageObject + " 0 R";
						objects.put(pageObject, os.count);
						num = pageObject + 1;

						os.write((pageObject + " 0 obj\n").getBytes());
						os.write("<<\n".getBytes());
						os.write("/Type/Page\n".getBytes());
						os.write("/Parent 3 0 R\n".getBytes());
						// MediaBox converts back to points with integer division: 1700 x 72 / 200
						// = 612.
						os.write(("/MediaBox[0 0 " + widthPX * 72 / dpiX + " " + heightPX * 72 / dpiY + "]\n").getBytes());
						os.write("/Resources\n".getBytes());
						os.write("<<\n".getBytes());
						os.write("/ProcSet[/PDF/ImageC]\n".getBytes());
						os.write("/XObject\n".getBytes());
						os.write("<<\n".getBytes());

						// These references point to the image objects written right after this
						// page object, numbered from num in stripe order.
						for (int i = 1; i <= bmpAr.size(); i++) {
							os.write(("/im" + p + "_" + i + " " + (num + i - 1) + " 0 R\n").getBytes());
						}

						os.write(">>\n".getBytes());
						os.write(">>\n".getBytes());
						// num is now the page object's number plus one, so num - 2 is the content
						// stream written above.
						os.write(("/Contents " + ((num - 2)) + " 0 R \n").getBytes());
						os.write(">>\n".getBytes());
						os.write("endobj\n".getBytes());

						FileInputStream tempIS = new FileInputStream(tempFile);
						byte[] b = new byte[4096];
						int temp = 0;
						int pos = 0;
						int temp_read = 0;
						
						lastPER = 50;
						// Image data is copied from the temp file in stripe order. Each read asks
						// for at most the bytes left in the current stripe, so one image never
						// takes bytes of the next.
						for (int j = 0; j < bmpAr.size(); j++) {

							int[] t = bmpAr.get(j);

							objects.put(num, os.count);

							os.write((num++ + " 0 obj\n").getBytes());
							os.write("<<\n".getBytes());
							os.write("/Type/XObject\n".getBytes());
							os.write("/Subtype/Image\n".getBytes());
							os.write(("/Name/im" + p + "_" + (j + 1) + "\n").getBytes());
							os.write(("/Width " + t[1] + "\n").getBytes());
							os.write(("/Height " + t[2] + "\n").getBytes());
							os.write("/BitsPerComponent 8\n".getBytes());
							os.write("/ColorSpace/DeviceRGB\n".getBytes());
							os.write("/Filter/DCTDecode\n".getBytes());
							os.write(("/Length " + t[0] + "\n").getBytes());
							os.write(">>stream\r\n".getBytes());

							temp = 0;
							while (temp < t[0]) {
								if (t[0] - temp > b.length) {
									temp_read = tempIS.read(b);
								} else {
									temp_read = tempIS.read(b, 0, t[0] - temp);
								}
								// A negative read means the file ended before the recorded length,
								// which aborts the job with an IOException. Progress moves from 50
								// to 100 as bytes copied over file size.
								if (temp_read >= 0) {
									temp += temp_read;
									os.write(b, 0, temp_read);
									pos += temp_read;
									if (lastPER != 50 + (int) ((pos * 50 / tempFile.length()))) {
										printCallback.pageProgress(p, lastPER = 50 + (int) ((pos * 50 / tempFile.length())));
									}
								} else {
									throw new IOException();
								}
							}
							os.write("\nendstream\n".getBytes());
							os.write("endobj\n".getBytes());

						}
						tempIS.close();
					} catch (Throwable e) {
						// Any failure still deletes the temp file before the error is passed on.
						tempFile.delete();
						throw e;
					}
					tempFile.delete();
					
					pageCount++;
					printCallback.pageProgress(p, 100);
					
					p++;
					printedPages++;

				}

				// Only when at least one page was written are the page tree, catalog, xref and
				// trailer written, the form closed and the response read.
				if (printedPages > 0) {
					
					objects.put(3, os.count);
					
					os.write("3 0 obj\n".getBytes());
					os.write("<<\n".getBytes());
					os.write("/Type/Pages\n".getBytes());
					os.write(("/Count " + pageCount + "\n").getBytes());
					// substring(1) drops the leading space of the kids list, so " 5 0 R 9 0 R"
					// becomes "5 0 R 9 0 R".
					os.write(("/Kids[" + kids.substring(1) + "]\n").getBytes());
					os.write(">>\n".getBytes());
					os.write("endobj\n".getBytes());
	
					objects.put(2, os.count);
	
					os.write("2 0 obj\n".getBytes());
					os.write("<<\n".getBytes());
					os.write("/Type/Catalog\n".getBytes());
					os.write("/Pages 3 0 R\n".getBytes());
					// PrintScaling /None asks viewers not to scale the pages when printing.
					os.write("/ViewerPreferences <</PrintScaling /None>>\n".getBytes());
					os.write(">>\n".getBytes());
					os.write("endobj\n".getBytes());
	
					// pos is the xref offset that startxref must point to.
					int pos = os.count;
	
					os.write("xref\n".getBytes());
					// The table covers objects 0 to num - 1, every number handed out. Entry 0 is
					// the free head entry, and each offset is padded to ten digits, so 15 becomes
					// 0000000015.
					os.write((0 + " " + num + "\n").getBytes());
					os.write("0000000000 65535 f\r\n".getBytes());
	
					for (int x = 1; x < num; x++) {
						String str = ((Integer) objects.get(x)).toString();
						while (str.length() < 10) {
							str = "0" + str;
						}
						str += " 00000 n" + "\r\n";
						os.write(str.getBytes());
					}
	
					os.write("trailer\n".getBytes());
					os.write("<<\n".getBytes());
					os.write(("/Size " + num + "\n").getBytes());
					os.write("/Info 1 0 R\n".getBytes());
					os.write("/Root 2 0 R\n".getBytes());
					os.write(">>\n".getBytes());
	
					os.write("startxref\n".getBytes());
					os.write((pos + "\n").getBytes());
	
					os.write("%%EOF\n".getBytes());

					// The closing boundary goes to the raw transport stream after the PDF ends,
					// then the HTTP response is read; a non-success status fails the job with its
					// code and message.
					transport.getOutputStream(false).write("--__PRINTSERVICE__--\r\n".getBytes());
					
					HttpTransport httpTransport = ((CloudTransport) transport).getHttpTransport();
					httpTransport.readResponse();
					int code = httpTransport.getResponseCode();
					if (!httpTransport.isSuccess()) {
						String message = httpTransport.getResponseMessage();
						throw new Exception("HTTP error " + code + ((message != null) ? ": " + message : ""));
					}
				}
				
				printCallback.finishingPrintJob();

			} else {
				result = Result.PRINTING_ERROR;
				result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = Result.PRINTING_ERROR;
			String message = e.getMessage();
			ResultType type = ResultType.ERROR_INTERNAL;
			// Connection failures recognised by their message text are reported as the printer
			// being unreachable; every other exception is an internal error.
			if (message != null && (message.contains("failed to connect") || message.contains("Connection timed out") || message.contains("Host is down"))) {
				type = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			type.setMessage(e.getMessage());
			result.setType(type);
			PrintersManager.reportError(e);
		} finally {
			if (bitmap != null) {
				bitmap.recycle();
			}
			
			try {
				// endPrint runs on every path, including the early out-of-memory result, and its
				// own failure is only logged.
				transport.endPrint();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// A pending cancel overrides the result, even after an error; pages.size() and the count
		// of fully written pages are reported with it.
		printCallback.finish(printCallback.needCancel() ? Result.CANCEL : result, pages.size(), printedPages);

		return true;
	}

}
