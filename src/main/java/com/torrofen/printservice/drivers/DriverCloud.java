/*
 * Print driver that sends pages to a cloud print printer as one PDF job inside a multipart HTTP
 * upload. The constructor asks the service for the printer's capabilities and turns its page size,
 * input bin, output color and duplex entries into selectable options, each carrying a JSON
 * fragment. When the service gives nothing usable, it falls back to built-in paper sizes and a
 * single printout mode. print() joins the chosen options' fragments with the copy count into a
 * capabilities ticket. It then renders each page in horizontal bitmap bands, stores them as JPEGs
 * in a temporary file and writes a PDF around them straight into the request. The inner
 * ProxyOutputStream counts bytes so the PDF's cross-reference offsets can be recorded while
 * streaming.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.DiscoverCloud;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Json;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.transports.TransportCloud;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

/**
 * Only tray and duplexMode are declared here; paper and printoutMode are inherited fields that the
 * constructor fills.
 */
public class DriverCloud extends Driver {
	
	protected static final String PARAMETER_ID_TRAY = "tray";
	protected static final String PARAMETER_NAME_TRAY = "Tray";
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
	
	/**
	 * Filled from the printer's input-bin capability; it stays empty when the printer reports
	 * none, and getOptions then leaves it out.
	 */
	private PrinterOption tray;
	/**
	 * Filled from the duplex capability; like tray, it is only offered when it holds at least one
	 * value.
	 */
	private PrinterOption duplexMode;
	
	private boolean glandscape;

	/**
	 * Multipart separator written before each form field; the body ends with it followed by two
	 * dashes.
	 */
	private static final String boundary = "__PRINTSERVICE__";
	
