/*
 * Builds a printer's paper, tray, printout-mode and duplex options from the XML details held by a
 * TransportPHClient, and falls back to built-in values when the details give none. print() works
 * out the page size in pixels from the selected mode's resolution and the paper's image area in
 * 1/72 inch. It then finds a bitmap size that fits in memory, either as horizontal stripes or as a
 * whole page at a lowered resolution. It posts one job-description XML to get a job id, then
 * renders each page to a JPEG temp file and uploads it on its own connection with retries.
 * ProxyOutputStream counts the bytes written, so the stripe path can record each stripe's
 * compressed length.
 */
package com.torrofen.printservice.drivers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.Driver;
import com.torrofen.printservice.core.Transport;
import com.torrofen.printservice.core.Utils;
import com.torrofen.printservice.data.DuplexMode;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrinterOptionValue;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.data.Tray;
import com.torrofen.printservice.data.XmlUtil;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.transports.TransportPHClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constructor fills every option field, and print() reads back only their current values, so
 * print() depends on the constructor having parsed the transport's printer data.
 */
public class DriverPHClient extends Driver {

	/**
	 * Filled from "bin" elements; when none parse, a single entry with an empty id is added, and
	 * print() then sends no "bin" element.
	 */
	private PrinterOption tray;
	/**
	 * Holds "1" (on) only when the capabilities say duplex is "1"; "0" (off) is added after it in
	 * every case and is the default.
	 */
	private PrinterOption duplexMode;
	
	/**
	 * Attribute name to value pairs copied from the "capabilities" element; this class reads the
	 * keys "color", "duplex" (compared with "1") and "stripes" (compared with "true").
	 */
	private Hashtable<String, String> capabilities;
	
	protected static final String PARAMETER_ID_TRAY = "tray";
	protected static final String PARAMETER_NAME_TRAY = "Tray";

	protected static final String PARAMETER_ID_DUPLEXMODE = "duplexmode";
	protected static final String PARAMETER_NAME_DUPLEXMODE = "Duplex Mode";

