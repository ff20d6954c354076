/*
 * Drives a printer reached through a SOAP web service. The constructor reads the printer's details
 * XML from the transport and builds the paper, tray, printout-mode and duplex option lists with
 * their defaults. print() first finds a bitmap size that fits in memory, then registers the job
 * with PrePostJob2 and uploads each page as JPEG data over a POST connection, retrying on failure.
 * It finishes with UpdateJob. With the "stripes" capability a page is sent as JPEG bands followed
 * by a size trailer; otherwise the whole page is composed into one bitmap and sent as a single
 * JPEG.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.DiscoverBusiness;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrinterOptionValue;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.data.SoapEnvelope;
import com.torrofen.printservice.data.SoapService;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printhandutils.XmlUtils;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.transports.TransportBusiness;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverBusiness extends Driver {
	
	/**
	 * SOAP client used by print() for the PrePostJob2 and UpdateJob calls.
	 */
	protected SoapService psService;
	/**
	 * The same object as the inherited transport, cast so its details XML, token and POST
	 * connections can be reached.
	 */
	private TransportBusiness tt;
	
	/**
	 * Attribute name/value pairs copied from the "capabilities" element; "color" and "duplex" are
	 * compared with "1", "stripes" with "true".
	 */
	private Hashtable<String, String> capabilities;
	
	/**
	 * Always ends up with an "off" value "0" as default, plus "on" ("1") when the duplex
	 * capability is "1".
	 */
	private PrinterOption duplexMode;
	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";
	
	private PrinterOption tray;
	protected static final String PARAMETER_ID_TRAY = "tray";
	protected static final String PARAMETER_NAME_TRAY = "Tray";

	// Encryption info
	private static final boolean ENCRYPTION_ENABLED = false;
	private static final byte[] IV = new byte[]{80,114,105,110,116,101,114,65,110,121,119,104,101,114,101,0};
	/**
	 * Buffer size for copying each temporary JPEG into the upload file.
	 */
	private static final int BLOCK_SIZE = 16384;
	
	/**
	 * Builds all option lists from the transport's details element; a missing details section
	 * falls back to built-in papers, a placeholder tray and default-only modes.
	 */
	public DriverBusiness(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);
		
		// Throws ClassCastException if the transport is not a TransportBusiness.
		tt = (TransportBusiness) transport; 
		Element cfg = tt.getData();
		Element details = XmlUtils.getFirstElement(cfg, "details");
		
		psService = new SoapService(DiscoverBusiness.connectionString, "PS4Android 10.6.7");
		capabilities = new Hashtable<String, String>();
		Element ce = XmlUtils.getFirstElement(details, "capabilities");
		if (ce != null) {
			NamedNodeMap nn = ce.getAttributes();
			for (int i=0; i<nn.getLength(); i++) {
				Node n = nn.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}
		Element pe = XmlUtils.getFirstElement(details, "paper-formats");
		if (pe != null) {
			String default_paper = pe.getAttribute("default");	
			NodeList nl = pe.getElementsByTagName("paper");
			// Papers may be listed under "paper" or, when none exist, under "paper-format"
			// elements.
			int z = nl.getLength();
			if (z==0) {
				nl = pe.getElementsByTagName("paper-format");
				z = nl.getLength();
			}
			for (int i=0; i<z; i++) {
				Element e = (Element) nl.item(i);
				Paper paperOption = Paper.getInstance(e);
				// Entries that Paper.getInstance rejects (null) are skipped.
				if (paperOption != null) {
					if (!paperOption.getId().equals(default_paper)) {
						paper.addOption(paperOption);
					} else {
						paper.addOption(new Paper("default_" + paperOption.getId(), paperOption.getName(), paperOption.width, paperOption.height, paperOption.printableArea, paperOption.drv_params));
						Paper pAuto = new Paper("auto", (char)0 + context.getString(R.string.paper_auto_prefix) + paperOption.getName(), paperOption.width, paperOption.height, paperOption.printableArea, paperOption.drv_params);
						pAuto.setOriginalId(paperOption.getId());
						paper.addOption(pAuto);
						paper.setDefaultValue(pAuto);						
						try { 
							paper.setValue(pAuto);
						} catch (Exception ex) {
							PrintersManager.reportThrowable(ex);
						}
					}
				}
			}
			// With no matching default, the first listed paper is renamed in place to
			// "default_<id>", and "auto" copies it. Its original id then keeps the prefix, which
			// print() strips, e.g. "a4" -> "default_a4" -> "a4".
			if (paper.getDefaultValue() == null && paper.getValuesList().size() > 0) {
				Paper defPaper = (Paper) paper.getValuesList().get(0);
				defPaper.setId("default_" + defPaper.getId());				
				Paper pAuto = new Paper("auto", (char)0 + context.getString(R.string.paper_auto_prefix) + defPaper.getName(), defPaper.width, defPaper.height, defPaper.printableArea, defPaper.drv_params);
				pAuto.setOriginalId(defPaper.getId());
				paper.addOption(pAuto);
				paper.setDefaultValue(pAuto);						
				try { 
					paper.setValue(pAuto);
				} catch (Exception ex) {
					PrintersManager.reportThrowable(ex);
				}
			}		
		} 
		// Built-in sizes are in points (1/72 inch), e.g. letter 612x792 is 8.5x11 inches. "auto"
		// mirrors letter through the original id "default_letter".
		if (paper.getValuesList().size() == 0) {
			Paper p = null;						
			paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432),""));
			paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360),""));
			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792),""));
			paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842),""));
			paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008),""));
			paper.addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190),""));
			paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224),""));
			paper.addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033),""));			
			p = new Paper("auto", (char)0 + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792),"");
			p.setOriginalId("default_letter");
			paper.addOption(p);

			// Makes the "auto" entry the default and current paper.
			for (OptionValue ov : paper.getValuesList()) {
				PrinterOptionValue pOption = (PrinterOptionValue) ov;
				if (pOption.getId().equals("auto")) {
					paper.setDefaultValue(ov);
					try { 
						paper.setValue(ov);
					} catch (Exception ex) {
						PrintersManager.reportThrowable(ex);
					} 
				}
			}
		}
		paper.sort();
		paperCopy();
		
		Element be = XmlUtils.getFirstElement(details, "bins");
		if (be != null) {
			String default_tray = be.getAttribute("default");			
			NodeList nl = be.getElementsByTagName("bin");
			int z = nl.getLength();			
			for (int i=0; i<z; i++) {
				Element e = (Element) nl.item(i);
				Tray trayOption = Tray.getInstance(e);
				tray.addOption(trayOption);
				// A bin whose id equals the "default" attribute becomes the tray default.
				if (trayOption.getId().equals(default_tray)) {
					tray.setDefaultValue(trayOption);
				}
			}
			tray.sort();
		}
		// The placeholder tray has an empty id, so print() omits the "bin" element for it.
		if (tray.getValuesList().size() == 0) {
			Tray defTray = new Tray("",context.getString(R.string.tray_default), "");
			tray.addOption(defTray);
		}
		if (tray.getDefaultValue() == null && tray.getValuesList().size() > 0) {
			tray.setDefaultValue(tray.getValuesList().get(0));			
		}
		
		// All modes carry resolution "200", which print() parses as the rendering dpi. Grayscale
		// and color are offered only when the color capability is "1".
		PrintoutMode pm = new PrintoutMode("0", context.getString(R.string.printoutmode_default), "200", "");
		printoutMode.addOption(pm);
		printoutMode.setDefaultValue(pm);
		if ("1".equals(capabilities.get("color"))) {
			PrintoutMode m = new PrintoutMode("1", context.getString(R.string.printoutmode_grayscale), "200", "");
			printoutMode.addOption(m);
			PrintoutMode m1 = new PrintoutMode("2", context.getString(R.string.printoutmode_color), "200", "");
			printoutMode.addOption(m1);			
		}	
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		}
				
		// "on" is added before "off", but "off" stays the default.
		if ("1".equals(capabilities.get("duplex"))) {
			DuplexMode dm = new DuplexMode("1", context.getString(R.string.duplexmode_on), "");
			duplexMode.addOption(dm);			
		}	
		DuplexMode dm = new DuplexMode("0", context.getString(R.string.duplexmode_off), "");
		duplexMode.addOption(dm);
		duplexMode.setDefaultValue(dm);
	}
	

	/**
	 * Tray and duplex are appended after the base options only when they have values.
	 */
	@Override
	public List<Option> getOptions() {
		List<Option> parametersList = super.getOptions();
		
		if (tray != null && tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		
		return parametersList;
	}

	/**
	 * Same additions as getOptions, applied to the context option list.
	 */
	@Override
	public List<Option> getContextOptions() {
		List<Option> parametersList = super.getContextOptions();
		
		if (tray != null && tray.getValuesList().size() > 0) {
			parametersList.add(tray);
		}
		
		if (duplexMode != null && duplexMode.getValuesList().size() > 0) {
			parametersList.add(duplexMode);
		}
		
		return parametersList;
	}

	/**
	 * Always returns true; success, error or cancel reaches the caller only through
	 * callback.finish. Any exception in the main block turns into an error message.
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies,
			IPrintCallback callback) {


		Result result = Result.OK;
		int pagesPrinted = 0; 
		
		String error = null;
		
		callback.start();
		callback.startingPrintJob();

		boolean stripes = false;
		if (capabilities != null && "true".equals(capabilities.get("stripes"))) stripes = true;
		
		Bitmap xbmp = null, fbmp = null;
		int x_dpi, y_dpi, pp_width, pp_height, m_left, m_top, dp;
		
		try {

		// Resolution "300x600" gives x 300 and y 600; "200" gives 200 for both.
		int z = ((PrintoutMode) printoutMode.getValue()).resolution.indexOf("x");
		x_dpi = Integer.parseInt(z < 0 ? ((PrintoutMode) printoutMode.getValue()).resolution : ((PrintoutMode) printoutMode.getValue()).resolution.substring(0, z));
		y_dpi = z < 0 ? x_dpi : Integer.parseInt(((PrintoutMode) printoutMode.getValue()).resolution.substring(z+1));
		dp = 0;
		// bh is the band height in pixel rows used for rendering fragments.
		int bh = 512;
		pp_width = 0;
		pp_height = 0;
		byte[] buf = new byte[BLOCK_SIZE];
		// Keeps the dpi and tries band heights 1024, 512, ... down to 8. Heights whose ARGB band
		// (4 bytes per pixel) would reach 16 MiB are skipped. Example: letter at 200 dpi with no
		// margins is 612*200/72 = 1700 px wide, and 1700*4*1024 = 6,963,200 bytes, so 1024 is
		// tried first.
		if (stripes) {
			boolean is_big_alloc_hack = false;
			for (bh = 1024; bh > 4; bh /= 2) {
				Utils.freeMem();
				try {
					// Margins and printable size are converted from points to pixels as points *
					// dpi / 72.
					m_left = getContext().getImageArea().left * x_dpi / 72;
					int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					m_top = getContext().getImageArea().top * y_dpi / 72;
					int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
					if (pp_width * 4 * bh >= 16 * 1024 * 1024) {
						continue;
					}
		            xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
		            if (xbmp == null) continue;
		            // Extra test allocations must also succeed before the band height is accepted;
		            // the test bitmap is released at once.
		            byte[] gap = new byte[65536]; 
		            if (gap == null) continue;
		            Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
		            if (bgap == null) continue; 
		            bgap.recycle();
		            break;
	            } catch(OutOfMemoryError e) {
	    			// After an OOM the band is released, and clearExternalBytesAllocated is called
	    			// at most once, only once heights are below 256.
	    			if (xbmp != null) {
					    xbmp.recycle();
					    xbmp = null;
				    } else if (!is_big_alloc_hack && bh < 256) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
	    			}	            
	            }
			}
		} else {
			boolean is_big_alloc_hack = false;
			// Non-stripe mode needs a full-page bitmap, so the dpi is lowered until it fits or
			// either axis drops below 75. The first pass uses dp = 0, i.e. the original dpi.
			for (bh = 512, dp = 0; x_dpi >= 75 && y_dpi >= 75; x_dpi -= dp, y_dpi -= dp) {
				Utils.freeMem();
				try {
					m_left = getContext().getImageArea().left * x_dpi / 72;
					int m_right = (getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi / 72;
					m_top = getContext().getImageArea().top * y_dpi / 72;
					int m_bottom = (getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi / 72;					
					pp_width = getContext().getPaperWidth() * x_dpi / 72 - m_left - m_right;
					pp_height = getContext().getPaperHeight() * y_dpi / 72 - m_top - m_bottom;
					// A 4-row bitmap is allocated and released before the page bitmap, as a test
					// allocation.
					fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
					xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);
					if (fbmp != null) {
						fbmp.recycle();
						fbmp = null;
					}
					// Halves the fragment height until a band bitmap fits; bh is never raised
					// again, so later passes start from the reduced value.
					while (bh > 4) {
						try {
							fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
						} catch(OutOfMemoryError e) {
							if (fbmp != null) {
								fbmp.recycle();
								fbmp = null; 
							}
							bh /= 2;
							continue;
						}
						break;
					}
					// page bitmap allocated, keep this resolution
					break;
				} catch(OutOfMemoryError e) {					
				}
				if (fbmp != null) {
					fbmp.recycle();
					fbmp = null;
				}
				if (!is_big_alloc_hack) {
					is_big_alloc_hack = true;
					Utils.clearExternalBytesAllocated();
				}
				// Step is a tenth of the smaller dpi, at least 5, rounded up to a multiple of 5:
				// 200 -> step 20 -> 180; 180 -> 18 -> 20 -> 160.
				dp = Math.max(Math.min(x_dpi / 10, y_dpi / 10), 5);
				if (dp % 5 != 0) dp += 5 - (dp % 5);
			}
		}
		// No usable bitmap means an out-of-memory error, and every network step is skipped.
		if (xbmp == null) {
			error = context.getString(R.string.error_oom);
		}
		
		Element dat = null;
		if (error == null) {
			SoapEnvelope rq = new SoapEnvelope("PrePostJob2", "Param", "data");
			dat = rq.getDataRoot();
			XmlUtils.appendElement(dat, "token", tt.getToken());
			Element jb = XmlUtils.appendElement(dat, "job");
			XmlUtils.appendElement(jb, "printer", transport.getId());
			String paperId;
			// An empty paper id is sent as "0", and "auto" is sent as its original id. A leading
			// "default_" (8 characters) is then removed, so "default_letter" becomes "letter".
			if (!"".equals(getPaper().getValue().getId()))
				if ("auto".equals(getPaper().getValue().getId())) {
					paperId = ((Paper)getPaper().getValue()).getOriginalId();
				} else {
					paperId = getPaper().getValue().getId();
				}
			else paperId = "0";
			if (paperId.startsWith("default")) paperId = paperId.substring(8);
			XmlUtils.appendElement(jb, "paper-format", paperId);
			XmlUtils.appendElement(jb, "paper-orientation", "1");
			
			// When drv_params parses as true, explicit width and height in points are sent.
			if (Boolean.parseBoolean(((Paper)paper.getValue()).drv_params)) {
				XmlUtils.appendElement(jb, "width", String.valueOf(((Paper)paper.getValue()).width));
				XmlUtils.appendElement(jb, "height", String.valueOf(((Paper)paper.getValue()).height));
			}
			
			if (!"".equals(tray.getValue().getId())) XmlUtils.appendElement(jb, "bin", tray.getValue().getId());
			if (stripes) XmlUtils.appendElement(jb, "stripes", "1");
			XmlUtils.appendElement(jb, "transport", "jpg");
			XmlUtils.appendElement(jb, "pack", "0");
			XmlUtils.appendElement(jb, "encrypt-method", "0");
			XmlUtils.appendElement(jb, "copies", String.valueOf(copies));
			if (!"".equals(printoutMode.getValue().getId())) XmlUtils.appendElement(jb, "color", printoutMode.getValue().getId());
			if (!"".equals(duplexMode.getValue().getId())) XmlUtils.appendElement(jb, "duplex", duplexMode.getValue().getId()); 
			XmlUtils.appendElement(jb, "document", "Printed from Android Device");
			// The response root must carry success="true"; otherwise its "message" text becomes
			// the error.
			dat = psService.doAction(rq).getDataRoot();
			if (!"true".equals(dat.getAttribute("success"))) error = "Error: " + XmlUtils.getFirstNodeValue(dat, "message"); 
		}
		
		String job_id = null, postAddress = null;
		if (error == null) {
			// The job id and post address from the response are reused for every page upload.
			job_id = XmlUtils.getFirstElement(dat, "job").getAttribute("id");
			postAddress = XmlUtils.getFirstNodeValue(dat, "post-address");
		}
		
		// cp counts pages uploaded successfully and is passed to each POST connection as the page
		// index.
		int cp = 0;
		if (error == null) for (int i = 0; i < pages.size() && !callback.needCancel(); i++) {			
			int n, cn;
			IPage xpage = pages.elementAt(i);
			callback.sendingPage(i, 0);
			// n counts failed attempts. Exceptions whose message contains "HTTP" are rethrown at
			// once; others are retried after 1, 2 and 3 seconds, so a page gets at most four
			// attempts.
			for (n = 0; !callback.needCancel(); ) {
				HttpTransportBase httpTransport = null;
				try {
					Vector<Integer> sizes = new Vector<Integer>();
					// tf collects the upload body; ttf holds each freshly compressed JPEG.
					File tf = new File(Utils.getTempDir(), "printservice.tmp");
					File ttf = new File(Utils.getTempDir(), "printservice.tmp2");		
					ProxyOutputStream pos = new ProxyOutputStream(new FileOutputStream(tf));
					int opr = 0;
					// Progress stays within 0-25 while drawing and 25-50 while copying; the upload
					// later reports 75-100.
					if (!stripes) {
						Canvas canvas = new Canvas(xbmp);
						Paint p = new Paint();
						p.setFilterBitmap(true);
						p.setDither(false);
						for (int yy = 0; yy < pp_height; ) {
							// cn is the smaller of the band height and the rows left.
							if ((cn = pp_height - yy) > bh) cn = bh;					
							if (fbmp != null) {
								fbmp.recycle();
								fbmp = null;
								Utils.freeMem();
							}
							try {		
								// On OOM, bh is halved and the same rows are retried without
								// advancing yy; below 4 the page fails.
								fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
							} catch(OutOfMemoryError e) {
								Utils.freeMem();
								if ((bh /= 2) >= 4) continue;
								else throw new Exception(context.getString(R.string.error_oom));
							}
							canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, yy + cn), p);
							yy += cn;
							int pr = yy * 50 / pp_height;
							if (opr != pr) callback.sendingPage(i, (opr = pr) / 2);
						}
						OutputStream fos = new FileOutputStream(ttf);
						xbmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
						fos.close();
						FileInputStream fis = new FileInputStream(ttf);
						int tz, tzz;
						for (tzz = 0, opr = 50; (tz = fis.read(buf)) != -1; ) { 
							pos.write(buf, 0, tz);
							tzz += tz;
							int pr = (int)(tzz * 50 / ttf.length()) + 50;
							if (pr != opr) callback.sendingPage(i, (opr = pr) / 2);
						}
						fis.close();
					} else {
						// Each band is compressed as its own JPEG straight from the fragment, with
						// progress 0-50.
						for (int yy = 0; yy < pp_height; ) {
							if ((cn = pp_height - yy) > bh) cn = bh;
							if (xbmp != null) {
								xbmp.recycle();
								xbmp = null;
								Utils.freeMem();
							}
							try {
								xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
							} catch(OutOfMemoryError e) {
								Utils.freeMem();
								if ((bh /= 2) >= 4) continue;
								else throw new Exception(context.getString(R.string.error_oom));
							}
							yy += cn;
							// Resetting the counter makes pos.length measure just this band's JPEG
							// bytes, which are recorded in sizes.
							pos.length = 0;
							OutputStream fos = new FileOutputStream(ttf);
							xbmp.compress(Bitmap.CompressFormat.JPEG, 95, fos);
							fos.close();
							FileInputStream fis = new FileInputStream(ttf);						
							int tz;
							while ((tz = fis.read(buf)) != -1) pos.write(buf, 0, tz);
							fis.close();
							sizes.add(pos.length);
							int pr = yy * 100 / pp_height;
							if (opr != pr) callback.sendingPage(i, (opr = pr) / 2);
						}
						// trailer: size of each stripe, then stripe count, all little-endian
						int cs = sizes.size();
						for (int j = 0; j < cs; j++) {
							int cl = sizes.get(j);
							pos.write(cl & 0xFF);
							pos.write((cl >> 8) & 0xFF);
							pos.write((cl >> 16) & 0xFF);
							pos.write((cl >> 24) & 0xFF);
						}
						// Example: three stripes end with the bytes 03 00 00 00 after the twelve
						// size bytes.
						pos.write(cs & 0xFF);
						pos.write((cs >> 8) & 0xFF);
						pos.write((cs >> 16) & 0xFF);
						pos.write((cs >> 24) & 0xFF);
					}
					pos.close();

					if (tf != null) {	
						// The connection is opened with the job id, the page index cp, the page
						// count, the post address and the body length in bytes.
						httpTransport = ((TransportBusiness)transport).getPostConnection(
								job_id, cp, pages.size(), postAddress, (int) tf.length()
						);
						
						FileInputStream fis = new FileInputStream(tf);
						OutputStream out = transport.getOutputStream(false);
						byte[] buff = new byte[4096];
						b:{
							int tz, tzz;
							// The body is streamed in 4 KiB chunks, and the reported progress
							// rises from 75 to 100.
							for (tzz = 0, opr = 50; true; ) {
								tz = fis.read(buff);
								if (tz == -1) break;
								out.write(buff, 0, tz);
								tzz += tz;
								int pr = (int)(tzz * 50 / tf.length()) + 50;
								if (pr != opr) callback.sendingPage(i, (opr = pr) / 2 + 50);
							}				
						}
						fis.close();
						Thread.sleep(800);
					}
					// Temporary files are removed before the response is read, so each attempt
					// rewrites them.
					ttf.delete();
					tf.delete();					
					httpTransport.getResponse();
					int code = httpTransport.getResponseCode();
					// A non-OK status becomes an exception whose message contains "HTTP", which
					// the retry loop rethrows without retrying.
					if (!httpTransport.isHttpOk()) {
						String msg = httpTransport.getResponseMessage();
						throw new Exception("HTTP error " + code + (msg != null ? ": " + msg : ""));
					}		
					// Only a confirmed upload advances cp and pagesPrinted.
					cp++;					
					callback.sendingPage(i, 100);
					pagesPrinted++;
					break;
				} catch(Exception ex) {
					ex.printStackTrace();
					String msg = ex.getMessage();
					if (((msg != null && msg.indexOf("HTTP") >= 0)) || n >= 3) {
						throw ex;
					}
					Thread.sleep(1000 * (++n));
				} finally {
					// Runs on every attempt, successful or not.
					if (httpTransport != null) httpTransport.disconnect();
				}
			}
		}

		if (error == null && !callback.needCancel()) {
			// Only when nothing failed earlier and the job was not cancelled, the job is marked
			// with status 1 and the total page count.
			SoapEnvelope rq = new SoapEnvelope("UpdateJob", "Param", "data");
			dat = rq.getDataRoot();
			dat.setAttribute("echo", "none");
			XmlUtils.appendElement(dat, "token", tt.getToken());
			Element pj = XmlUtils.appendElement(dat, "job");
			pj.setAttribute("id", job_id);
			pj.setAttribute("new-status", "1");
			pj.setAttribute("pages", String.valueOf(pages.size()));
			dat = psService.doAction(rq).getDataRoot();
			if (!"true".equals(dat.getAttribute("success"))) error = "Error: " + XmlUtils.getFirstNodeValue(dat, "message");
			// finishingPrintJob is called only on this path.
			callback.finishingPrintJob();
		}
		
		} catch(Exception ex) {
			ex.printStackTrace();
			error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			PrintersManager.reportThrowable(ex);
		} finally {
			// Runs even after errors, so whichever bitmaps are still held are recycled.
			if (xbmp != null) xbmp.recycle(); 
			if (fbmp != null) fbmp.recycle();
		}
		
		if (error != null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Connection failures recognised by message text are reported as printer unreachable;
			// all other errors are internal.
			if (error.contains("failed to connect") || error.contains("Connection timed out") || error.contains("Host is down")) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(error);
			result.setType(resultType);
		}
		
		// Cancellation overrides any error result and reports zero pages printed.
		if (callback.needCancel()) {
			result = Result.CANCEL;
		}
		int size = pages.size();
		if (callback.needCancel()) pagesPrinted = 0; 
		callback.finish(result, size, pagesPrinted);
		return true;
	}
	
	/**
	 * Forwards writes to the wrapped stream and counts the bytes written in length, which print()
	 * resets per stripe to record each stripe size.
	 */
	class ProxyOutputStream extends OutputStream {
		OutputStream out;
		int length;

		public ProxyOutputStream(OutputStream out) {
			this.out = out;
			length = 0;
		}

		public void write(int dat) throws IOException {
			out.write(dat);
			length++;
		}

		public void write(byte[] dat) throws IOException {
			out.write(dat);
			length += dat.length;
		}
		
		public void write(byte[] dat, int pos, int len) throws IOException {
			out.write(dat, pos, len);
			length += len;
		}

		public void flush() throws IOException {
			out.flush();
		}

		/**
		 * Closing closes the wrapped file stream as well.
		 */
		public void close() throws IOException {
			out.close();
		}
	}

}