	/**
	 * Reinterprets a string whose chars each hold one byte of UTF-8 text: the low 8 bits of every
	 * char become a byte, and the array is decoded as UTF-8. For example, chars U+00C3 U+00A9
	 * become the single char U+00E9. Chars above U+00FF keep only their low byte, and null is
	 * returned unchanged.
	 */
	private String fixEncoding(String dat) {
		if (dat != null) {
			try {
				char[] chars = new char[dat.length()];
				dat.getChars(0, dat.length(), chars, 0);
				byte[] dt = new byte[chars.length];
				for (int k = 0; k < dt.length; k++) {
					dt[k] = (byte)(((int)chars[k]) & 0xff);
				}
				// UTF-8 is a charset every Java platform must support, so the empty catch is not
				// expected to run.
				dat = new String(dt, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return dat;
	}

	/**
	 * The transport must be a TransportCloud, because it is cast to one for login type, user agent
	 * and token. The capability query runs synchronously with a 15 s timeout, so construction
	 * blocks until the service answers or fails.
	 */
	public DriverCloud(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
		
		DiscoverCloud.GPrinter gprn = null;
		HttpTransportBase httpTransport = null;
		try {
			// The printer id is the part of the transport id before '@'. An id without '@' makes
			// substring throw; the catch below absorbs that, leaving gprn null and the built-in
			// defaults in place.
			String adress = "https://www.google.com/cloudprint/printer?output=json&use_cdd=false&printerid=" +  transport.getId().substring(0, transport.getId().indexOf("@"));
			String authorization;
			// Picks the Authorization scheme for the token: one scheme for the login-token case,
			// Bearer otherwise.
			if (((TransportCloud)transport).isGoogleLogin()) {
				authorization = "GoogleLogin auth=";
			} else {
				authorization = "Bearer ";
			}
			httpTransport = HttpTransportBase.getTransport(context);
			httpTransport.setTimeout(15000);
			httpTransport.setUserAgent(((TransportCloud)transport).getUserAgent());
			httpTransport.addRequestProperty("Authorization", authorization + ((TransportCloud)transport).getAuthToken());
			httpTransport.addRequestProperty("X-CloudPrint-Proxy", "PrintService");
			httpTransport.get(adress);
			httpTransport.getResponse();
			if (httpTransport.getResponseCode() == 200) {
				DiscoverCloud.GPrinterList gpl = (DiscoverCloud.GPrinterList) Json.read(new BufferedInputStream(httpTransport.getInputStream()), DiscoverCloud.GPrinterList.class);
				if (gpl.printers != null) {
					// Keeps the last printer whose id occurs inside the transport id, so a later
					// match replaces an earlier one.
					for (int j = 0; j < gpl.printers.size(); j++) {
						if (transport.getId().contains(gpl.printers.get(j).id)) {
							gprn = gpl.printers.get(j);
						}
					}
				}
			}
		} catch (Exception e) {
			
		} finally {
			// Runs after success and failure alike, so the connection is released even when the
			// status is not 200 or parsing throws.
			if (httpTransport != null) {
				httpTransport.disconnect();
			}
		}
		
		// Each recognized capability fills one option list. Every value carries a JSON fragment
		// naming the capability type, the capability name and the chosen option, and print()
		// copies it verbatim into the job ticket. Other capability names are ignored.
		if (gprn != null) {		
			if (gprn.capabilities != null) {
		for (int i = 0; i < gprn.capabilities.size(); i++) {
			DiscoverCloud.GCapability cp = gprn.capabilities.get(i);
			if ("psk:PageMediaSize".equals(cp.name)) {
				if (cp.options != null) {
					for (int j = 0; j < cp.options.size(); j++) {
						DiscoverCloud.GOption op = cp.options.get(j);
						String id = op.name;
						String name = null;
						if (op.$other != null)
							name = fixEncoding(op.$other.get("psk:DisplayName"));
						// 100 is kept when a dimension is absent or unparsable; imageArea stays
						// null only when the option has no extra properties.
						int width = 100, height = 100;
						Rect imageArea = null;
						if (op.$other != null) {
							String w = op.$other.get("psk:MediaSizeWidth");
							String h = op.$other.get("psk:MediaSizeHeight");
							// Integer steps: 210000 gives 210000/254 = 826, then 826*72 = 59472,
							// then /100 = 594. Values under 254 give 0, and such a paper fails the
							// size check below and is dropped.
							if (w != null) try { width = Integer.parseInt(w) / 254 * 72 / 100; } catch (NumberFormatException e) {};
							if (h != null) try { height = Integer.parseInt(h) / 254 * 72 / 100; } catch (NumberFormatException e) {};
							imageArea = new Rect(0, 0, width, height);
						}
						
						// The default entry's id gets a default_ prefix, which keeps it distinct
						// from the auto entry that copies its size and fragment.
						Paper p = new Paper("true".equals(op.default_) ? "default_" + op.name : op.name, name, width, height, imageArea, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
						// Options lacking an id or display name are skipped, as are sizes that
						// came out as zero.
						if (id != null && name != null && p.width > 0 && p.height > 0) {
							paper.addOption(p);
							if ("true".equals(op.default_)) {
								// The default size is added a second time as the auto value. Its
								// display name is a NUL char, a localized prefix and the size
								// name, and it becomes the paper default; setOriginalId keeps the
								// service's option name.
								Paper pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto_prefix) + name, width, height, imageArea, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
								pAuto.setOriginalId(op.name);
								paper.addOption(pAuto);
								paper.setDefaultValue(pAuto);
							}
						}
					}
					// When the service marks no default, the first accepted value becomes the
					// default.
					if (paper.getDefaultValue() == null && paper.getValuesList().size() > 0)
						paper.setDefaultValue(paper.getValuesList().get(0));
				}
			} else if ("psk:JobInputBin".equals(cp.name)) {
				if (cp.options != null) {
					for (int j = 0; j < cp.options.size(); j++) {
						DiscoverCloud.GOption op = cp.options.get(j);						
						String id = op.name;
						String name = null;
						if (op.$other != null)
							name = fixEncoding(op.$other.get("psk:DisplayName"));
						Tray t = new Tray(id, name, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
						if (id != null && name != null) { 
							tray.addOption(t);
							if ("true".equals(op.default_)) 
								tray.setDefaultValue(t);
						}
					}
					if (tray.getDefaultValue() == null && tray.getValuesList().size() > 0) 
						tray.setDefaultValue(tray.getValuesList().get(0));
				}
			} else if ("psk:PageOutputColor".equals(cp.name)) {
				if (cp.options != null) {
					for (int j = 0; j < cp.options.size(); j++) {
						DiscoverCloud.GOption op = cp.options.get(j);
						String id = op.name;
						String name = null;
						if (op.$other != null)
							name = fixEncoding(op.$other.get("psk:DisplayName"));
						PrintoutMode m = new PrintoutMode(id, name, "150x150", "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
						if (id != null && name != null) { 
							printoutMode.addOption(m);
							if ("true".equals(op.default_)) 
								printoutMode.setDefaultValue(m);
						}
					}
					if (printoutMode.getDefaultValue() == null && printoutMode.getValuesList().size() > 0) 
						printoutMode.setDefaultValue(printoutMode.getValuesList().get(0));
				}
			} else if ("psk:JobDuplexAllDocumentsContiguously".equals(cp.name)) {
				if (cp.options != null) {
					for (int j = 0; j < cp.options.size(); j++) {
						DiscoverCloud.GOption op = cp.options.get(j);
						String id = op.name;
						String name = null;
						if (op.$other != null)
							name = fixEncoding(op.$other.get("psk:DisplayName"));
						DuplexMode d = new DuplexMode(id, name, "{\"type\":\"" + cp.type + "\",\"name\":\"" + cp.name + "\",\"options\":[{\"name\":\"" + op.name + "\"}]}");
						if (id != null && name != null) { 
							duplexMode.addOption(d);
							if ("true".equals(op.default_)) 
								duplexMode.setDefaultValue(d);
						}
					}
					if (duplexMode.getDefaultValue() == null && duplexMode.getValuesList().size() > 0) 
						duplexMode.setDefaultValue(duplexMode.getValuesList().get(0));
				}
			}
		}      
		}
		}
		// Fallback used when the service gave no usable page sizes. Sizes are in points, matching
		// print()'s conversion by 72 per inch: 612x792 is 8.5x11 inches. Their empty fragments add
		// nothing to the job ticket.
		if (paper.getValuesList().size() == 0) {
			paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
			paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), ""));
			paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), ""));
			paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paper.addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paper.addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033), ""));
			paper.addOption(new Paper("auto", '\0' + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), ""));
			// Only the auto entry is made the default and selected; setValue failures are
			// reported, not thrown.
			for (IPrinterOptionValue value: paper.getValuesList()) {
				if (((PrinterOptionValue)value).getId().equals("auto")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		}
		paper.sort();
		paperCopy();
		// Supplies a single default mode with an empty fragment when the printer reported no color
		// capability.
		if (printoutMode.getValuesList().size() == 0) {
			PrintoutMode pM = new PrintoutMode("default", context.getString(R.string.printoutmode_default), "150x150", "");
			printoutMode.addOption(pM);
			printoutMode.setDefaultValue(pM);
			try {
				printoutMode.setValue(pM);
			} catch (Exception e) {
				PrintersManager.reportThrowable(e);
			}
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}

	}
	
	/**
	 * Adds tray and duplex to the base list only when they hold values, so printers lacking those
	 * capabilities do not show them.
	 */
	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();
		if (tray != null && tray.getValuesList().size() > 0)
			parametersList.add(tray);
		if (duplexMode != null && duplexMode.getValuesList().size() > 0)
			parametersList.add(duplexMode);
		return parametersList;
	}
	
	/**
	 * Applies the same filtering as getOptions to the context option list.
	 */
	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();
		if (tray != null && tray.getValuesList().size() > 0)
			parametersList.add(tray);
		if (duplexMode != null && duplexMode.getValuesList().size() > 0)
			parametersList.add(duplexMode);
		return parametersList;
	}	
	
	/**
	 * Always returns true; the outcome goes to callback.finish as OK, as PRINTING_ERROR with a
	 * type, or as CANCEL. The order is: reserve a band bitmap, send the form fields, stream the
	 * PDF, read the HTTP response, then close the transport in finally.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		Result result = Result.OK;
		int pagesPrinted = 0;
		
		callback.start();
		
		//create temp bmp
		Bitmap xbmp = null;
		
		try {

			int x_dpi = getContext().getHResolution();
	        int y_dpi = getContext().getVResolution();
	        
	        // Page size in device pixels, converted from points: 612 points at 300 dpi gives
	        // 612*300/72 = 2550.
	        int p_width = getContext().getPaperWidth() * x_dpi / 72;
	        int p_height = getContext().getPaperHeight() * y_dpi / 72;
	        
	        boolean is_big_alloc_hack = false;
	        
	        // Tries band heights 1024, 512 and so on down to 8 rows, skipping any band above 16
	        // MiB of ARGB pixels. At 2550 px wide, a 1024-row band needs 2550*4*1024 = 10,444,800
	        // bytes, so it is tried first.
	        int bandHeight =  1024;
	        
	        for (; bandHeight >  4; bandHeight /= 2) {
				Utils.freeMem();
				if((p_width * 4 * bandHeight) < (16 * 1024 * 1024)) { //16M
				try {
		            xbmp = Bitmap.createBitmap(p_width, bandHeight, Bitmap.Config.ARGB_8888);
		            if(xbmp != null) {
		            	// After the band bitmap, a 64 KiB array and a 1024x256 bitmap are
		            	// allocated as headroom checks. The search stops only when both succeed,
		            	// and the test bitmap is freed at once.
		            	byte[] gap = new byte[64 * 1024]; //clear external
		            	if(gap != null) {
		            		Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888); //clear java
		            		if(bgap != null) {
		            			bgap.recycle();
		            			bgap = null;
		            			break;
		            		}
		            	}
		            }
				} catch(OutOfMemoryError ex) {
					// On failure the band bitmap is freed and the next, halved height is tried. If
					// the band itself failed below 256 rows, clearExternalBytesAllocated is
					// called, but only once.
					if(xbmp != null) {
						xbmp.recycle(); /*force free mem*/
						xbmp = null;
					} else if(!is_big_alloc_hack && bandHeight < 256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
				}
				}
			}
	
			// A null bitmap means no band height fit, which is reported as a page-too-large memory
			// error.
			if(xbmp != null) {
	        
			callback.startingPrintJob();
	
				String cpb;
				
				// The ticket starts with the copy count and appends each selected option's
				// non-empty fragment. With 2 copies and no fragments it ends as
				// {"capabilities":[{"type":"ParameterDef","name":"psk:JobCopiesAllDocuments","value":2}]}.
				cpb = "{\"type\":\"ParameterDef\",\"name\":\"psk:JobCopiesAllDocuments\","
						+ "\"value\":" + copies + "}";

		        if (((Paper)getPaper().getValue()).drv_params != null && ((Paper)getPaper().getValue()).drv_params.length() > 0)
		        	cpb += "," + ((Paper)getPaper().getValue()).drv_params;

		        if (tray.getValue() != null && ((Tray)tray.getValue()).drv_params != null && ((Tray)tray.getValue()).drv_params.length() > 0)
		        	cpb += "," + ((Tray)tray.getValue()).drv_params;

		        if (printoutMode.getValue() != null && ((PrintoutMode)printoutMode.getValue()).drv_params != null && ((PrintoutMode)printoutMode.getValue()).drv_params.length() > 0)
		        	cpb += "," + ((PrintoutMode)printoutMode.getValue()).drv_params;

		        if (duplexMode.getValue() != null && ((DuplexMode)duplexMode.getValue()).drv_params != null && ((DuplexMode)duplexMode.getValue()).drv_params.length() > 0)
		        	cpb += "," + ((DuplexMode)duplexMode.getValue()).drv_params;

		        cpb = "{\"capabilities\":[" + cpb + "]}";

		        // The form fields and the PDF go out in one multipart body, written piece by piece
		        // with CRLF line ends.
		        transport.connect();

		        // Fields are sent in order: output=json, printerid (the same id as in the
		        // constructor), title, capabilities, contentType, then the content file part whose
		        // body is the PDF.
		        transport.getOutputStream(false).write((	"--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write((     "Content-Disposition: form-data; name=\"output\"\r\n\r\n").getBytes());
		        transport.getOutputStream(false).write("json\r\n".getBytes());

		        transport.getOutputStream(false).write(("--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Disposition: form-data; name=\"printerid\"\r\n\r\n").getBytes());
		        transport.getOutputStream(false).write((transport.getId().substring(0, transport.getId().indexOf("@")) + "\r\n").getBytes());

		        transport.getOutputStream(false).write(("--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Disposition: form-data; name=\"title\"\r\n\r\n").getBytes());
		        transport.getOutputStream(false).write(("Printed from Android Device\r\n").getBytes());

		        transport.getOutputStream(false).write(("--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Disposition: form-data; name=\"capabilities\"\r\n\r\n").getBytes());
		        transport.getOutputStream(false).write((cpb + "\r\n").getBytes());

		        transport.getOutputStream(false).write(("--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Disposition: form-data; name=\"contentType\"\r\n\r\n").getBytes());
		        transport.getOutputStream(false).write(("application/pdf\r\n").getBytes());

		        transport.getOutputStream(false).write(("--" + boundary + "\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Disposition: form-data; name=\"content\"; filename=\"printservice_out.pdf\"\r\n").getBytes());
		        transport.getOutputStream(false).write(("Content-Type: application/pdf\r\n\r\n").getBytes());

				// A fresh counter wraps the transport here, so recorded offsets start at the PDF
				// header and not at the multipart bytes already sent.
				ProxyOutputStream proxyOutputStream = new ProxyOutputStream(transport.getOutputStream(false));
	
				// Maps each object number to its byte offset for the xref table.
				Hashtable<Integer, Integer> xrefs = new Hashtable<Integer, Integer>();
			
				proxyOutputStream.write(("%PDF-1.4\n").getBytes());
				// A comment line of high bytes marks the file as binary for PDF readers.
				proxyOutputStream.write(new byte[] {'%',(byte) 192,(byte) 200,(byte) 204,(byte) 210,'\r','\n'});
			
				// Object 1
				xrefs.put(1, proxyOutputStream.length);
				proxyOutputStream.write(("1 0 obj\n").getBytes());
				proxyOutputStream.write(("<<\n").getBytes());
				proxyOutputStream.write(("/Title (Printed from Android)\n").getBytes());
				proxyOutputStream.write((">>\n").getBytes());
				proxyOutputStream.write(("endobj\n").getBytes());
			
				// US symbols keep a dot as the decimal separator whatever the device locale, with
				// at most two decimals, e.g. 245.76.
				DecimalFormat df = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
				
				// objects 2 and 3 (catalog and page tree) are written after the pages
				int objectNumber = 4;
				
				int pageCount = 0;
	
				// Space-prefixed list of page object references; substring(1) later drops the
				// leading space.
				String kids = "";
				
				// Cancellation is checked only before each page; a page already started is
				// completed.
				for (int i = 0; i < pages.size() && !callback.needCancel(); ++i) {
					
					callback.preparePage(i);
	
					IPage xpage = pages.elementAt(i);
	
					// One temp file holds this page's band JPEGs back to back. It is deleted in
					// the finally below, even on failure.
					File tf = new File(Utils.getTempDir(),"printservice.tmp");
					
					try {
	
						ProxyOutputStream pos = new ProxyOutputStream(new FileOutputStream(tf));
						
						// One entry per band: JPEG byte length, pixel width, pixel height.
						Vector<int[]> sizes = new Vector<int[]>();
						
						StringBuffer idat = new StringBuffer();
					
						int yPos = 0;
						
						callback.sendingPage(i, yPos);
						
						// Walks the page from top to bottom in bands of bandHeight rows, with the
						// last band cut off at p_height.
						for (int lastPercent = 0; yPos < p_height;) {
	
							int endYPos;
							
							endYPos = yPos + bandHeight;
							
							if (endYPos > p_height) endYPos = p_height;
	
							// The previous band bitmap, including the reserved one on the first
							// pass, is freed before the next band is rendered, so only one band is
							// held at a time.
							if(xbmp != null) {
								xbmp.recycle(); /*force free mem*/
								xbmp = null;
								Utils.freeMem();
							}
							
							try {
	
							// On OOM the band height is halved for the rest of the job and the
							// same yPos is retried. Once it drops below 4 rows, the job fails with
							// the localized out-of-memory error.
							xbmp = xpage.getBitmapFragment(new Rect(0, yPos, p_width, endYPos));
							} catch(OutOfMemoryError ex) {
		            	Utils.freeMem();
		            	bandHeight /= 2;
		            	if(bandHeight < 4) {
		            	throw new Exception(context.getString(R.string.error_oom));
		            	}
		            	continue;
		    		} 
	
							// Resetting the counter makes pos.length equal this band's JPEG size
							// after compress.
							pos.length = 0;
							xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
	
							sizes.add(new int[]{pos.length, p_width, endYPos - yPos});
	
							// Closes the previous band's clipping state before the next band's
							// clip is set.
							if (idat.length() > 0)
								idat.append("Q ");
							
							// PDF y grows upward from the page bottom, so a band covering rows
							// yPos..endYPos from the top sits at y = p_height - endYPos. Example:
							// y_dpi 300, p_height 3300, band 0..1024 gives y = 2276*72/300 = 546.24.
							idat.append("q 0 "+df.format((p_height - endYPos) * 72.0 / y_dpi)+" "+df.format(p_width * 72.0 / x_dpi)+" "+df.format((p_height - yPos) * 72.0 / y_dpi)+" re h W n\n");
							// Scales the unit image to the band's size in points and moves it to
							// the band's bottom edge; a 1024-row band at 300 dpi is 245.76 points
							// tall. Image names are im<page>_<band>, 1-based, matching the XObject
							// entries written later.
							idat.append("q " + df.format(p_width * 72.0 / x_dpi) + " 0 0 " + df.format((endYPos - yPos) * 72.0 / y_dpi)  + " 0 " + df.format((p_height - yPos - (endYPos - yPos)) * 72.0 / y_dpi) + " cm " + "/im"+i+"_"+sizes.size()+" Do Q\n");
	
							yPos = endYPos;
	
	
							// Rendering covers the first half of the page's progress: yPos 1650 of
							// 3300 reports 25.
							int pr = yPos * 50 / p_height;
						
							if (lastPercent != pr) {
								lastPercent = pr;
								callback.sendingPage(i,lastPercent);
							}
					
						}
						
						pos.close();
						
						
						// The content stream is deflated in memory and then written with
						// FlateDecode.
						ByteArrayOutputStream dout = new ByteArrayOutputStream();
				
						DeflaterOutputStream dos = new DeflaterOutputStream(dout);
						dos.write(idat.toString().getBytes());
						dos.close();
						byte[] dt = dout.toByteArray();
					
						// Object numbering per page, with N as the first number: N is the content
						// stream, N+1 the page, and N+2 onward one image per band. The first page
						// takes 4, 5, 6 and so on.
						xrefs.put(objectNumber, proxyOutputStream.length);
						proxyOutputStream.write((objectNumber++ + " 0 obj\n").getBytes());
						proxyOutputStream.write(("<<\n").getBytes());
						proxyOutputStream.write(("/Filter/FlateDecode\n").getBytes());
						proxyOutputStream.write(("/Length "+ dt.length + "\n").getBytes());
				   
						proxyOutputStream.write((">>stream\r\n").getBytes());
						proxyOutputStream.write(dt);
						proxyOutputStream.write(("\nendstream\n").getBytes());
						proxyOutputStream.write(("endobj\n").getBytes());
				
						// objectNumber now equals N+1, the page object, which is what the page
						// tree lists.
						kids = kids + " "+objectNumber+" 0 R";
					
						xrefs.put(objectNumber, proxyOutputStream.length);
						proxyOutputStream.write((objectNumber++ + " 0 obj\n").getBytes());
						proxyOutputStream.write(("<<\n").getBytes());
						proxyOutputStream.write(("/Type/Page\n").getBytes());
						proxyOutputStream.write(("/Parent 3 0 R\n").getBytes());
					
						// Integer points: 2550 px at 300 dpi gives 612.
						proxyOutputStream.write(("/MediaBox[0 0 " + p_width * 72 / x_dpi + " " + p_height * 72 / y_dpi + "]\n").getBytes());
			
						proxyOutputStream.write(("/Resources\n").getBytes());
	
						proxyOutputStream.write(("<<\n").getBytes());
			
						proxyOutputStream.write(("/ProcSet[/PDF/ImageC]\n").getBytes());
	
						proxyOutputStream.write(("/XObject\n").getBytes());
	
						proxyOutputStream.write(("<<\n").getBytes());
	
						// objectNumber is now N+2, so band j maps to object N+1+j, the order in
						// which the image objects follow.
						for (int j = 1; j <= sizes.size(); ++j)
							proxyOutputStream.write(("/im"+i+"_" + j + " " + (objectNumber+j-1) + " 0 R\n").getBytes());
	
						proxyOutputStream.write((">>\n").getBytes());
	
						proxyOutputStream.write((">>\n").getBytes());
	
						// objectNumber - 2 is N, the content stream written above.
						proxyOutputStream.write(("/Contents "+(objectNumber - 2)+" 0 R \n").getBytes());
	
						proxyOutputStream.write((">>\n").getBytes());
						proxyOutputStream.write(("endobj\n").getBytes());
				
						FileInputStream fis = new FileInputStream(tf);
						
						// Copying the JPEG data covers progress 50 to 100 for this page.
						int lastPercent = 50;
						byte buf[] = new byte[4096];
						int r;
	
						int written = 0;
						int totalWritten = 0;
						
						// The temp file is read sequentially. Exactly the recorded length is
						// copied for each image, in the order the JPEGs were written.
						for (int j = 0; j < sizes.size(); ++j) {
	
							int[] is = sizes.get(j);
						
							xrefs.put(objectNumber, proxyOutputStream.length);
							proxyOutputStream.write((objectNumber++ + " 0 obj\n").getBytes());
							proxyOutputStream.write(("<<\n").getBytes());
							proxyOutputStream.write(("/Type/XObject\n").getBytes());
							proxyOutputStream.write(("/Subtype/Image\n").getBytes());
							proxyOutputStream.write(("/Name/im"+i+"_" + (j + 1) + "\n").getBytes());
							proxyOutputStream.write(("/Width " + is[1] + "\n").getBytes());
							proxyOutputStream.write(("/Height " + is[2] + "\n").getBytes());
							proxyOutputStream.write(("/BitsPerComponent 8\n").getBytes());
							proxyOutputStream.write(("/ColorSpace/DeviceRGB\n").getBytes());
		
							proxyOutputStream.write(("/Filter/DCTDecode\n").getBytes());
						
							proxyOutputStream.write(("/Length " + is[0] + "\n").getBytes());
							proxyOutputStream.write((">>stream\r\n").getBytes());
							
							written = 0;
							while (written < is[0]) {
	
								// Reads no more than the bytes still owed to this image, so the
								// next image's data is not consumed.
								if (is[0] - written > buf.length) {
									r = fis.read(buf);
								} else {
									r = fis.read(buf, 0, is[0] - written);
								}
							
								// Reaching end of file before the recorded length aborts the job.
								if (r < 0) {
									throw new IOException();
								}
								
								proxyOutputStream.write(buf, 0, r);
										
								written += r;
								totalWritten += r;
	
								// The share of the whole temp file copied so far, mapped to
								// 50..100.
								int pr = (int) (totalWritten * 50 / tf.length()) + 50;
								
								if (pr != lastPercent) {
									lastPercent = pr;
									callback.sendingPage(i,lastPercent);
								}
							}
	
							proxyOutputStream.write(("\nendstream\n").getBytes());
							proxyOutputStream.write(("endobj\n").getBytes());
					
						}
						
						fis.close();
						
					} finally {
					
						tf.delete();
					}
	
					pageCount++;
	
					callback.sendingPage(i, 100);
	
					pagesPrinted++;
				}
	
				// The page tree, catalog, xref and closing boundary are written only when at least
				// one page went out; this also keeps substring(1) away from an empty kids string.
				// With no pages, nothing closes the multipart body and no response is read.
				if (pagesPrinted != 0) {
					// Object 3
					xrefs.put(3, proxyOutputStream.length);
					proxyOutputStream.write(("3 0 obj\n").getBytes());
					proxyOutputStream.write(("<<\n").getBytes());
					proxyOutputStream.write(("/Type/Pages\n").getBytes());
					proxyOutputStream.write(("/Count "+pageCount + "\n").getBytes());
					proxyOutputStream.write(("/Kids["+kids.substring(1)+"]\n").getBytes());
					proxyOutputStream.write((">>\n").getBytes());
					proxyOutputStream.write(("endobj\n").getBytes());
					
					// Object 2
					xrefs.put(2, proxyOutputStream.length);
					proxyOutputStream.write(("2 0 obj\n").getBytes());
					proxyOutputStream.write(("<<\n").getBytes());
					proxyOutputStream.write(("/Type/Catalog\n").getBytes());
					proxyOutputStream.write(("/Pages 3 0 R\n").getBytes());
					// Asks viewers not to scale the page when printing.
					proxyOutputStream.write(("/ViewerPreferences <</PrintScaling /None>>\n").getBytes());
					proxyOutputStream.write((">>\n").getBytes());
					proxyOutputStream.write(("endobj\n").getBytes());
				
					// xref
					int sxr = proxyOutputStream.length;
					proxyOutputStream.write(("xref\n").getBytes());
					// The count includes object 0 plus objects 1 to objectNumber-1. Each entry is
					// a 10-digit offset, so 1234 becomes 0000001234, and CRLF makes every entry 20
					// bytes.
					proxyOutputStream.write(("0 "+objectNumber+"\n").getBytes());
					proxyOutputStream.write(("0000000000 65535 f\r\n").getBytes());
		
					for (int i = 1; i < objectNumber; ++i) {
						String zz = xrefs.get(i).toString();
						
						while (zz.length() < 10)
							zz = "0"+zz;
						
						proxyOutputStream.write(new StringBuilder(zz + " 00000 n\r\n").toString().getBytes());
					}
				
					// trailer
					proxyOutputStream.write(("trailer\n").getBytes());
					proxyOutputStream.write(("<<\n").getBytes());
					proxyOutputStream.write(("/Size "+objectNumber+"\n").getBytes());
					proxyOutputStream.write(("/Info 1 0 R\n").getBytes());
					proxyOutputStream.write(("/Root 2 0 R\n").getBytes());
					proxyOutputStream.write((">>\n").getBytes());
					proxyOutputStream.write(("startxref\n").getBytes());
				
					proxyOutputStream.write((sxr+"\n").getBytes());
					proxyOutputStream.write(("%%EOF\n").getBytes());
	
					// The closing boundary ends the multipart body; only after it is the upload
					// response read.
					transport.getOutputStream(false).write(("--" + boundary + "--\r\n").getBytes());
					HttpTransportBase htttTransport = ((TransportCloud)transport).getHttpTransport();
					htttTransport.getResponse();
					int code = htttTransport.getResponseCode();
					// A non-OK status becomes an exception carrying the code and message, which
					// the catch below handles like any other failure.
					if (!htttTransport.isHttpOk()) {
						String msg = htttTransport.getResponseMessage();
						throw new Exception("HTTP error " + code + ((msg != null) ? (": " + msg) : ""));
					}
				}
	
				callback.finishingPrintJob();
			} else { 
			
			result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE);
			}
		} catch (Exception ex) {
			// Any failure in rendering, upload or response is a printing error. Messages naming
			// connect failures, timeouts or a down host are reported as the printer being
			// unreachable; all others are reported as internal.
			result = Result.PRINTING_ERROR;
			String message = ex.getMessage();
			ResultType resultType = ResultType.ERROR_INTERNAL;
			if (message != null
					&& (message.contains("failed to connect")
	     			|| message.contains("Connection timed out")
	     			|| message.contains("Host is down")))
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			resultType.setMessage(ex.getMessage());
			result.setType(resultType);
			PrintersManager.reportThrowable(ex);
		} finally {
			
			// Frees whichever band bitmap is still held; the transport is then closed even after
			// errors.
			if(xbmp != null) {
				xbmp.recycle(); 
			}
			
			try {
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A cancel request overrides the result, including errors raised after it.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		// Reports both the requested page count and the pages actually sent.
		callback.finish(result, pages.size(), pagesPrinted);
		
		return true;
	}

	/**
	 * Passes writes through to another stream while counting bytes in length, which callers read
	 * and reset directly. Flush and close go straight to the wrapped stream.
	 */
	class ProxyOutputStream extends OutputStream {
		
		OutputStream out;
		int length;
		public ProxyOutputStream(OutputStream out) {
			this.out = out;
			length = 0;
		}
		
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			length++;
		}
		
		public void write(byte[] buffer) throws IOException {
			out.write(buffer);
			length += buffer.length;
		}
		
		/**
		 * Adds count to length only after the wrapped write returns, so a throwing write leaves
		 * length unchanged.
		 */
		public void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
			length += count;
		}
		
		public void flush() throws IOException {
			out.flush();
		}
		
		/**
		 * Closing also closes the wrapped stream; print() closes only the temp file stream this
		 * way.
		 */
		public void close() throws IOException {
			out.close();
		}
		
	}

}