	/**
	 * The transport is cast to TransportPHClient here and again in print(), so any other Transport
	 * type fails with a ClassCastException.
	 */
	public DriverPHClient(String pid, String printerName, Transport transport, Context context) {
		super(pid, printerName, transport, context);
		// All later lookups for capabilities, paper formats and bins are relative to this
		// "details" element.
		Element details = XmlUtil.getFirstElement(((TransportPHClient) transport).getPrinterData(), "details");

		capabilities = new Hashtable<String, String>();
		Element ce = XmlUtil.getFirstElement(details, "capabilities");
		if (ce != null) {
			NamedNodeMap nn = ce.getAttributes();
			// Copies each attribute of the capabilities element as a plain string, so an absent
			// key reads back as null and matches none of the equals tests below.
			for (int i = 0; i < nn.getLength(); i++) {
				Node n = nn.item(i);
				capabilities.put(n.getNodeName(), n.getNodeValue());
			}
		}
		
		paper = new PrinterOption("paper", context.getString(R.string.parameter_paper), true);
		printoutMode = new PrinterOption("printoutmode", context.getString(R.string.parameter_printoutmode), false);
		tray = new PrinterOption(PARAMETER_ID_TRAY, context.getString(R.string.parameter_tray), false);
		duplexMode = new PrinterOption(PARAMETER_ID_DUPLEXMODE, context.getString(R.string.parameter_duplexmode), false);

		Element pe = XmlUtil.getFirstElement(details, "paper-formats");
		if (pe != null) {

			String default_paper = pe.getAttribute("default");
			NodeList nl;
			Element e;
			Paper p;
			Paper pAuto;
			
			// Formats may be listed as "paper" or as "paper-format" elements; the second name is
			// tried only when the first yields none.
			nl = pe.getElementsByTagName("paper");
			int count = nl.getLength();
			
			if (count == 0) {
				nl = pe.getElementsByTagName("paper-format");
				count = nl.getLength();
			}
			
			for (int i = 0; i < count; i++) {
				e = (Element) nl.item(i);
				// Elements for which Paper.getInstance returns null are skipped.
				p = Paper.getInstance(e);
				if (p != null) {
					// The default format is entered twice: once under a "default_" prefixed id,
					// and once as "auto", which keeps the bare id as its original id. For example,
					// default "a4" adds "default_a4" plus "auto" with original id "a4"; print()
					// maps both back to "a4".
					if (!p.getId().equals(default_paper)) {
						paper.addOption(p);
					} else {
						paper.addOption(new Paper("default_" + p.getId(), p.getName(), p.width, p.height, p.image_area, p.drv_params));
						pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto_prefix) + p.getName(), p.width, p.height, p.image_area, p.drv_params);
						pAuto.setOriginalId(p.getId());
						paper.addOption(pAuto);
						paper.setDefaultValue(pAuto);
						try {
							paper.setValue(pAuto);
						} catch (Exception e1) {
							PrintersManager.reportThrowable(e1);
						}
					}
				}
			}
			// When no format id matched the "default" attribute, the first added format becomes
			// the default. It is renamed in place before the auto entry copies its id, so its
			// original id carries the prefix; print() strips that prefix again.
			if (paper.getDefaultValue() == null && paper.getValuesList().size() > 0) {
				p = (Paper) paper.getValuesList().get(0);
				p.setId("default_" + p.getId());
				pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto_prefix) + p.getName(), p.width, p.height, p.image_area, p.drv_params);
				pAuto.setOriginalId(p.getId());
				paper.addOption(pAuto);
				paper.setDefaultValue(pAuto);
				try {
					paper.setValue(pAuto);
				} catch (Exception e1) {
					PrintersManager.reportThrowable(e1);
				}
			}
		}
		// Built-in list used when no format was parsed; sizes are in points (1/72 inch), so letter
		// at 612 x 792 is 8.5 x 11 inches.
		if (paper.getValuesList().size() == 0) {
			paper.addOption(new Paper("photo", context.getString(R.string.paper_photo), 288, 432, new Rect(0, 0, 288, 432), ""));
			paper.addOption(new Paper("l", context.getString(R.string.paper_l), 252, 360, new Rect(0, 0, 252, 360), ""));

			paper.addOption(new Paper("default_letter", context.getString(R.string.paper_letter), 612, 792, new Rect(0, 0, 612, 792), ""));
			paper.addOption(new Paper("a4", context.getString(R.string.paper_a4), 595, 842, new Rect(0, 0, 595, 842), ""));
			paper.addOption(new Paper("legal", context.getString(R.string.paper_legal), 612, 1008, new Rect(0, 0, 612, 1008), ""));
			paper.addOption(new Paper("a3", context.getString(R.string.paper_a3), 842, 1190, new Rect(0, 0, 842, 1190), ""));
			paper.addOption(new Paper("ledger", context.getString(R.string.paper_ledger), 792, 1224, new Rect(0, 0, 792, 1224), ""));
			paper.addOption(new Paper("b4", context.getString(R.string.paper_b4), 729, 1033, new Rect(0, 0, 729, 1033), ""));
			
			// The fallback auto entry points at "default_letter", which print() turns into
			// "letter" by stripping the first 8 characters.
			Paper pAuto = new Paper("auto", '\0' + context.getString(R.string.paper_auto), 612, 792, new Rect(0, 0, 612, 792), "");
			pAuto.setOriginalId("default_letter");
			paper.addOption(pAuto);

			// Selects the "auto" entry as both default and current value, so a fresh driver prints
			// on letter-sized paper.
			for (IPrinterOptionValue value : paper.getValuesList()) {
				if (((PrinterOptionValue) value).getId().equals("auto")) {
					paper.setDefaultValue(value);
					try {
						paper.setValue(value);
					} catch (Exception e) {
						PrintersManager.reportThrowable(e);
					}
				}
			}
		}
		// Sorting happens only after every entry, including "auto", has been added.
		paper.sort();
		
		paperCopy();

		Element be = XmlUtil.getFirstElement(details, "bins");
		if (be != null) {
			String default_tray = be.getAttribute("default");
			NodeList nl;
			Element e;
			Tray t;
			
			nl = be.getElementsByTagName("bin");
			int count = nl.getLength();
			
			// A bin whose id equals the "default" attribute becomes the default tray; if several
			// match, the last one wins.
			for (int i = 0; i < count; i++) {
				e = (Element) nl.item(i);
				t = Tray.getInstance(e);
				tray.addOption(t);
				if (t.getId().equals(default_tray)) {
					tray.setDefaultValue(t);
				}
			}
			tray.sort();
		}
		if (tray.getValuesList().size() == 0) {
			Tray t = new Tray("", context.getString(R.string.tray_default), "");
			tray.addOption(t);
		}
		// No bin matched the default attribute, so the first tray in sorted order is used.
		if (tray.getDefaultValue() == null) {
			if (tray.getValuesList().size() > 0) {
				tray.setDefaultValue((IPrinterOptionValue) tray.getValuesList().get(0));
			}
		}
		
		// Mode "0" is always present and is the default; its id is sent as the "color" element of
		// the job.
		PrintoutMode pm = new PrintoutMode("0", context.getString(R.string.printoutmode_default), "200", "");
		printoutMode.addOption(pm);
		printoutMode.setDefaultValue(pm);
		// Grayscale ("1") and colour ("2") are offered only when the capability "color" is exactly
		// "1".
		if ("1".equals(capabilities.get("color"))) {
			PrintoutMode m = new PrintoutMode("1", context.getString(R.string.printoutmode_grayscale), "200", "");
			printoutMode.addOption(m);
			m = new PrintoutMode("2", context.getString(R.string.printoutmode_color), "200", "");
			printoutMode.addOption(m);
		}
		if ((printoutMode != null) && (printoutMode.getValuesList().size() > 0)) prevPrintoutMode = printoutMode.copy(printoutMode.getId());
		
		// The "on" value is added first only when supported; "off" is added afterwards in every
		// case and becomes the default.
		if ("1".equals(capabilities.get("duplex"))) {
			DuplexMode dm = new DuplexMode("1", context.getString(R.string.duplexmode_on), "");
			duplexMode.addOption(dm);
		}
		DuplexMode dm = new DuplexMode("0", context.getString(R.string.duplexmode_off), "");
		duplexMode.addOption(dm);
		duplexMode.setDefaultValue(dm);
	}

	/**
	 * Appends the tray and duplex options to the base list, skipping either one when it has no
	 * values.
	 */
	@Override
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = super.getOptions();

		if ((tray != null) && (tray.getValuesList().size() > 0)) parametersList.add(tray);
		if ((duplexMode != null) && (duplexMode.getValuesList().size() > 0)) parametersList.add(duplexMode); 

		return parametersList;
	}

	/**
	 * Adds the same two options to the base context list, under the same non-empty test as
	 * getOptions().
	 */
	@Override
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = super.getContextOptions();

		if ((tray != null) && (tray.getValuesList().size() > 0)) parametersList.add(tray);
		if ((duplexMode != null) && (duplexMode.getValuesList().size() > 0)) parametersList.add(duplexMode); 

		return parametersList;
	}
	
	/**
	 * Returns false only when the base class rejects the job. Every other outcome, including
	 * errors and cancellation, returns true and is reported through callback.finish().
	 */
	@Override
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback callback) {
		if (!super.print(pages, copies, callback)) return false;

		callback.start();
		callback.startingPrintJob();

		Result result = Result.OK;
		int pagesPrinted = 0;
		int i = 0, cp;
		String error = null;
		String msg;
		Bitmap xbmp = null;
		Bitmap fbmp = null;
		Element dat;
		IPage xpage;
		HttpTransportBase httpTransport = null;
		int pp_width = 0;
		int pp_height = 0;
		File tf;
		
		try {
			boolean stripes = false;
			// Stripe mode is chosen only when the capability "stripes" is the literal string
			// "true".
			if ((capabilities != null) && ("true".equals(capabilities.get("stripes")))) stripes = true;

			boolean is_big_alloc_hack = false;

			int sep;
			// The resolution is either one number or "XxY": "300x600" gives x_dpi 300 and y_dpi
			// 600, while "200" gives 200 for both. A non-numeric value throws
			// NumberFormatException, which the outer catch reports as the job error.
			int x_dpi = Integer.parseInt((sep = ((PrintoutMode) printoutMode.getValue()).resolution.indexOf("x")) < 0 ? ((PrintoutMode) printoutMode.getValue()).resolution : ((PrintoutMode) printoutMode.getValue()).resolution.substring(0, sep));
			int y_dpi = sep < 0 ? x_dpi : Integer.parseInt(((PrintoutMode) printoutMode.getValue()).resolution.substring(sep + 1));

			// Stripe height in pixel rows; it is halved after each failed try and the search stops
			// once it reaches 4.
			int bh = 1024;
			if (stripes) {
				while (bh > 4) {
					Utils.freeMem();
					try { 
						// Margins and printable size are converted from points to device pixels.
						// For example, letter at 200 dpi with a full image area gives pp_width
						// 612*200/72 = 1700 and pp_height 792*200/72 = 2200.
						int m_left = (getContext().getImageArea().left * x_dpi) / 72;
						int m_right = ((getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi) / 72;
						int m_top = (getContext().getImageArea().top * y_dpi) / 72;
						int m_bottom = ((getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi) / 72;

						pp_width = (getContext().getPaperWidth() * x_dpi) / 72 - m_left - m_right;
						pp_height = (getContext().getPaperHeight() * y_dpi) / 72 - m_top - m_bottom;

						// test if we have enought memory to print
						
						// a single stripe must stay below 16 MB
						if (pp_width * 4 * bh < 16777216) {
							// For 1700 px at 1024 rows, ARGB_8888 needs 1700*4*1024 = 6,963,200
							// bytes, which is under the limit, so the first try allocates a
							// 1024-row stripe.
							xbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
							if (xbmp != null) {
								// After the stripe bitmap fits, a 64 KiB array and a 1 MiB bitmap
								// are allocated as a headroom probe. Only when both succeed does
								// the loop break, keeping xbmp and the current bh.
								byte[] gap = new byte[65536];
								if (gap != null) {
									Bitmap bgap = Bitmap.createBitmap(1024, 256, Bitmap.Config.ARGB_8888);
									if (bgap != null) {
										bgap.recycle();
										break;
									}
								}
							}
						}
					} catch (OutOfMemoryError e) {
						// A failed probe releases the stripe bitmap so the next, halved height
						// starts clean. When even the stripe failed below 256 rows,
						// Utils.clearExternalBytesAllocated() is called, but only once.
						if (xbmp != null) {
							xbmp.recycle();
							xbmp = null;
						} else if (!is_big_alloc_hack && (bh < 256)) {
							is_big_alloc_hack = true;
							Utils.clearExternalBytesAllocated();
						}
					}
					bh /= 2;
				}
				// xbmp serves here only as proof that memory fits; the stripe loop recycles it
				// before fetching the first fragment.
				if (xbmp != null) {
					int pr;
					ProxyOutputStream pos;
					Vector<Integer> sizes;
					int cn, cs, cl;

					int opr = 0;
					
					httpTransport = ((TransportPHClient) transport).getConnection();
					
					Document doc = XmlUtil.newDocument();
					dat = doc.createElement("data");
					doc.appendChild(dat);
					dat.setAttribute("xmlns", "");
					Element jb = XmlUtil.appendElement(dat, "job");
					XmlUtil.appendElement(jb, "document", "Printed from Android Device");
					// The printer element is the transport id up to "@"; an id without "@" makes
					// substring throw, and the job ends with that error.
					XmlUtil.appendElement(jb, "printer", transport.getId().substring(0, transport.getId().indexOf("@")));
					String paperId;
					// Maps the selected paper to the id the job expects: "auto" uses its original
					// id, an empty id becomes "0", and a leading "default_" (8 characters) is
					// removed, so "default_a4" becomes "a4".
					if (!"".equals(getPaper().getValue().getId())) {
						if ("auto".equals(getPaper().getValue().getId())) {
							paperId = ((Paper) getPaper().getValue()).getOriginalId();
						} else {
							paperId = getPaper().getValue().getId();
						}
					} else {
						paperId = "0";
					}
					if (paperId.startsWith("default")) {
						paperId = paperId.substring(8);
					}
					XmlUtil.appendElement(jb, "paper-format", paperId);
					XmlUtil.appendElement(jb, "paper-orientation", "1");
					// drv_params is parsed as a boolean; only "true" (any case) adds explicit
					// width and height in points, and the fallback papers pass "" so they never
					// do.
					if (Boolean.parseBoolean(((Paper) paper.getValue()).drv_params)) {
						XmlUtil.appendElement(jb, "width", String.valueOf(((Paper) paper.getValue()).width));
						XmlUtil.appendElement(jb, "height", String.valueOf(((Paper) paper.getValue()).height));
					}
					if (!"".equals(tray.getValue().getId())) XmlUtil.appendElement(jb, "bin", tray.getValue().getId());
					if (stripes) XmlUtil.appendElement(jb, "stripes", "1");
					XmlUtil.appendElement(jb, "transport", "jpg");
					XmlUtil.appendElement(jb, "pack", "0");
					XmlUtil.appendElement(jb, "encrypt", "0");
					// The copy count is only declared in the job XML; each page is still uploaded
					// once.
					XmlUtil.appendElement(jb, "copies", String.valueOf(copies));
					if (!"".equals(printoutMode.getValue().getId())) XmlUtil.appendElement(jb, "color", printoutMode.getValue().getId());
					if (!"".equals(duplexMode.getValue().getId())) XmlUtil.appendElement(jb, "duplex", duplexMode.getValue().getId());
					
					XmlUtil.writeDocument(doc, httpTransport.getOutputStream());

					httpTransport.getResponse();
					
					int code = httpTransport.getResponseCode();
					// A non-OK reply throws a message starting with "HTTP error", which the outer
					// catch turns into the job error before any page is sent.
					if (!httpTransport.isHttpOk()) throw new Exception("HTTP error " + code + ((msg = httpTransport.getResponseMessage()) != null ? (": " + msg) : ""));
					dat = XmlUtil.getDocument(httpTransport.getInputStream()).getDocumentElement();
					
					// The job-creation connection is closed once its reply is parsed, because each
					// page is later posted on a fresh connection from getPostConnection().
					if (httpTransport != null) {
						httpTransport.disconnect();
					}
					
					if (i == 0) {
						// The job id comes from the "id" attribute of the first "job" element in
						// the reply and is passed to every page upload.
						String job_id = XmlUtil.getFirstElement(dat, "job").getAttribute("id");
						cp = 0;
						// cp counts pages that uploaded successfully and is the page index given
						// to getPostConnection; a cancel request stops before the next page.
						for (i = 0; i < pages.size(); i++) {
							if (callback.needCancel()) break;
							xpage = pages.elementAt(i);
							callback.sendingPage(i, 0);
							
							// Up to four attempts per page. A failure is rethrown at once when its
							// message contains "HTTP" or on the fourth attempt, which ends the
							// whole job; other failures wait 1, 2, then 3 seconds.
							for (int n1 = 0; n1 <= 3; n1++) {
								if (callback.needCancel()) break;
								
								try {
									// Every attempt writes to the same temp file name, and the
									// finally block deletes it whether or not the upload worked.
									tf = new File(Utils.getTempDir(), "printservice.tmp");
									try {
								        pos = new ProxyOutputStream(new FileOutputStream(tf));
										sizes = new Vector<Integer>();
										opr = 0;
								        if (stripes) {
								        	int yy = 0;
								        	// Renders the page in stripes of at most bh rows, each
								        	// compressed as its own JPEG at quality 95. With
								        	// pp_height 2200 and bh 1024, the stripes are 1024,
								        	// 1024 and 152 rows.
								        	while (yy < pp_height) {
								        		cn = pp_height - yy;
								        		if (cn > bh) {
								        			cn = bh;
								        		}
								        		if (xbmp != null) {
								        			xbmp.recycle();
								        			xbmp = null;
								        			Utils.freeMem();
								        		}
								        		try {
									        		xbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
									        		yy += cn;
								        		} catch (OutOfMemoryError e1) {
								        			Utils.freeMem();
								        			if ((bh /= 2) < 4) throw new Exception(context.getString(R.string.error_oom));
								        			continue;
								        		}
								        		// The length counter is reset before each compress,
								        		// so each entry in sizes is the byte count of one
								        		// stripe.
								        		pos.length = 0;
												xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
												sizes.add(pos.length);
								        		// Rendering covers the first half of page progress:
								        		// after 1024 of 2200 rows, 1024*50/2200 = 23. The
								        		// callback fires only when the value changes.
								        		pr = yy * 50 / pp_height;
								        		if (opr != pr) {
								        			callback.sendingPage(i, opr = pr);
								        		}
								        	}
									        cs = sizes.size();

									        // stripe sizes followed by the stripe count, little-endian
									        for (int j = 0; j < cs; j++) {
								        		// Each size takes four bytes, low byte first: 70000
								        		// (0x11170) is written as 0x70, 0x11, 0x01, 0x00.
								        		cl = sizes.get(j);
								        		pos.write(cl & 255);
								        		pos.write((cl >> 8) & 255);
								        		pos.write((cl >> 16) & 255);
								        		pos.write((cl >> 24) & 255);
									        }
								        	// The stripe count is written last, so a reader can
								        	// take the final four bytes as the count and find the
								        	// size table just before them.
								        	pos.write(cs & 255);
								        	pos.write((cs >> 8) & 255);
								        	pos.write((cs >> 16) & 255);
								        	pos.write((cs >> 24) & 255);
								        } else {
									        Canvas canvas = new Canvas(xbmp);
									        Paint p = new Paint();
								        	p.setFilterBitmap(true);
								        	p.setDither(false);
								        	int yy = 0;
								        	while (yy < pp_height) {
								        		cn = pp_height - yy;
								        		if (cn > bh) {
								        			cn = bh;
								        		}
								        		if (fbmp != null) {
								        			fbmp.recycle();
								        			fbmp = null;
								        			Utils.freeMem();
								        		}
								        		try {
									        		fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
								        		} catch (OutOfMemoryError e1) {
								        			Utils.freeMem();
								        			if ((bh /= 2) < 4) throw new Exception(context.getString(R.string.error_oom));
								        			continue;
								        		}
								        		canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, yy + cn), p);
								        		yy += cn;
								        		pr = yy * 50 / pp_height;
								        		if (opr != pr) {
								        			callback.sendingPage(i, opr = pr);
								        		}
								        	}
											xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
								        }
								        // Closing flushes the file before its length is read for
								        // fixed-length streaming.
								        pos.close();
								        
										if (tf != null) {
											// Each page gets its own POST connection, sized
											// exactly to the temp file so the body can stream
											// without buffering.
											httpTransport = ((TransportPHClient) transport).getPostConnection(job_id, cp, pages.size());
											httpTransport.setFixedLengthStreamingMode((int) tf.length());
								        	OutputStream out;
								        	
								        	FileInputStream fis = new FileInputStream(tf);
								        	out = transport.getOutputStream(false);
									        byte[] buf = new byte[4096];
									        int tz;
									        int tzz = 0;
							        		opr = 50;
									        while ((tz = fis.read(buf)) != -1) {
												out.write(buf, 0, tz);
									        	tzz += tz;
								        		// Uploading covers the second half of progress: for
								        		// a 100000-byte file, after 40960 bytes the value is
								        		// 40960*50/100000 + 50 = 70.
								        		pr = (int) (tzz * 50 / tf.length()) + 50;
								        		if (pr != opr) {
								        			callback.sendingPage(i, opr = pr);
								        		}
									        }
									        fis.close();
									        
									        Thread.sleep(800);
										}
									} finally {
										if (tf != null) {
											tf.delete();
										}
									}
									
									// The reply is read after the temp file is gone; a non-OK
									// status throws an "HTTP" message, which skips the remaining
									// retries.
									httpTransport.getResponse();

									code = httpTransport.getResponseCode();
									if (!httpTransport.isHttpOk()) throw new Exception("HTTP error " + code + ((msg = httpTransport.getResponseMessage()) != null ? (": " + msg) : ""));
									// Only a confirmed upload advances cp and pagesPrinted; break
									// leaves the retry loop for the next page.
									cp++;
									callback.sendingPage(i, 100);
									pagesPrinted++;
									break;
									
								} catch (Exception e) {
									e.printStackTrace();
									msg = e.getMessage();
									if ((msg != null && msg.indexOf("HTTP") >= 0) || n1 >= 3) throw e;
									Thread.sleep((n1 + 1) * 1000);
								}
							}
						}
						// Reached after the page loop ends, whether it ran to completion or
						// stopped on cancel.
						callback.finishingPrintJob();
					}
				} else {
					// No stripe height from 1024 down to 8 fit in memory.
					error = context.getString(R.string.error_oom);
				}
			} else {
				is_big_alloc_hack = false;
				// Whole-page mode lowers the resolution until a full page bitmap fits, then looks
				// for the largest fragment height, starting at 512 rows.
				bh = 512;
				while ((x_dpi >= 75) && (y_dpi >= 75)) {
					Utils.freeMem();
					try { 
						int m_left = (getContext().getImageArea().left * x_dpi) / 72;
						int m_right = ((getContext().getPaperWidth() - getContext().getImageArea().right) * x_dpi) / 72;
						int m_top = (getContext().getImageArea().top * y_dpi) / 72;
						int m_bottom = ((getContext().getPaperHeight() - getContext().getImageArea().bottom) * y_dpi) / 72;

						pp_width = (getContext().getPaperWidth() * x_dpi) / 72 - m_left - m_right;
						pp_height = (getContext().getPaperHeight() * y_dpi) / 72 - m_top - m_bottom;

						// test if we have enought memory to print
						
						fbmp = Bitmap.createBitmap(pp_width, 4, Bitmap.Config.ARGB_8888);
						// The whole page stays in memory for the entire job: at 1700 x 2200 pixels
						// that is 14,960,000 bytes. The 4-row bitmap is allocated first and
						// released once the page bitmap exists.
						xbmp = Bitmap.createBitmap(pp_width, pp_height, Bitmap.Config.ARGB_8888);
						if (fbmp != null) {
							fbmp.recycle();
							fbmp = null;
						}
						// Finds the tallest fragment bitmap, halving from 512, that fits next to
						// the page bitmap. If none fits, bh ends at 4 and the outer loop still
						// exits with the page bitmap.
						while (bh > 4) {
							try {
								fbmp = Bitmap.createBitmap(pp_width, bh, Bitmap.Config.ARGB_8888);
								break;
							} catch (OutOfMemoryError e1) {
							}
							if (fbmp != null) {
								fbmp.recycle();
								fbmp = null;
							}
							bh /= 2;
						}
						break;
					} catch (OutOfMemoryError e1) {
					}
					// page bitmap did not fit: lower the resolution and retry
					if (fbmp != null) {
						fbmp.recycle();
						fbmp = null;
					}
					if (!is_big_alloc_hack) {
						is_big_alloc_hack = true;
						Utils.clearExternalBytesAllocated();
					}
					// Each retry lowers both axes by a tenth of the smaller dpi, at least 5 and
					// rounded up to a multiple of 5. Starting at 200, the tries run 200, 180, 160,
					// 140, 125, 110, 95, 85, 75, and then the loop gives up.
					int dp = Math.max(Math.min(x_dpi / 10, y_dpi / 10), 5);
					if (dp % 5 != 0) {
						dp += 5 - dp % 5;
					}
					x_dpi -= dp; 
					y_dpi -= dp;
				}
				// From here the job is posted as in stripe mode; stripes is false on this path, so
				// no "stripes" element is sent.
				if (xbmp != null) {
					int pr;
					ProxyOutputStream pos;
					int cn;
					int opr = 0;
					httpTransport = ((TransportPHClient) transport).getConnection();
					Document doc = XmlUtil.newDocument();
					dat = doc.createElement("data");
					doc.appendChild(dat);
					dat.setAttribute("xmlns", "");
					Element jb = XmlUtil.appendElement(dat, "job");
					XmlUtil.appendElement(jb, "document", "Printed from Android Device");
					XmlUtil.appendElement(jb, "printer", transport.getId().substring(0, transport.getId().indexOf("@")));
					String paperId;
					if (!"".equals(getPaper().getValue().getId())) {
						if ("auto".equals(getPaper().getValue().getId())) {
							paperId = ((Paper) getPaper().getValue()).getOriginalId();
						} else {
							paperId = getPaper().getValue().getId();
						}
					} else {
						paperId = "0";
					}
					if (paperId.startsWith("default")) {
						paperId = paperId.substring(8);
					}
					XmlUtil.appendElement(jb, "paper-format", paperId);
					XmlUtil.appendElement(jb, "paper-orientation", "1");
					if (Boolean.parseBoolean(((Paper) paper.getValue()).drv_params)) {
						XmlUtil.appendElement(jb, "width", String.valueOf(((Paper) paper.getValue()).width));
						XmlUtil.appendElement(jb, "height", String.valueOf(((Paper) paper.getValue()).height));
					}
					if (!"".equals(tray.getValue().getId())) XmlUtil.appendElement(jb, "bin", tray.getValue().getId());
					if (stripes) XmlUtil.appendElement(jb, "stripes", "1");
					XmlUtil.appendElement(jb, "transport", "jpg");
					XmlUtil.appendElement(jb, "pack", "0");
					XmlUtil.appendElement(jb, "encrypt", "0");
					XmlUtil.appendElement(jb, "copies", String.valueOf(copies));
					if (!"".equals(printoutMode.getValue().getId())) XmlUtil.appendElement(jb, "color", printoutMode.getValue().getId());
					if (!"".equals(duplexMode.getValue().getId())) XmlUtil.appendElement(jb, "duplex", duplexMode.getValue().getId());
					
					XmlUtil.writeDocument(doc, httpTransport.getOutputStream());

					httpTransport.getResponse();
					
					int code = httpTransport.getResponseCode();
					if (!httpTransport.isHttpOk()) throw new Exception("HTTP error " + code + ((msg = httpTransport.getResponseMessage()) != null ? (": " + msg) : ""));
					dat = XmlUtil.getDocument(httpTransport.getInputStream()).getDocumentElement();
					
					if (httpTransport != null) {
						httpTransport.disconnect();
					}
					
					if (i == 0) {
						// Same per-page flow as the stripe path: cancel checks, up to four
						// attempts per page, a temp file per attempt, and cp as the page index.
						String job_id = XmlUtil.getFirstElement(dat, "job").getAttribute("id");
						cp = 0;
						for (i = 0; i < pages.size(); i++) {
							if (callback.needCancel()) break;
							xpage = pages.elementAt(i);
							callback.sendingPage(i, 0);
							
							for (int n1 = 0; n1 <= 3; n1++) {
								if (callback.needCancel()) break;
								
								try {
									tf = new File(Utils.getTempDir(), "printservice.tmp");
									try {
								        pos = new ProxyOutputStream(new FileOutputStream(tf));
								        opr = 0;
								        // Fragments are drawn into their own rows of the page
								        // bitmap with filtering, reassembling the page before it
								        // is compressed.
								        Canvas canvas = new Canvas(xbmp);
								        Paint p = new Paint();
							        	p.setFilterBitmap(true);
							        	p.setDither(false);
									    int yy = 0;
							        	while (yy < pp_height) {
							        		cn = pp_height - yy;
							        		if (cn > bh) {
							        			cn = bh;
							        		}
							        		if (fbmp != null) {
							        			fbmp.recycle();
							        			fbmp = null;
							        			Utils.freeMem();
							        		}
							        		try {
								        		fbmp = xpage.getBitmapFragment(new Rect(0, yy, pp_width, yy + cn));
							        		} catch (OutOfMemoryError e1) {
							        			Utils.freeMem();
							        			if ((bh /= 2) < 4) throw new Exception(context.getString(R.string.error_oom));
							        			continue;
							        		}
								        	canvas.drawBitmap(fbmp, null, new Rect(0, yy, pp_width, yy + cn), p);
							        		yy += cn;
								        	pr = yy * 50 / pp_height;
							        		if (opr != pr) {
							        			callback.sendingPage(i, opr = pr);
							        		}
							        	}
										// The whole page becomes one JPEG with no size trailer.
										xbmp.compress(Bitmap.CompressFormat.JPEG, 95, pos);
								        pos.close();
								        
										if (tf != null) {
											httpTransport = ((TransportPHClient) transport).getPostConnection(job_id, cp, pages.size());
											httpTransport.setFixedLengthStreamingMode((int) tf.length());
								        	OutputStream out;
								        	
								        	FileInputStream fis = new FileInputStream(tf);
								        	out = transport.getOutputStream(false);
									        byte[] buf = new byte[4096];
									        int tz;
									        int tzz = 0;
							        		opr = 50;
									        while ((tz = fis.read(buf)) != -1) {
												out.write(buf, 0, tz);
									        	tzz += tz;
								        		pr = (int) (tzz * 50 / tf.length()) + 50;
								        		if (pr != opr) {
								        			callback.sendingPage(i, opr = pr);
								        		}
									        }
									        fis.close();
									        
									        Thread.sleep(800);
										}
									} finally {
										if (tf != null) {
											tf.delete();
										}
									}
									
									httpTransport.getResponse();

									code = httpTransport.getResponseCode();
									if (!httpTransport.isHttpOk()) throw new Exception("HTTP error " + code + ((msg = httpTransport.getResponseMessage()) != null ? (": " + msg) : ""));
									cp++;
									callback.sendingPage(i, 100);
									pagesPrinted++;
									break;
									
								} catch (Exception e) {
									e.printStackTrace();
									msg = e.getMessage();
									if ((msg != null && msg.indexOf("HTTP") >= 0) || n1 >= 3) throw e;
									Thread.sleep((n1 + 1) * 1000);
								}
							}
						}
						callback.finishingPrintJob();
					}
				} else {
					// No resolution down to 75 dpi gave a page bitmap that fit.
					error = context.getString(R.string.error_oom);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage() != null ? e.getMessage() : e.toString();
			PrintersManager.reportThrowable(e);
		} finally {
			if (xbmp != null) {
				xbmp.recycle();
			}
			if (fbmp != null) {
				fbmp.recycle();
			}
			try {
				transport.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (httpTransport != null) {
				httpTransport.disconnect();
			}
		}
		
		if (error != null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Only these connection failure texts are classed as the printer being unreachable;
			// every other error is reported as internal.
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
	 * Counts the bytes sent through each write overload. Every overload forwards to the wrapped
	 * stream, not to itself, so each byte is counted once.
	 */
	class ProxyOutputStream extends OutputStream {
		 
	    OutputStream out;
	    /**
	     * Read and reset directly by print() to measure each compressed stripe; neither close()
	     * nor flush() changes it.
	     */
	    int length;

	    public ProxyOutputStream(OutputStream out) {
	        this.out = out;
	        this.length = 0;
	    }

	    @Override
	    public void write(int dat) throws IOException {
	        out.write(dat);
	        length++;
	    }

	    @Override
	    public void write(byte[] dat) throws IOException {
	        out.write(dat);
	        length += dat.length;
	    }

	    @Override
	    public void write(byte[] dat, int pos, int len) throws IOException {
	        out.write(dat, pos, len);
	        length += len;
	    }

	    @Override
	    public void flush() throws IOException {
	        out.flush();
	    }

	    @Override
	    public void close() throws IOException {
	        out.close();
	    }
	}

}
