/*
 * Builds the option lists for a printer reached through a web service, then prints pages to it.
 * The constructor reads the printer's details element from the transport, covering its capability
 * attributes, paper formats and bins, and turns them into paper, tray, printout-mode and duplex
 * options, with fallbacks when the XML has none. print reads the chosen options and registers a
 * job with a PrePostJob2 SOAP call. It then renders each page to JPEG in a temp file, uploads it
 * over a per-page connection with retries, and closes the job with UpdateJob. Progress,
 * cancellation and the final result all go through the PrintCallback.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.torrofen.printhandutils.FileUtils;
import com.torrofen.printhandutils.httptransport.HttpTransport;
import com.torrofen.printhandutils.XmlUtil;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.DuplexMode;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.printerparameters.PrintoutMode;
import com.torrofen.printservice.core.printerparameters.Tray;
import com.torrofen.printservice.core.transport.PrinterTransport;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.discover.BusinessDiscover;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.ResourceIds;
import com.torrofen.printservice.util.SoapService;
import com.torrofen.printservice.util.SoapRequest;
import com.torrofen.printservice.util.CountingOutputStream;
import com.torrofen.printservice.util.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DriverBusiness extends DriverPH {

	private static final byte[] DATA_BYTES = {(byte) 0x50, (byte) 0x4C, (byte) 0x41, (byte) 0x43, (byte) 0x45,
			(byte) 0x48, (byte) 0x4F, (byte) 0x4C, (byte) 0x44, (byte) 0x45, (byte) 0x52, (byte) 0x5F, (byte) 0x4B,
			(byte) 0x45, (byte) 0x59, (byte) 0x00};

	/**
	 * Attribute name to value, taken from the capabilities element. The constructor reads "color"
	 * and "duplex"; print reads "stripes" to choose the upload format.
	 */
	private Hashtable<String, String> capabilities;
	/**
	 * The transport passed to the constructor, cast to PrinterTransport; used for the printer XML
	 * and the session token.
	 */
	private PrinterTransport transport;
	/**
	 * SOAP client for the job calls, pointed at BusinessDiscover.serviceUrl.
	 */
	protected SoapService psService;
	/**
	 * Pass code from the job registration response. It is cleared at the start of each print and
	 * handed back as the message of an OK result.
	 */
	private String passCode;
	

	/**
	 * Expects transport to be a PrinterTransport whose printer element has a details child; the
	 * cast throws ClassCastException for any other Transport. Options are added in the order
	 * paper, tray, printout mode, duplex.
	 */
	public DriverBusiness (
			String driver_id,
			String name,
			Transport transport,
			Context context
	) {
		super(driver_id, name, transport, context);

		PrinterOption poPaper = new PrinterOption(context, "paper", ResourceIds.PaperStrings.parameter_paper, true);
		PrinterOption poPrintoutMode = new PrinterOption(context, "printoutmode", ResourceIds.PaperStrings.parameter_printoutmode, false);
		PrinterOption poTray = new PrinterOption(context, "tray", ResourceIds.PaperStrings.parameter_tray, false);
		PrinterOption poDuplex = new PrinterOption(context, "duplexmode", ResourceIds.PaperStrings.parameter_duplexmode, false);

		this.transport = (PrinterTransport)transport;
		Element eDetails = XmlUtil.getChildElement(this.transport.getPrinterElement(), "details");
		psService = new SoapService(BusinessDiscover.serviceUrl, "PS4Android 10.6.7");
		
		
		// take capabilities
		capabilities = new Hashtable<String, String>();
		Element capabilities_node = XmlUtil.getChildElement(eDetails, "capabilities");
		if (capabilities_node != null) {
			// Each attribute becomes one entry, so a capabilities element with color="1" and
			// duplex="1" gives two entries. A missing element leaves the table empty, and later
			// lookups return null.
			NamedNodeMap attrs = capabilities_node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node attr = attrs.item(i);
				capabilities.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		
		// take paper formats
		Element eFormats = XmlUtil.getChildElement(eDetails, "paper-formats");
		if (eFormats != null) {
			String default_format = eFormats.getAttribute("default");
			int i1;
			NodeList nl = eFormats.getElementsByTagName("paper");
			int len = nl.getLength();
			// Formats are read from paper elements; paper-format elements are read only when there
			// are no paper elements.
			if (len == 0) {
				nl = eFormats.getElementsByTagName("paper-format");
				len = nl.getLength();
			}
			for (i1 = 0; i1 < len; i1 ++) {
				Paper format = Paper.fromXml(context, (Element)nl.item(i1));
				// Entries for which Paper.fromXml returns null are skipped.
				if (format != null) {
					poPaper.addValue(format);
					// The format whose id matches the default attribute becomes both the default
					// and the current value. When no id matches, the block below falls back to the
					// first listed format.
					if (format.getId().equals(default_format)) {
						poPaper.setDefaultValue(format);
						try {
							poPaper.setValue(format, false);
						} catch (Exception e) {
							PrintersManager.reportError(e);
						}
					}
				}
			}
			// Fallback: the first format in XML order, chosen before sorting.
			if (poPaper.getDefaultValue() == null && poPaper.getValuesList().size() > 0) {
				Paper f = (Paper) poPaper.getValuesList().get(0);
				poPaper.setDefaultValue(f);
				try {
					poPaper.setValue(f, false);
				} catch (Exception e) {
					PrintersManager.reportError(e);
				}
			}
		}
		// if no formats found - insert default
		if (poPaper.getValuesList().size() == 0) {
			poPaper.addValue(new Paper(context, "photo", ResourceIds.PaperStrings.paper_photo, 288, 432, new Rect(0, 0, 288, 432), ""));
			poPaper.addValue(new Paper(context, "l", ResourceIds.PaperStrings.paper_l, 252, 360, new Rect(0, 0, 252, 360), ""));
			Paper f = new Paper(context, "letter", ResourceIds.PaperStrings.paper_letter, 612, 792, new Rect(0, 0, 612, 792), "");
			poPaper.addValue(f);
			poPaper.addValue(new Paper(context, "a4", ResourceIds.PaperStrings.paper_a4, 595, 842, new Rect(0, 0, 595, 842), ""));
			poPaper.addValue(new Paper(context, "legal", ResourceIds.PaperStrings.paper_legal, 612, 1008, new Rect(0, 0, 612, 1008), ""));
			poPaper.addValue(new Paper(context, "a3", ResourceIds.PaperStrings.paper_a3, 842, 1190, new Rect(0, 0, 842, 1190), ""));
			poPaper.addValue(new Paper(context, "ledger", ResourceIds.PaperStrings.paper_ledger, 792, 1224, new Rect(0, 0, 792, 1224), ""));
			poPaper.addValue(new Paper(context, "b4", ResourceIds.PaperStrings.paper_b4, 729, 1033, new Rect(0, 0, 729, 1033), ""));
			poPaper.setDefaultValue(f);
			try {
				poPaper.setValue(f, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
			}
		}
		
		// Sorting runs after the default is set, so the default stays the same object whatever its
		// new position.
		poPaper.sortValues();		
		
		addOption(poPaper);

		// take bins
		Element eBins = XmlUtil.getChildElement(eDetails, "bins");
		if (eBins != null) {
			String default_bin = eBins.getAttribute("default");
			NodeList nl = eBins.getElementsByTagName("bin");
			int len = nl.getLength();
			for (int i1 = 0; i1 < len; i1 ++) {
				Tray tray = Tray.fromXml(context, (Element)nl.item(i1));
				// The default bin is only marked as default here; unlike the paper option, no
				// current value is set.
				poTray.addValue(tray);
				if (tray.getId().equals(default_bin))
					poTray.setDefaultValue(tray);
			}
			
			
			poTray.sortValues();
		}
		
		// A tray with an empty id stands for the printer default; print omits the bin element for
		// it.
		if (poTray.getValuesList().size() == 0) {
			poTray.addValue(new Tray(context, "", ResourceIds.PaperStrings.tray_default, ""));
		}
		
		// The first tray after sorting becomes the default when no bin matched.
		if (poTray.getDefaultValue() == null && poTray.getValuesList().size() > 0) {
			poTray.setDefaultValue((OptionValue) poTray.getValuesList().get(0));
		}

		addOption(poTray);

		// take color modes
		PrintoutMode mode;
		// default one
		mode = new PrintoutMode(context, "0", ResourceIds.PaperStrings.printoutmode_default, "200", "");
		String resolution = "200";
		poPrintoutMode.addValue(mode);
		poPrintoutMode.setDefaultValue(mode);
		// grayscale
		if ("1".equals(capabilities.get("color"))) {
			mode = new PrintoutMode(context, "1", ResourceIds.PaperStrings.printoutmode_grayscale, resolution, "");
			poPrintoutMode.addValue(mode);
			// color
			mode = new PrintoutMode(context, "2", ResourceIds.PaperStrings.printoutmode_color, resolution, "");
			poPrintoutMode.addValue(mode);
		}

		addOption(poPrintoutMode);

		// take duplex modes
		// enabled
		if ("1".equals(capabilities.get("duplex"))) {
			DuplexMode dm = new DuplexMode(context, "1", ResourceIds.PaperStrings.duplexmode_on, false, "");
			poDuplex.addValue(dm);
		}
		// disabled
		DuplexMode dm = new DuplexMode(context, "0", ResourceIds.PaperStrings.duplexmode_off, false, "");
		poDuplex.addValue(dm);
		poDuplex.setDefaultValue(dm);
		addOption(poDuplex);
	}

	@Override
	public boolean print(Vector<PrintPage> pages, int copies, PrintCallback printCallback) {
		Result result = Result.OK;
		String errMsg = null;
		passCode = null;
		int printed_pages = 0;
		printCallback.startingPrintJob();
		printCallback.preparingPrintJob();
		// Stripe mode needs the capability text "true", while color and duplex are checked against
		// "1".
		boolean stripes = (capabilities != null) && ("true".equals(capabilities.get("stripes")));

		Bitmap b = null;
		Bitmap b2 = null;
		try {
			PrintoutMode pm = (PrintoutMode)getPrinterOptions().getOption("printoutmode").getValue();
			// A resolution of "300x600" gives res1 300 and res2 600; "200" gives 200 for both. A
			// non-numeric value throws NumberFormatException, which the outer catch turns into the
			// error message.
			int dot = pm.resolution.indexOf("x");
			String resolution;
			if (dot >= 0) {
				resolution = pm.resolution.substring(0, dot);
			} else {
				resolution = pm.resolution;
			}
			int res1 = Integer.parseInt(resolution);
			int res2 = res1;
			if (dot >= 0) {
				res2 = Integer.parseInt(pm.resolution.substring(dot + 1));
			}
			
			byte[] buffer = new byte[1024 * 16];
			int[] page_metrics;
			// Whole-page mode keeps b2 as the full-page target and b for source bands. Stripe mode
			// needs only b2, which later holds one stripe at a time.
			if (!stripes) {
				Pair<int[], Bitmap[]> p = preparePageBitmaps(res1, res2);
				b2 = p.second[0];
				b = p.second[1];
				page_metrics = p.first;
			} else {
				Pair<int[], Bitmap> p = prepareStripeBitmap(res1, res2);
				b = null;
				b2 = p.second;
				page_metrics = p.first;
			}


			// Of the metrics, only index 0 (first band height), 1 and 3 (source x and y) and 5 and
			// 6 (output width and height) are used here.
			int stripe_h = page_metrics[0];
			int src_x = page_metrics[1];
			int src_y = page_metrics[3];
			int dst_w = page_metrics[5];
			int dst_h = page_metrics[6];
			
			// A null target bitmap is reported as out of memory, and the job is then never
			// registered.
			if (b2 == null) {
				errMsg = this.context.getString(ResourceIds.PaperStrings.error_oom);
			} else {
				OutputStream os;

				Paper paper = (Paper) getPrinterOptions().getPaperOption().getValue();
				
				{ 
					// Registers the job before any page data is sent. The request carries the
					// session token, the printer id and the chosen options.
					SoapRequest sreq = new SoapRequest("PrePostJob2", "Param", "data");
					Element ereq = sreq.getDataElement();
					
					XmlUtil.addTextElement(ereq, "token", transport.getToken());
					Element job = XmlUtil.addElement(ereq, "job");
					XmlUtil.addTextElement(job, "printer", baseTransport.getPrinterId());
					{
						String page_format = paper.getId();
						// An empty paper id is sent as "0".
						if ("".equals(page_format))
							page_format = "0";
						XmlUtil.addTextElement(job, "paper-format", page_format);
					}
					XmlUtil.addTextElement(job, "paper-orientation", "1");
					
					// Explicit width and height are sent only when the paper's drv_params text
					// parses as true, ignoring case.
					if (Boolean.parseBoolean(paper.drv_params)) {
						XmlUtil.addTextElement(job, "width", String.valueOf(paper.width));
						XmlUtil.addTextElement(job, "height", String.valueOf(paper.height));
					}
					Tray tray = (Tray) getPrinterOptions().getOption("tray").getValue();
					if (!"".equals(tray.getId())) {
						XmlUtil.addTextElement(job, "bin", tray.getId());
					}
					if (stripes)
						XmlUtil.addTextElement(job, "stripes", "1");
					
					XmlUtil.addTextElement(job, "transport", "jpg");
					XmlUtil.addTextElement(job, "pack", "0");
					XmlUtil.addTextElement(job, "encrypt-method", "0");
					XmlUtil.addTextElement(job, "copies", String.valueOf(copies));
					
					if (!"".equals(pm.getId())) {
						XmlUtil.addTextElement(job, "color", pm.getId());
					}
					
					DuplexMode duplex_mode = (DuplexMode) getPrinterOptions().getOption("duplexmode").getValue();
					if (!"".equals(duplex_mode.getId())) {
						XmlUtil.addTextElement(job, "duplex", duplex_mode.getId());
					}
					
					XmlUtil.addTextElement(job, "document", "Printed from Android Device");
					
					// The response must have success="true"; otherwise its message becomes the
					// error and no page is sent.
					Element eres = psService.call(sreq).getResponseElement();
					
					if (!"true".equals(eres.getAttribute("success"))) {
						errMsg = "Error: " + XmlUtil.getChildText(eres, "message");
					}
					
					if (errMsg == null) {
						// The job id and post address feed every page upload and the closing
						// UpdateJob call; pass-code is optional.
						String prn_jobid = XmlUtil.getChildElement(eres, "job").getAttribute("id");
						String prn_addr = XmlUtil.getChildText(eres, "post-address");
						Node node_pass_code = XmlUtil.getChildElement(eres, "job").getElementsByTagName("pass-code").item(0);
			    		if (node_pass_code != null) {
			    			passCode = XmlUtil.getChildElement(eres, "job").getElementsByTagName("pass-code").item(0).getTextContent();
			    		}
						if (errMsg == null) {
							int page_count = 0;
							// page_count counts pages the server accepted and is passed as the
							// page index of each upload. i is the position reported to the
							// callback.
							for (int i = 0; i < pages.size(); i ++) {
								// A cancel inside the retry loop only leaves that loop; this check
								// then stops the page loop.
								if (printCallback.needCancel()) 
									break;
									
								int retries = 0;
								printCallback.sendingPage(i, 0);
								
								PrintPage page = (PrintPage) pages.elementAt(i);			
								// each attempt renders and sends the whole page, failed attempts are retried
								while (true) {
									if (printCallback.needCancel())					
										break;
									
									HttpTransport connection = null;
									try {
										Vector<Integer> page_sizes = new Vector<Integer>();
										// Both temp files are reused for every page and every try.
										// f holds the upload body, and f2 holds one JPEG at a
										// time.
										File dir = FileUtils.getTempDir(this.context, true, false);
										File f = new File(dir, "printservice.tmp");
										File f2 = new File(FileUtils.getTempDir(this.context, true, false), "printservice.tmp2");
										FileOutputStream fos = new FileOutputStream(f);
										CountingOutputStream cos = new CountingOutputStream(fos);

										if (!stripes) {
											// whole page is drawn into one bitmap and sent as a single JPEG
											Canvas cnv = new Canvas(b2);
											Paint paint = new Paint();
											paint.setFilterBitmap(true);
											paint.setDither(false);
											int curr_h = 0;
											int v_prev = 0;
											// Draws the page into b2 in horizontal bands of at
											// most stripe_h rows. Each band is fetched from the
											// page as a bitmap and scaled into its place.
											while (curr_h < dst_h) {
												int ch = dst_h - curr_h;
												if (ch > stripe_h) {
													ch = stripe_h;
												}
												if (b != null) {
													b.recycle();
													b = null;
													Memory.collectGarbage();
												}
												
												try {
													b = page.getImage(new Rect(src_x, src_y + curr_h, src_x + dst_w, src_y + curr_h + ch));
												} catch (OutOfMemoryError oom) {
													Memory.collectGarbage();
													stripe_h /= 2;
													if (stripe_h < 4) {
														throw new Exception(this.context.getString(ResourceIds.PaperStrings.error_oom));
													}
													continue;
												}
												cnv.drawBitmap(b, null,
														new Rect(0, curr_h, dst_w, curr_h + ch), paint);
												// Rendering fills the first half of a 0..100 scale
												// and is reported halved. With dst_h 1000 and a band
												// ending at row 500, v is 25 and the callback gets
												// 12.
												int v = (curr_h + ch) * 50 / dst_h;
												if (v_prev != v) {
													printCallback.sendingPage(i, v / 2);
													v_prev = v;
												}
												curr_h += ch;
											}

											OutputStream os2 = new FileOutputStream(f2);
											// The page is compressed once into f2 at quality 95,
											// then copied into f. The copy moves v from 50 to 100,
											// reported as 25 to 50.
											b2.compress(Bitmap.CompressFormat.JPEG, 95, os2);
											os2.close();
											FileInputStream fis = new FileInputStream(f2);
											int pos = 0;
											int v2 = 50;
											int read;
											while ((read = fis.read(buffer)) != -1) {
												cos.write(buffer, 0, read);
												pos += read;
												int v = (int) (pos * 50 / f2.length()) + 50;
												if (v != v2) {
													printCallback.sendingPage(i, v / 2);
													v2 = v;
												}
											}
											fis.close();
										} else {
											// page is sent as JPEG stripes followed by a table of their sizes
											int curr_h = 0;
											int v_prev = 0;
											while (curr_h < dst_h) {
												int ch = dst_h - curr_h;
												if (ch > stripe_h) {
													ch = stripe_h;
												}
												// Recycling before each fetch keeps only one stripe
												// bitmap alive, including the one
												// prepareStripeBitmap returned.
												if (b2 != null) {
													b2.recycle();
													b2 = null;
													Memory.collectGarbage();
												}
												try {
													b2 = page.getImage(new Rect(src_x, src_y + curr_h, src_x + dst_w, src_y + curr_h + ch));
													// curr_h advances only after a successful fetch, so
													// an OutOfMemoryError retries the same rows with
													// half the height.
													curr_h += ch;
												} catch (OutOfMemoryError oom) {
													Memory.collectGarbage();
													stripe_h /= 2;
													if (stripe_h < 4) {
														throw new Exception(this.context.getString(ResourceIds.PaperStrings.error_oom));
													}
													continue;
												}
												
												// prepare JPEG stripe
									    		cos.bytesWritten = 0;
									    		
												OutputStream os2 = new FileOutputStream(f2);
												b2.compress(Bitmap.CompressFormat.JPEG, 95, os2);
												os2.close();
												FileInputStream fis = new FileInputStream(f2);
												int read;
												while ((read = fis.read(buffer)) != -1) {
													cos.write(buffer, 0, read);
												}
												fis.close();
												// add stripe JPEG size 
												page_sizes.add(cos.bytesWritten);
												
												// Stripe progress: with curr_h 500 of dst_h 1000, v
												// is 50, reported as 25.
												int v = curr_h * 100 / dst_h;
												if (v_prev != v) {
													printCallback.sendingPage(i, v / 2);
													v_prev = v;
												}
											}

											// After the stripes come their sizes and then the
											// stripe count, each written as four little-endian
											// bytes. A size of 70000 is written as 0x70, 0x11,
											// 0x01, 0x00.
											int page_data_size = page_sizes.size();
											for (int j = 0; j < page_data_size; j++) {
												int ps = page_sizes.get(j);
												cos.write(ps & 255);
												cos.write((ps >> 8) & 255);
												cos.write((ps >> 16) & 255);
												cos.write((ps >> 24) & 255);
												
											}
											cos.write(page_data_size & 255);
											cos.write((page_data_size >> 8) & 255);
											cos.write((page_data_size >> 16) & 255);
											cos.write((page_data_size >> 24) & 255);
										}
										
										cos.close();
										
										// push the bytes
										connection = ((PrinterTransport) baseTransport).openPageConnection(prn_jobid, page_count, pages.size(), prn_addr, (int)f.length());

										FileInputStream fis = new FileInputStream(f);
										os = baseTransport.getOutputStream(false);
										byte[] upload_buffer = new byte[4096];
										int v2 = 50;
										int pos = 0;
										int nRead = 0;
										while ((nRead = fis.read(upload_buffer)) != -1) {
											os.write(upload_buffer, 0, nRead);
											pos += nRead;
											// Upload progress maps the bytes sent to 50..100 and
											// reports v/2 + 50, so the callback sees 75 to 100.
											int v = (int) (pos * 50 / f.length()) + 50;
											if (v != v2) {
												printCallback.sendingPage(i, v / 2 + 50);
												v2 = v;
											}
										}
										
										fis.close();
										// remove temp files
										Thread.sleep(800);
										f2.delete();
										f.delete();
										
										connection.readResponse();
										int code = connection.getResponseCode();
										// A non-success status throws with a message containing
										// "HTTP", which the catch below rethrows without retrying.
										if (!connection.isSuccess()) {
											String message = connection.getResponseMessage();
											throw new Exception("HTTP error " + code + (message != null ? ": " + message : ""));
										}
										
										page_count++;
										printCallback.sendingPage(i, 100);
										printed_pages++;
										// Leaves the retry loop once the page is accepted.
										break;
										
									} catch (Exception e) {
										e.printStackTrace();
										String msg = e.getMessage();
										// Other failures get three more tries, after sleeps of 1,
										// 2 and 3 seconds. The fourth failure, or any HTTP error,
										// is rethrown to the outer catch and ends the job.
										if (msg != null && msg.indexOf("HTTP") >= 0 || retries >= 3) {
											throw e;
										}
										retries ++;
										Thread.sleep(1000 * retries);
									} finally {
										// Runs on success, retry and rethrow alike, so each try's
										// connection is disconnected.
										if (connection != null) {
											connection.disconnect();
										}
									}
								
								}
								
							}
							
							// A success attribute other than "true" in the UpdateJob response
							// makes the job fail even though every page was sent.
							if (!printCallback.needCancel()) {
								// The job is closed only when it was not cancelled. It reports the
								// total page count of the request.
								SoapRequest sreq1 = new SoapRequest("UpdateJob", "Param", "data");
								Element ereq1 = sreq1.getDataElement();
								ereq1.setAttribute("echo", "none");
								XmlUtil.addTextElement(ereq1, "token", transport.getToken());
								Element job1 = XmlUtil.addElement(ereq1, "job");
								job1.setAttribute("id", prn_jobid);
								job1.setAttribute("new-status", "1");
								job1.setAttribute("pages", String.valueOf(pages.size()));
								Element eres1 = psService.call(sreq1).getResponseElement();
								if (!"true".equals(eres1.getAttribute("success"))) {
									errMsg = "Error: " + XmlUtil.getChildText(eres1, "message");
								}
								
								printCallback.finishingPrintJob();
							}
							
						}
					}
					
				}
				
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			// Falls back to toString when the exception has no message.
			errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
			PrintersManager.reportError(e);
			
		} finally {
			// Releases whichever bitmaps are still held, whether the job finished, failed or was
			// cancelled.
			if (b2 != null) {
				b2.recycle();
			}
			if (b != null) {
				b.recycle();
			}
		}
		
		if (errMsg != null) {
			result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_INTERNAL;
			// Only these connection-failure phrases map to the unreachable-printer type; every
			// other error stays internal.
			if (errMsg.contains("failed to connect") || errMsg.contains("Connection timed out") || errMsg.contains("Host is down")) {
				resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
			}
			resultType.setMessage(errMsg);
			result.setType(resultType);
		}
		
		if (result.equals(Result.OK)) {
			// With a pass code and no error, the pass code reaches the callback as the message of
			// an OK result.
			if (passCode != null) {
				ResultType resultType = ResultType.OK;
				resultType.setMessage(passCode);
				result.setType(resultType);
				passCode = null;
			}
		}
		
		// Cancellation overrides any result and reports zero printed pages.
		printCallback.finish(
				printCallback.needCancel() ? Result.CANCEL : result,
				pages.size(),
				printCallback.needCancel() ? 0 : printed_pages
		);
		return true;
	}
}
