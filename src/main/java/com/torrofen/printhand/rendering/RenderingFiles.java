/*
 * Prints a document file by driving a native page renderer held in k2Render. setData stores the
 * file path and starts a chain of spooler threads: check that the renderer pack of the expected
 * version is installed, install it from assets or by download if needed, load the native library,
 * initialize the renderer with a memory budget and font list, then open the file. The renderer's
 * open callback feeds sendEmptyMessage, which reads page count and size, adjusts paper options and
 * starts printing, or reports an error result through the intent callback. createPage and
 * createPreviewPage return pages that render bitmap fragments or a DocPicture drawn in tiles.
 * Sequences that set DPI, query a size and render are mostly wrapped in synchronized blocks on
 * k2Render, because each size query leaves its answer in the renderer's width and height fields.
 */
package com.torrofen.printhand.rendering;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.FileUtils;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.UEH;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.XOption;
import com.torrofen.printhand.util.K2Render;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RenderingFiles extends Rendering {
	
	/**
	 * Download hosts tried in this order by installDrvLibPack. The pack's zip file name is
	 * appended to each prefix to form the request address.
	 */
	public static final String[] DOWNLOAD_PATH_PREFIXES = {
		"https://www.libhost-one.example/android/libpacks/",
		"https://www.libhost-two.example/android/libpacks/" 
	};
	
	/**
	 * Passed to sendEmptyMessage when the renderer is still missing after an install attempt. Any
	 * non-zero code there is reported as an internal error whose message is the number itself.
	 */
	private static final int K2RENDER_FAIL = 3;	
	private static final int TURN_CONNECTION_ON = 15;
	
	/**
	 * Preference flag; when it is true, checkFonts reports the fonts as present without looking at
	 * the stored version or the directory.
	 */
	private static final String INSTALL_FONTS_DONT_SHOW = "install_fonts_dont_show";
	/**
	 * getFontPaths moves the file with this name to index 0 of the font list given to the
	 * renderer.
	 */
	private static final String default_font = "DroidSansFull.ttf";
	
	/**
	 * Compared with the version stored under render_pkg, which installDrvLibPack writes after
	 * unpacking. Any mismatch makes checkRender fail and leads to a reinstall. The pack descriptor
	 * in installLibs carries the same values as text.
	 */
	public static final String render_ver = "1.20";
	public static final String fonts_ver = "1.0.1";	
	
	/**
	 * Used both as the pack's directory name and as its preference key.
	 */
	public static final String render_pkg = "lib_k2render";
	public static final String fonts_pkg = "lib_extra_fonts";
	
	/**
	 * Native library file in the pack's internal directory. OpenFileThread loads it, and
	 * installDrvLibPack marks it executable.
	 */
	public static final String render_exe = "libk2renderJNI.so";
	
	/**
	 * Static so that System.load runs at most once per process, even across several instances.
	 */
	private static boolean renderLibraryLoaded = false;
	
	private SharedPreferences prefs;
	private String path;
	
	/**
	 * Volatile because spooler threads, page rendering and destroy all read it. It is created
	 * lazily and also serves as the lock object.
	 */
	private volatile K2Render k2Render;
	
	/**
	 * Most recently scheduled step of the check, install and open chain.
	 */
	private Thread wt; 
		
	/**
	 * Receives start and finish on failure, and is handed to print once the file has opened.
	 */
	private IPrintCallback intentAPIprintCallback;
	
	/**
	 * Fixes the context type for paper and files, selects an initial paper, and adds the scale
	 * option only when the printer cannot print edge to edge.
	 */
	public RenderingFiles(String language, Context context) {
		super(language, context);
		contextType = ContextType.PAPER_FILES;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		if (printer != null) {
			try {
				// Document size is unknown here, so 0 x 0 is passed. sendEmptyMessage later
				// repeats the selection with the real size.
				printer.paperAutoSelect(0, 0, contextType);
				// If the image area does not cover the whole paper, the printer has margins, and
				// the user is offered the scale choice.
				if (!printer.getContext().getImageArea().contains(0, 0, printer.getContext().getPaperWidth(), printer.getContext().getPaperHeight())) {
					options.add(scale);
				}
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
		}
		// Runs after the optional scale option is added, so that option's saved value is loaded as
		// well.
		loadOptions();
	}
	
	/**
	 * Only the path part of the URI is used, so the URI must refer to a local file. The callback
	 * is stored before the thread starts because the chain reports to it.
	 */
	public void setData(Uri uri, IPrintCallback printCallback) {
		
		path = uri.getPath();
		intentAPIprintCallback = printCallback;		
		if (k2Render == null) {
			k2Render = new K2Render(openCallback);
		}		
		// true marks a first check, which may trigger a library install instead of failing at
		// once.
		wt = new CheckRenderThread(true);
		spooler.execute(wt);
	}

	/**
	 * Forwards open progress to the service as 1 or 0 for done. Completion, or any non-zero
	 * warning, moves control to sendEmptyMessage.
	 */
	private K2Render.OpenCallback openCallback = new K2Render.OpenCallback() {

		@Override
		public void progress(int progress, boolean done, int warning) {
			
			try {
				serviceCallback.onFileOpen(progress, done ? 1 : 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			// A warning of 0 with done set means success and starts printing. Any non-zero warning
			// ends the job with an error result, even if loading was not finished.
			if (done || warning != 0) {
				sendEmptyMessage(warning);
			}
			
		}

		@Override
		public void passwordRequired() {
			alertPasswordDialog();
		}
		
		private void alertPasswordDialog() {
		}
	};
	
	/**
	 * msg 0 means the file opened. Any other value is treated as a failure code.
	 */
	public void sendEmptyMessage(int msg) {
		
		try {
			if (msg == 0) {
				IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
				
				// getting number of pages
				numItems = k2Render.getPageCount();
				
				if (printer != null) {
					// setting default options
					try {
						// At 100 dpi with zoom 100, page 1's size in pixels is kept in the static
						// docWidth and docHeight. A letter page would be about 850 x 1100.
						k2Render.setDisplayDpi(100);
						k2Render.getPageImageSize(1, 100);
						docWidth = k2Render.width;
						docHeight = k2Render.height;

						// On roll paper, the roll length is set from this page size before paper
						// is auto-selected.
						calculateRoll(printer, printer.getContext().getImageArea(), 100);
						
						if (refreshPaperOptions) {
							printer.paperAutoSelect(docWidth, docHeight, contextType);
						}
						
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
								
				print(intentAPIprintCallback);
			} else {
				// The failure is reported as a completed job. For example, code 3 finishes with
				// PRINTING_ERROR, type ERROR_INTERNAL, message "3" and 0 pages.
				intentAPIprintCallback.start();	
				
				Result res = Result.PRINTING_ERROR;
				ResultType type = ResultType.ERROR_INTERNAL;								
				type.setMessage(String.valueOf(msg));
				res.setType(type);
				
				intentAPIprintCallback.finish(res, 0);
			}
		} catch (Exception e) {
			UEH.reportThrowable(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so all instances share the latest size: page 1 of the most recently opened document,
	 * in pixels at 100 dpi.
	 */
	public static int docWidth = 0;
	public static int docHeight = 0;
	

	/**
	 * Page width and height are in points (1/72 inch), as the conversions to pixels below show.
	 * Each page renders on demand from the open renderer.
	 */
	@Override
	protected IPage createPage(final int index, final int pageWidth, final int pageHeight, final int x_dpi, final int y_dpi) {
		
		return new IPage() {

			@Override
			public Bitmap getBitmapFragment(Rect fragmentP) {
								
				/*
				 * We need fragment and printArea with the same dpi.
				 */
				
				Rect fragment = new Rect(fragmentP); 
				
				// create the fragment
				
				Bitmap xbmp = Bitmap.createBitmap(fragment.width(), fragment.height(), Bitmap.Config.ARGB_8888);
				
				// Starts from the requested DPI, which is replaced below when a printer's
				// printable area is known.
				int x_fdpi = x_dpi;
				int y_fdpi = y_dpi;
				
				boolean isOnPrintableArea = false;
				// A selected value id of 1 for the scale option means the page is fitted into the
				// printable area instead of the whole paper.
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						int selectedValueId = option.getSelectedValueId(); 
						if (selectedValueId == 1) {
							isOnPrintableArea = true;
						} 
					}
				}
				
				IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getContext().getImageArea();
						
						// The effective DPI comes from how many pixels the fragment spends on the
						// printable width. A 2400 px fragment over a 576 pt area gives 2400 * 72 /
						// 576 = 300.
						x_fdpi = fragmentP.width() * 72 / printableArea.width();
						if (Math.abs(x_dpi - x_fdpi) > 1) {			
							y_fdpi = x_fdpi; // TODO repeat y calculation?
						}
						// Converts the printable area from points to pixels at the fragment DPI.
						// For example, a left edge of 18 pt at 300 dpi becomes 75 px.
						printableArea.set(printableArea.left * x_fdpi / 72, printableArea.top * y_fdpi / 72, printableArea.right * x_fdpi / 72, printableArea.bottom * y_fdpi / 72);
						
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				
				// The whole paper in pixels. 612 pt at 300 dpi gives 2550 px.
				int p_width = pageWidth * x_fdpi / 72;
				int p_height = pageHeight * y_fdpi / 72;
				
				synchronized (k2Render) {
					if (k2Render == null || !k2Render.initialized)
						return xbmp;
					
					// search for dpi
					
					int zoom = 0;
					int dpi = 0;
					boolean landscape;
					int i_left;
					int i_top;
								
					// Raises the display DPI in steps of 100 and repeats while the needed zoom is
					// 1000% or more. A higher DPI gives larger base sizes, so a smaller zoom is
					// needed.
					do {
						dpi += 100;
						
						k2Render.setDisplayDpi(dpi);
						k2Render.getPageImageSize(index + 1, 100);
						
						int _width = k2Render.width;
						int _height = k2Render.height;
						int pa_height = printableArea.height();
						
						boolean landscapeD = _width > _height;
						boolean landscapeP = pageWidth > pageHeight;
						// true when the document and the paper have different orientations. The
						// page is then drawn turned by 90 degrees.
						landscape = landscapeD ^ landscapeP;
						
						// In the turned case, the fragment's vertical offset runs along the
						// document's horizontal axis, so the offsets swap roles.
						if (landscape) {
							if (isOnPrintableArea) {
								i_left = fragment.top;
							} else {
								i_left = fragment.top + printableArea.top;
							}
							if (isOnPrintableArea) {
								i_top = 0;
							} else {
								i_top = p_width - printableArea.right;
							}
							// Zoom is a percentage: target pixels * 100 / document pixels. A 2550
							// px target over an 850 px side gives 300.
							zoom = Math.round((float) ((isOnPrintableArea ? fragment.width() : p_width) * 100) / _height);
						} else {
							if (isOnPrintableArea) {
								i_left = 0;
							} else {
								i_left = printableArea.left;
							}
							if (isOnPrintableArea) {
								i_top = fragment.top;
							} else {
								i_top = fragment.top + printableArea.top;
							}
							zoom = Math.round((float) ((isOnPrintableArea ? fragment.width() : p_width) * 100) / _width);
						}
					
						// Asks again at the chosen zoom to learn the size of the other side.
						k2Render.getPageImageSize(index + 1, zoom);
						
						int fv;
							
						if (landscape) {
							fv = k2Render.width;								
						} else {
							fv = k2Render.height;
						}
						
						int k = isOnPrintableArea ? pa_height : p_height;
						
						// If that side overflows the available height, the zoom is recomputed from
						// the height so the whole page fits. Extent 3600 against 3300 px with a
						// 1100 px base gives 300.
						if (fv > k) {
							// shrink the zoom so that the page fits the available height
							if (isOnPrintableArea) {
								zoom = Math.round((float) (pa_height * 100) / (landscape ? _width : _height));
							} else {
								zoom = Math.round((float) (p_height * 100) / (landscape ? _width : _height));
							}
						}
					
					} while (zoom >= 1000);
												
					// start filling the fragment
					// two cases: landscape and portrait
					
					Canvas canvas = new Canvas(xbmp);
					
					canvas.drawColor(Color.WHITE);
					
					// Strip height for the turned case. It starts at the full fragment width and
					// halves on each OutOfMemoryError, giving up below 5.
					int bmpHeight = fragment.width();
					
					if (landscape) {
						
						Bitmap fbmp = null;
						
						boolean first = false;
						
						while (bmpHeight > 4) {					
							try {					
								fbmp = Bitmap.createBitmap(fragment.height(), bmpHeight, Bitmap.Config.ARGB_8888);				
								break;	
							} catch (OutOfMemoryError e) {
								if (first) {
									fbmp.recycle();
									fbmp = null;
									first = false;
								}
								bmpHeight = bmpHeight / 2;
							}				
						}
					
						Paint p = newPaint();
						
						// After a 90-degree turn and a shift by the fragment width, each strip
						// lands in the fragment's coordinates. Later strips move along the turned
						// axis by the strip height.
						canvas.rotate(90);
						canvas.translate(0, -fragment.width());
						
						// Renders one strip per pass. The document offset and the canvas shift
						// both grow by the strip height until the fragment width is covered.
						while (i_top < fragment.width()) {
							
							k2Render.createPageImage(index + 1, zoom, i_left, i_top, fbmp);
							i_top += bmpHeight;
							
							canvas.drawBitmap(fbmp, 0, 0, p);
							canvas.translate(0, bmpHeight);
						}
					} else {
						
						// Same orientation: the renderer fills the fragment bitmap directly from
						// the computed offsets.
						k2Render.createPageImage(index + 1, zoom, i_left, i_top, xbmp);						
					}						
				}
				return xbmp;				
				
			}

			// Builds a DocPicture for the whole page. It tries 600 dpi first and drops to 300,
			// 150, then 100 on OutOfMemoryError, returning null after that.
			@Override
			public Picture getPicture() {			
				
				IPrinter printer = PrintHand.printersManager.getCurrentPrinter();								
				
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
				RectF m_rect = new RectF();

				int zoom;	
				int dpi;	
				
				zoom = 100;
				dpi = 600;
				try {
					k2Render.getPageImageSize(index + 1, 100);
				} catch (Exception e) {
					UEH.reportThrowable(e);
					e.printStackTrace();
					return null;
				}
				// Target rectangle is the full page, with width and height swapped when the
				// document is landscape.
				if (k2Render.width < k2Render.height) {
					m_rect.set(0, 0, pageWidth, pageHeight);
				} else {
					m_rect.set(0, 0, (float)pageHeight, (float)pageWidth);
				}
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						int selectedValueId = option.getSelectedValueId(); 
						if (selectedValueId == 1) {
							if (!printableArea.isEmpty()) {
								if (k2Render.width < k2Render.height) {
									// The printable area is flipped vertically against pageHeight.
									// With a page height of 792 and an area from 36 to 756, the
									// range 36 to 756 results.
									m_rect.set(printableArea.left, pageHeight - printableArea.bottom, printableArea.right, pageHeight - printableArea.top);
								} else {
									m_rect.set(printableArea.top, printableArea.left, printableArea.bottom, printableArea.right);
								}
							}
						} 
					}
				}

				DocPicture picture = null;
				
				do {									
					try {
						// Called before each attempt, including each retry at a lower DPI.
						Kernel.freeMem();
						synchronized (k2Render) {
							k2Render.setDisplayDpi(dpi);
							k2Render.getPageImageSize(index + 1, zoom);
							picture = new DocPicture(index + 1, k2Render.width, k2Render.height, dpi, pageWidth, pageHeight, m_rect);
							break;
						}						
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
						picture = null;
						break;
					} catch (OutOfMemoryError e) {
						if (dpi > 300) {
							dpi = 300;
						} else if (dpi > 150) {
							dpi = 150;
						} else if (dpi > 100) {
							dpi = 100;
						} else {
							picture = null;
							break;
						}
					}
				} while (true);

				return picture;
			}			
		};
	}

	/**
	 * Preview pages provide only a picture. Their bitmap fragment is always null.
	 */
	@Override
	protected IPage createPreviewPage(final int index, final int pageWidth, final int pageHeight, final int dpi) {
		
		return new IPage() {

			@Override
			public Bitmap getBitmapFragment(Rect dst) {
				return null;
			}

			@Override
			public Picture getPicture() {	
								
				IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
				
				// Defaults apply when there is no current printer or its context fails.
				int p_width = defaultPaperWidthPt;
				int p_height = defaultPaperHeigthPt;
								
				Rect printableArea = new Rect();
				if (printer != null) {
					try {
						p_width = printer.getContext().getPaperWidth();
						p_height = printer.getContext().getPaperHeight();
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
				}
					
				int zoom;			
				int k2RenderWidth;
				int k2RenderHeight;

				zoom = 100;
				synchronized (k2Render) {					
					try {
						k2Render.getPageImageSize(index + 1, 100);
						k2RenderWidth = k2Render.width;
						k2RenderHeight = k2Render.height;
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
						return null;
					}
				}

				int _pageWidth;
				int _pageHeight;
				int _paperWidth;
				RectF m_rect;

				// The page size is taken in the document's orientation, so a landscape document
				// swaps page width and height.
				if (k2RenderWidth < k2RenderHeight) {
					_pageWidth = pageWidth;
				} else {
					_pageWidth = pageHeight;
				}
				if (k2RenderWidth < k2RenderHeight) {
					_pageHeight = pageHeight;
				} else {
					_pageHeight = pageWidth;
				}
				// The paper width is chosen along the same axis as the page width, swapping when
				// paper and document orientations differ.
				if ((p_width < p_height) ^ (k2RenderWidth < k2RenderHeight)) {
					_paperWidth = p_height;
				} else {
					_paperWidth = p_width;
				}
				m_rect = new RectF(0, 0, _pageWidth, _pageHeight);
				for (XOption option : options) {
					if (option.getId().equals("scale")) {
						int selectedValueId = option.getSelectedValueId(); 
						if (selectedValueId == 1) {
							if (!printableArea.isEmpty()) {
								// Scales printable-area points into page units. A page width of
								// 400 against 612 pt of paper gives a ratio of about 0.65.
								float ratio = (float)_pageWidth / _paperWidth;
			
								if ((p_width < p_height) ^ (k2RenderWidth < k2RenderHeight)) {
									m_rect.set(printableArea.top * ratio, printableArea.left * ratio, printableArea.bottom * ratio, printableArea.right * ratio);
								} else {
									// Same orientation: the area is scaled and flipped vertically
									// against the page height.
									m_rect.set(printableArea.left * ratio, _pageHeight - printableArea.bottom * ratio, printableArea.right * ratio, _pageHeight - printableArea.top * ratio);
								}
							}
						} 
					}
				}

				DocPicture picture = null;
				
				int pDpi = dpi;
				
				do {
					try {
						Kernel.freeMem();
						
						synchronized (k2Render) {
							k2Render.setDisplayDpi(pDpi);
							k2Render.getPageImageSize(index + 1, zoom);							
							picture = new DocPicture(index + 1, k2RenderWidth, k2RenderHeight, pDpi, pageWidth, pageHeight, m_rect);
							break;
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						UEH.reportThrowable(e);
						picture = null;
						break;
					} catch (OutOfMemoryError e) {
						// A preview gets a single retry at 50 dpi after running out of memory.
						if (pDpi > 50) {
							pDpi = 50;
						} else {
							picture = null;
							break;
						}
					}
					
				} while (true);
				
				return picture;
			}			
		};
	}
	
	/**
	 * For each printer option whose id contains "paper" and whose value is the roll, sets the roll
	 * paper size from the renderer's last queried height and width at pDpi. The other options are
	 * then refreshed.
	 */
	private void calculateRoll(IPrinter printer, Rect printableArea,
			int pDpi) {
		// TODO optimize this
		List<IPrinterOption> printerOptions = printer.getOptions();
		for (IPrinterOption iPrinterOption : printerOptions) {
			if (iPrinterOption.getId().contains("paper")) {
				if (printer.getOptionValue(iPrinterOption).getId().equals("paper_roll")) {
					try {
						printer.getContext().setRollPaperSize(k2Render.height, k2Render.width, pDpi);
						updateOptionsValues();					
						printableArea = printer.getContext().getImageArea();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}								
				}
			}
		}
	}	

	/**
	 * A Picture that records nothing. Drawing it asks the renderer for page num and paints it into
	 * the canvas scaled into m_rect.
	 */
	public class DocPicture extends Picture {
			
		/**
		 * Page size in pixels at pageDpi as measured before construction. Together with pageDpi,
		 * it sets the drawing DPI.
		 */
		private int width;
		private int height;
		
		private int pageDpi;
		
		private boolean landscape;
		
		private int paperWidth;
		private int paperHeight;
		
		private int num;
		
		private RectF m_rect;	
		
		public DocPicture(int num, int width, int height, int pageDpi, int paperWidth, int paperHeight, RectF m_rect) {
			this.num = num;
			this.width = width;
			this.height = height;
			this.pageDpi = pageDpi;
			// A wider-than-tall page swaps the reported width and height.
			this.landscape = width > height;
			this.paperWidth = paperWidth;
			this.paperHeight = paperHeight;
			this.m_rect = m_rect;
		}

		@Override
		public int getWidth() {
			return landscape ? paperHeight : paperWidth;
		}

		@Override
		public int getHeight() {
			return landscape ? paperWidth : paperHeight;
		}
		
		@Override
		public void draw(Canvas canvas) {
			draw(canvas, true);
		}
		
		public int[] getSize() {
			return new int[] {getWidth(), getHeight()};
		}

		/**
		 * When fitToPage is true, the drawing DPI is kept at or below pageDpi.
		 */
		public void draw(Canvas canvas, boolean fitToPage) {			
			
			canvas.save();
			
			try {
				
				float pw = getWidth();
				float ph = getHeight();
				
				// A new Matrix is the identity, so dst equals the page rectangle. Its sides are
				// then ordered to match the page orientation.
				Matrix m = new Matrix();
				RectF dst = new RectF();
				m.mapRect(dst, new RectF(0, 0, pw, ph));
				
				float dw = dst.width();
				float dh = dst.height();
				
				if (pw >= ph) {
					if (dw < dh) {
						float tmp = dh;
						dh = dw;
						dw = tmp;
					}
				} else {
					if (dw > dh) {
						float tmp = dh;
						dh = dw;
						dw = tmp;
					}
				}

				// getting dpi
				
				float iw = (float)width / pageDpi;
				float ih = (float)height / pageDpi;
				
				float widthZoom = (float)100 * dw / iw;
				float heightZoom = (float)100 * dh / ih;			
				
				float zoomPct = widthZoom < heightZoom ? widthZoom : heightZoom;
				
				int zoomStep = 100;
				int dpi = Math.round(zoomPct / zoomStep);
				
				if (fitToPage) {			
					// Doubles the divisor until the DPI falls to pageDpi or below. With zoomPct
					// 144000 and pageDpi 600, the DPI goes 1440, 720, then 360.
					while (true) {
						dpi = Math.round(zoomPct / zoomStep);
						if (dpi <= pageDpi) break;
						zoomStep *= 2;
					}				
				}
				
				int w[] = new int[1];
				int h[] = new int[1];
				
				// When the renderer is not ready, the image size stays 0 x 0.
				synchronized (k2Render) {
					if (k2Render != null && k2Render.initialized) {
						k2Render.setDisplayDpi(dpi);
						k2Render.getPageImageSize(num, 100);
						w[0] = k2Render.width;
						h[0] = k2Render.height;
					}

					int ibw = w[0];
					int ibh = h[0];
					
					// Moves to the target rectangle. It then scales by the rectangle-to-paper
					// ratio and by the paper-to-image ratio, each taking the smaller axis so the
					// page keeps its aspect.
					canvas.translate(m_rect.left, m_rect.top);
					
					if ((pw >= ph && dw >= dh) || (pw < ph && dw < dh)) {
					
						float ratioW = m_rect.width() / pw;
						float ratioH = m_rect.height() / ph;
						
						float ratio = ratioW < ratioH ? ratioW : ratioH;
						
						canvas.scale(ratio, ratio);
						
						float scaleW = pw / ibw;
						float scaleH = ph / ibh;
		
						float scale = scaleW < scaleH ? scaleW : scaleH;
						
						canvas.scale(scale, scale);
						
					} else {
						
						// Orientation differs here, so the paper axes are exchanged when comparing
						// to the rectangle and the image.
						float ratioW = m_rect.width() / ph;
						float ratioH = m_rect.height() / pw;
						
						float ratio = ratioW < ratioH ? ratioW : ratioH;
						
						canvas.scale(ratio, ratio);
						
						float scaleW = ph / ibw;
						float scaleH = pw / ibh;
		
						float scale = scaleW < scaleH ? scaleW : scaleH;
						
						canvas.scale(scale, scale);
						
					}
					
					// The region to draw is the whole image. The clamps keep it inside the image
					// bounds.
					Rect xcb = new Rect(0, 0, ibw, ibh);
					
					int cx = Math.round(xcb.left);
					int cy = Math.round(xcb.top);
					int cw = Math.round(xcb.right - xcb.left);
					int ch = Math.round(xcb.bottom - xcb.top);
					
					canvas.drawColor(Color.WHITE);
					
					if (cx < 0) cx = 0;
					if (cy < 0) cy = 0;
					
					if (cx + cw > ibw) cw = ibw - cx;
					if (cy + ch > ibh) ch = ibh - cy;
					
					if (cw >= 0 && ch >= 0) {
							
						Paint p = newPaint();
						
						boolean fail = false;
						
						int bfw = cw;
						int bfh = ch;
						
						// draw the page in tiles, halving the tile height on OutOfMemoryError
						do {
							
							try {
								
								Bitmap bmp = Bitmap.createBitmap(bfw, bfh, Bitmap.Config.ARGB_8888);
			
								for (int iy = 0; iy < ch; iy += bfh) {
									
									int vy = cy + iy;
										
									for (int ix = 0; ix < cw; ix += bfw) {
			
										int vx = cx + ix;
			
										int ww = bfw;
										int hh = bfh;
										
										if (ix + bfw > cw) ww = cw - ix;
										if (iy + bfh > ch) hh = ch - iy;
										
										// A smaller bitmap is created only for the corner tile,
										// where both sides fall short.
										if (ww < bfw && hh < bfh) bmp = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
										
										if (k2Render != null && k2Render.initialized) {								    
											// The tile is rendered at zoom 100 from image offset
											// (vx, vy) and drawn at the same position on the
											// scaled canvas.
											k2Render.createPageImage(num, 100, vx, vy, bmp);
											canvas.drawBitmap(bmp, vx, vy, p);
										}
										
									}
								}			        	
								fail = false;
								break;
							} catch (OutOfMemoryError e) {
								bfh = bfh / 2;
								fail = true;
							}
						} while (fail);
					}
				}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			canvas.restore();
		}
		
	}

	/**
	 * true only when the stored pack version equals render_ver and the native library file exists
	 * in the pack's internal directory.
	 */
	private boolean checkRender() throws Exception {
		boolean result = false;
		if (render_ver.equals(prefs.getString(render_pkg, ""))) {
			File base_dir = PrintHand.getFilesDirInt(render_pkg);
			File exe = new File(base_dir, render_exe);
			if (exe.exists()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * false when fonts are not dismissed and either the stored version differs or the external
	 * font directory is missing or empty.
	 */
	private boolean checkFonts() throws Exception {
		boolean result = true;
		if (!prefs.getBoolean(INSTALL_FONTS_DONT_SHOW, false)) {
			if (!fonts_ver.equals(prefs.getString(fonts_pkg, ""))) {
				result = false;
			} else {
				File base_dir = PrintHand.getFilesDirExt(fonts_pkg);
				if (!base_dir.exists() || base_dir.listFiles().length == 0) {
					result = false;
				}
			}
		}
		return result;
	}
	
	/**
	 * Lists the render pack's external directory first, then the extra fonts. For example, a.ttf,
	 * DroidSansFull.ttf, b.ttf swaps index 1 and 0, putting the default font first.
	 */
	private String[] getFontPaths() {
		File renderDir = PrintHand.getFilesDirExt(render_pkg);
		File extraFontsDir = PrintHand.getFilesDirExt(fonts_pkg);
		File[] renderFonts = renderDir.listFiles();
		File[] extraFonts = null;
		if (extraFontsDir.exists()) {
			extraFonts = extraFontsDir.listFiles();
		}
		String[] fontPaths = new String[renderFonts.length + (extraFonts != null ? extraFonts.length : 0)];
		int defaultFontIndex = 0;
		for (int i = 0; i < fontPaths.length; i++) {
			if (i < renderFonts.length) {
				if (default_font.equals(renderFonts[i].getName())) {
					defaultFontIndex = i;
				}
				fontPaths[i] = renderFonts[i].getAbsolutePath(); 
			} else {
				fontPaths[i] = extraFonts[i - renderFonts.length].getAbsolutePath();
			}
		}
		if (defaultFontIndex != 0) {
			String temp = fontPaths[0];
			fontPaths[0] = fontPaths[defaultFontIndex];
			fontPaths[defaultFontIndex] = temp;
		}
		return fontPaths;
	}
	
	/**
	 * Schedules a fonts-only install.
	 */
	private void showInstallFontsDialog() {
		wt = new InstallLibsThread(false, true);
		spooler.execute(wt);
	}
	
	/**
	 * Installs the chosen packs while holding the renderer lock and reports errors instead of
	 * throwing. It then checks again with first_check false, so a second failure ends the job
	 * rather than installing again.
	 */
	private void installLibs(boolean render, boolean fonts) {
		synchronized (k2Render) {
			try {
				if (render) {
					installDrvLibPack("lib_k2render|1.20|libk2renderJNI.so", true);
				}
				if (fonts) {
					installDrvLibPack("lib_extra_fonts|1.0.1", false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintHand.reports.reportThrowable(ex);
			}
			wt = new CheckRenderThread(false);
			spooler.execute(wt);
		}
	}
	
	/**
	 * first_check null skips the check and opens directly. true allows an install on failure.
	 * false turns a failure into K2RENDER_FAIL.
	 */
	private class CheckRenderThread extends Thread {

		private Boolean first_check;
		
		public CheckRenderThread(Boolean first_check) {
			super();
			this.first_check = first_check;
		}
		
		@Override
		public void run() {

			boolean render_check = false;
			
			if (first_check == null) {
				render_check = true;
			} else {
				try {				
					render_check = checkRender();
					checkFonts();
				} catch (Exception ex) {
					ex.printStackTrace();
					PrintHand.reports.reportThrowable(ex);
				}
			}

			if (!render_check) {
				if (!first_check) {
					sendEmptyMessage(K2RENDER_FAIL);
				} else {
					boolean libsIncluded = false;
					boolean fontsIncluded = false; 
					if (libsIncluded) {
						installLibs(true, fontsIncluded);										
					} else {
						wt = new InstallLibsThread(true, true);
						try {
							// Tells the service the renderer is missing before the download is
							// queued.
							serviceCallback.onRenderLibraryCheck(false, false);
							spooler.execute(wt);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}				
			} else {
				
				// The library is present, so loading the library and opening the file follow.
				wt = new OpenFileThread();
				
				spooler.execute(wt);			
			}
			
		}
		
	}
	
	/**
	 * Installs only when a network connection is present. Otherwise it does nothing and no result
	 * is sent. The work runs on its own new thread.
	 */
	class InstallLibsThread extends Thread {

		private boolean render;
		private boolean fonts;
		
		public InstallLibsThread(boolean render, boolean fonts) {
			super();
			this.render = render;
			this.fonts = fonts;
		}
		
		@Override
		public void run() {
			if (Utils.isInternetConnection(context)) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						installLibs(render, fonts);
					}
				});
				t.start();
			}			
		}
		
	}

	/**
	 * dat has the form name|version|library. For example, "lib_k2render|1.20|libk2renderJNI.so"
	 * with cpuSpecific set becomes lib_k2render_1_20_<ABI>.zip, since dots and hyphens turn into
	 * underscores.
	 */
	@SuppressLint("Wakelock")
	public void installDrvLibPack(String dat, boolean cpuSpecific) throws Exception {
		
		String dt[] = dat.split("\\|");

		String zn = dt[0] + "_" + (dt[1].replaceAll("\\.", "_").replaceAll("\\-", "_")) + (cpuSpecific ? "_" + PrintHand.getCPUABI(context, dt[0].startsWith("lib_"), dt[0].startsWith("drv_")) : "") + ".zip";

		AssetManager am = context.getApplicationContext().getAssets();
		
		// a pack bundled in the assets is installed without downloading
		try {
			// A pack found under data/ in the assets is installed without network access.
			// FileNotFoundException, or any other failure here, falls through to the download.
			AssetFileDescriptor fd = am.openFd("data/" + zn);
			fd.getFileDescriptor();
			InputStream dis = new ProgressStream(new BufferedInputStream(fd.createInputStream(), 4096), (int)fd.getLength());
			installDrvLibPack(dat, dis);
			fd.close();
			return;
		} catch (FileNotFoundException fnfe) {
			// not bundled, download it
		} catch (Exception ex) {
			ex.printStackTrace();
			UEH.reportThrowable(ex);
		}
		
		PowerManager.WakeLock wl = null;
		
		try {
			PowerManager pm = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			// Keeps the screen dimly on during the download. The finally block below releases it.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PrintHand");
			wl.acquire();
		} catch (Exception ex) {
			ex.printStackTrace();
			UEH.reportThrowable(ex);
		}
		
		try {
			HttpTransportBase httpTransport = null;
			
			int pn = 0;
			int retry = 0;
			// try each download host in turn, and the whole list up to 3 more times
			while (true) {
				try {
					String adress = DOWNLOAD_PATH_PREFIXES[pn] + zn;
					
					httpTransport = HttpTransportBase.getTransport(context);					
					httpTransport.setTimeout(15000);
					httpTransport.setDoInput(true);
					httpTransport.setDoOutput(true);
					httpTransport.addRequestProperty("Connection", "close");
					httpTransport.setUserAgent(getUserAgent());
					
					httpTransport.get(adress);							
					
					httpTransport.getResponse();
					
					if (!httpTransport.isHttpOk()) {
						if (pn < DOWNLOAD_PATH_PREFIXES.length - 1) {
							pn++;
							continue;
						}										
						if (retry < 3) {
							retry++;
							pn = 0;
							Thread.sleep(500);
							continue;
						}		
						
						String msg = httpTransport.getResponseMessage();
						
						// A not-found response after all retries gives the server-unavailable
						// message. Otherwise the response message is used, or "." when there is
						// none.
						if (httpTransport.isHttpNotFound()) {
							throw new Exception(getString(R.string.error_server_unavailable));
						} else {
							if (msg == null) msg = ".";
							throw new Exception(msg);
						}
						
					}
					
					InputStream dis = new ProgressStream(httpTransport.getInputStream(), httpTransport.getContentLength());
				
					installDrvLibPack(dat, dis);									    		
					break;
				} catch (IOException ex) {
					if (pn < DOWNLOAD_PATH_PREFIXES.length - 1) {
						pn++;
						continue;
					}										
					if (retry < 3) {
						retry++;
						pn = 0;
						Thread.sleep(500);
						continue;
					}											
					// An IOException without a message is wrapped with the data-transfer error so
					// the user sees text.
					if (ex.getMessage() == null) throw new Exception(getResources().getString(R.string.error_data_transfer), ex);
					throw ex;
				} finally {
					// Each attempt disconnects, whether it succeeded or failed.
					if (httpTransport != null) httpTransport.disconnect();
					httpTransport = null;
				}
			}					
		} finally {
			if (wl != null) {
				try {
					wl.release();
				} catch (Exception ex) {
					ex.printStackTrace();
					UEH.reportThrowable(ex);
				}
			}
		}
		
	}
	
	/**
	 * Only entries under phone/ go to the pack's internal directory, and only entries under
	 * sdcard/ go to its external one. All others are skipped.
	 */
	private void installDrvLibPack(String dat, InputStream dis) throws Exception {
		
		String dt[] = dat.split("\\|");
		
		ZipInputStream is = new ZipInputStream(dis);
		    		
		File bf_phone = PrintHand.getFilesDirInt(dt[0]);
		File bf_sdcard = PrintHand.getFilesDirExt(dt[0]);
		
		byte[] buf = new byte[4096];
		
		ZipEntry ze;
		while ((ze = is.getNextEntry()) != null) {
			String nm = ze.getName();
			File f;
			if (nm.startsWith("phone")) {
				nm = nm.substring(5);
				if (!nm.startsWith("/")) continue;
				f = new File(bf_phone, nm.substring(1));
			} else if (nm.startsWith("sdcard")) {
				nm = nm.substring(6);
				if (!nm.startsWith("/")) continue;
				f = new File(bf_sdcard, nm.substring(1));
			} else {
				continue;
			}
			// An existing file whose timestamp equals the entry's is kept, so reinstalling an
			// unchanged pack writes nothing for it.
			if (f.exists() && f.lastModified() == ze.getTime()) {
				continue;
			}
			if (!ze.isDirectory()) {
				BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(f), 16386);
				int c;
				int done = 0;
				// Copies exactly the entry's declared size. An early end of stream throws the
				// archive-end error.
				while (done != ze.getSize()) {
					c = is.read(buf);
					if (c > 0) {
						fos.write(buf, 0, c);
						done += c;
					} else if (c == -1) {
						throw new Exception(getResources().getString(R.string.error_archive_end));
					}
				}
				fos.close();
			} else {
				if (!f.exists() && !f.mkdirs()) throw new Exception(getResources().getString(R.string.error_cant_make_directory) + " " + f.getAbsolutePath());
			}
			// Stamps the entry's time on the file so later installs can skip it.
			f.setLastModified(ze.getTime());
		}
		
		// The optional third field names the file in the internal directory to mark executable. If
		// setExecutable is not found or returns false, permissions are set to rwxr-xr-x.
		if (dt.length > 2 && dt[2].length() > 0) {
			File lbf = new File(bf_phone, dt[2]);
			boolean executable = false;
			// setExecutable approach
			try {
				Method setExec = lbf.getClass().getMethod("setExecutable", new Class[] {boolean.class});
				executable = (Boolean)setExec.invoke(lbf, new Object[] {true});
			} catch (NoSuchMethodException nsme) {
				// method not available on this device
			} catch (Exception ex) {
				ex.printStackTrace();
				PrintHand.reports.reportThrowable(ex);
			}
			if (!executable) {
				FileUtils.setPermissions(lbf.getAbsolutePath(), 0100755, -1, -1);
			}
		}
	    
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	    
        SharedPreferences.Editor ed = prefs.edit();
        // The version is written only after every entry has unpacked, so checkRender passes only
        // after a complete install.
        ed.putString(dt[0], dt[1]);
        ed.commit();

	}

	/**
	 * One of three agent names is chosen by application flags, each followed by the app version.
	 */
	public String getUserAgent() {
		return (PrintHand.is_hm ? "HM4Android " + Utils.getVersion(context) : (PrintHand.is_h2p ? "H2P4Android " + Utils.getVersion(context) : "PH4Android IntentAPI " + Utils.getVersion(context)));
	}
	
	/**
	 * Loads the library once, sizes the renderer's memory, initializes it if needed and opens the
	 * file. A non-zero open result goes to sendEmptyMessage. A zero result leaves the rest to the
	 * open callback.
	 */
	private class OpenFileThread extends Thread {
		
		@Override
		public void run() {
			int amem = 0;
			try {
				File base_dir = PrintHand.getFilesDirInt(render_pkg);
				File exe = new File(base_dir, render_exe);
				if (!renderLibraryLoaded) {
					System.load(exe.getAbsolutePath());
					renderLibraryLoaded = true;
				}
				
				Kernel.freeMem();
				
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				if (am != null) {
					ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
					am.getMemoryInfo(memInfo);
					// Available memory in KB from the activity manager. It stays 0 if the query
					// fails.
					amem = (int) (memInfo.availMem / 1024);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				UEH.reportThrowable(e);
			}
            
			System.out.println("!!! OpenFileThread 3");
			int tmem = 0;
			try {
				DataInputStream dis = new DataInputStream(new FileInputStream("/proc/meminfo"));
				String ln = null;
				do {
					// Reads lines until MemTotal and parses the number between the colon and "kB".
					ln = dis.readLine();
				} while (ln != null && !ln.startsWith("MemTotal:"));
				dis.close();
				if (ln != null) {
					int colon = ln.indexOf(":");
					int kb = ln.indexOf("kB");
					if (colon > 0 && kb > colon) {
						tmem = Integer.parseInt(ln.substring(colon + 1, kb).trim());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				UEH.reportThrowable(ex);
			}
			if (tmem != -1) {
				// Total memory less 64 MB is used when larger than the available figure, with a
				// floor of 16 MB. For example, MemTotal 2000000 gives 1934464 KB, passed to init
				// as bytes.
				tmem -= 65536;
				if (tmem > amem) {
					amem = tmem;
				}
			}
			if (amem < 16384) {
				amem = 16384;
			}
			int result = K2RENDER_FAIL;
			try {
				if (k2Render == null) {
					k2Render = new K2Render(openCallback);
				}
				if (!k2Render.initialized) {
					// One campaign ID uses the app cache directory for temporary files, and all
					// others use the application temp directory.
					if (PrintHand.getCampaignID().equals("knox")) {
						k2Render.init(amem * 1024, context.getCacheDir().getAbsolutePath(), getFontPaths());
					} else {
						k2Render.init(amem * 1024, PrintHand.getTempDir(false).getAbsolutePath(), getFontPaths());
					}
				}
				// Reached only when init returned or was already done, so rendering code may now
				// use the renderer.
				k2Render.initialized = true;
				result = k2Render.openFile(path);
			} catch (Exception e) {
				UEH.reportThrowable(e);
				e.printStackTrace();
			}
			if (result != 0) {
				sendEmptyMessage(result);
			}
		}
	}
	
	/**
	 * Counts the bytes read and reports whole-percent download progress only when the percentage
	 * changes.
	 */
	class ProgressStream extends BufferedInputStream {
		
		private int total;
		private int current;
		private int last;
		
		public ProgressStream(InputStream in, int total) throws IOException {
			super(in, 4096);
			
			this.total = total;
			this.current = 0;
			this.last = 0;
		}
		
		@Override
		public int read() throws IOException {
			int c = super.read();
			if (c != -1) {
				current++;
				inform();
			}
			return c;
		}
		
		@Override
		public int read(byte[] b) throws IOException {
			return read(b, 0, b.length);
		}
		
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int count = super.read(b, off, len);
			current += count;
			inform();
			return count;
		}
		
		private void inform() {
			if (total != -1) {
				// For example, 1048576 of 4194304 bytes gives 25. A total of -1 means the length
				// is unknown, and nothing is reported.
				int percent = current * 100 / total;
				if (percent != last) {
					last = percent;
					try {
						serviceCallback.onLibraryDownload(percent);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Closes the file and frees the native renderer under its lock, then drops the reference so a
	 * later setData creates a new one.
	 */
	@Override
	protected void destroy() {
		System.out.println("!!! destroy");
		if (k2Render != null) {
			synchronized (k2Render) {
				if (k2Render.initialized) {
					k2Render.closeFile();
					k2Render.destroy();
				}
			}
		}
		k2Render = null;
	}

}
