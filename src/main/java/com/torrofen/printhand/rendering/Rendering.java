/*
 * Keeps the print options for a printable source and sends its items to the current printer, with
 * subclasses drawing the pages. The constructor builds the orientation, scale, color and columns
 * options and their label arrays. It then applies saved choices from the default
 * SharedPreferences, keyed by getType(). print() queues a job on one shared spooler thread. The
 * job reads resolution and paper size from the printer, asks createPage for one page per item, and
 * passes each printer callback on to the caller before calling destroy().
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.torrofen.UEH;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.R;
import com.torrofen.printhand.XOption;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class Rendering {

	/**
	 * createOptions creates this list empty, so loadOptions and setOptions only match entries
	 * added to it after that.
	 */
	protected ArrayList<XOption> options;
	/**
	 * Returned by getType() and used as the SharedPreferences key under which this renderer's
	 * option string is stored.
	 */
	protected String type;
	protected final static String SCALE_ID = "scale", ORIENTATION_ID = "orientation", MARGINS_ID = "margins", COLOR_ID = "color", COLUMNS_ID = "columns";

	/**
	 * Index values into orientationOptions in the same order as its auto, portrait and landscape
	 * labels.
	 */
	protected static final int ORIENTATION_AUTO = 0;
	protected static final int ORIENTATION_PORTRAIT = 1;
	protected static final int ORIENTATION_LANDSCAPE = 2;

	protected static final int COLUMNS_COUNT = 5;

	/**
	 * Paper size used when the printer context fails: 612 by 792 points, which at 72 points per
	 * inch is 8.5 by 11 inches.
	 */
	public static int defaultPaperHeigthPt = 792;
	public static int defaultPaperWidthPt = 612;
	
	public static boolean refreshPaperOptions = true;
	
	protected Context context;
	
	protected int numItems;
	
	/**
	 * Static, so every new Rendering replaces the scale option shared by all instances; id 0 is
	 * fit to paper size and id 1 is fit to printable area.
	 */
	public static XOption scale;
	protected XOption orientation, color, columns;
	protected CharSequence[] scaleOptions, orientationOptions, marginsOptions, colorOptions;
	/**
	 * Margin sizes in inches, indexed like marginsOptions, so id 2 gives 1/3 inch.
	 */
	protected float[] marginsValues;

	protected ContextType contextType;
	/**
	 * Set through setServiceCallback; inside print() the parameter of the same name shadows this
	 * field, so print jobs report to their own callback instead.
	 */
	protected static IServiceCallback serviceCallback;

	
	/**
	 * Returns a new Paint on each call, with antialiasing and dither off and linear text, subpixel
	 * text and bitmap filtering on.
	 */
	protected final Paint newPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(false);
		paint.setLinearText(true);
		paint.setSubpixelText(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		return paint;
	}
	
	// Single-threaded spooler: print jobs are processed one after another
	protected static LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * Core and maximum pool size are both 1 and the queue is unbounded, so jobs from all Rendering
	 * instances run one at a time in the order they were queued.
	 */
	protected static ThreadPoolExecutor spooler = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, blockingQueue);
	
	protected static float ratio = 0.77f;
	
	/**
	 * createOptions must run before loadOptions, because loadOptions matches against the list
	 * createOptions builds. Both run inside this constructor, so any subclass overrides run before
	 * that subclass's own fields are set.
	 */
	public Rendering(String type, Context context){
		
		this.context = context;
		
		this.createOptions();
		this.loadOptions();
		
	}
	
	public static void setServiceCallback(IServiceCallback callback) {
		serviceCallback = callback;
	}
	
	protected Resources getResources() {
		return context.getResources();
	}
	
	protected String getString(int id) {
		return context.getString(id);
	}
	
	protected void createOptions() {
		
		options = new ArrayList<XOption>();
		
		orientationOptions = new CharSequence[]{
				getResources().getString(R.string.label_page_orientation_auto),
				getResources().getString(R.string.label_page_orientation_portrait),
				getResources().getString(R.string.label_page_orientation_landscape)};
		marginsOptions = new CharSequence[]{
				getResources().getString(R.string.label_page_margins_no),
				"1/4\"",
				"1/3\"",
				"1/2\""};
		scaleOptions = new CharSequence[] {
				getResources().getString(R.string.label_fit_to_paper_size),
				getResources().getString(R.string.label_fit_to_printable_area)
		};

		colorOptions = new CharSequence[] {
				getResources().getString(R.string.label_color_option),
				getResources().getString(R.string.label_grayscale)
		};

		// The same SparseArray is cleared and refilled for each option and keyed by array
		// position, so each value id equals the label's index.
		SparseArray<String> values = new SparseArray<String>(orientationOptions.length);

		for (int i=0; i < orientationOptions.length; i++) {
			values.put(i, orientationOptions[i].toString());
		}

		orientation = new XOption(ORIENTATION_ID, getResources().getString(R.string.label_page_orientation), values);
		orientation.setValue(ORIENTATION_AUTO); // 0 = AUTO, default

		marginsValues = new float[] {
				0f,			// "No"
				1f/4f,	// 1/4"
				1f/3f,	// 1/3"
				1f/2f		// 1/2"
		};
		
		values.clear();
		for (int i=0; i < scaleOptions.length; i++) {
			values.put(i, scaleOptions[i].toString());
		}

		scale = new XOption(SCALE_ID, getString(R.string.label_printable_area), values);
		scale.setValue(0); // 0 = FIT TO PAGE, default

		values.clear();
		for (int i=0; i < colorOptions.length; i++) {
			values.put(i, colorOptions[i].toString());
		}

		color = new XOption(COLOR_ID, getString(R.string.label_color), values);
		color.setValue(0); // 0 = COLOR, default

		values.clear();
		// Five entries with ids 0 to 4 and labels "1" to "5", so a selected id n means n+1
		// columns.
		for (int i=0; i < 5; i++) {
			values.put(i, String.valueOf(i+1));
		}

		columns = new XOption(COLUMNS_ID, getString(R.string.label_columns), values);
		columns.setValue(0); // 0 = 1 column, default

	}
	
	public ArrayList<XOption> getOptions() {
		return options;
	}
	
	/**
	 * Copies each incoming option's selected id onto the option here with the same getId(). Ids
	 * not present are ignored, and for duplicate ids the last one wins. updateOptionsValues then
	 * reapplies the saved preference string, which matches by getName(), so for any name stored
	 * there the saved id takes effect.
	 */
	public void setOptions(List<XOption> options) {
		for(XOption custom : options) {		
			for(XOption self : this.options) {				
				if (self.getId().equals(custom.getId())) {
					self.setValue(custom.getSelectedValueId());
				}
			}		
		}
		
		updateOptionsValues();
	}
	
	/**
	 * The saved string holds name;id pairs. For example, "A;2;B;1" splits into four parts, so i
	 * takes 0 and 2, setting the option named A to id 2 and B to id 1. setValue is skipped when
	 * the id already matches. A missing or empty preference keeps the defaults, and a non-numeric
	 * id makes parseInt throw NumberFormatException.
	 */
	protected void loadOptions() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String params = prefs.getString(getType(), "");
		if(!params.equals("")) {		
			String[] optionsStrings = params.split(";");		
			for(int i=0; i<optionsStrings.length; i+=2) {
				for(int j=0; j<options.size(); j++) {
					if(options.get(j).getName().equals(optionsStrings[i]) && options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i+1])) {
						options.get(j).setValue( Integer.parseInt(optionsStrings[i+1]) );
					}
				}
			}
		}
		
	}
	
	/**
	 * Parses and matches the saved string exactly as loadOptions does, and is called at the end of
	 * setOptions.
	 */
	protected void updateOptionsValues() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String params = prefs.getString(getType(), "");
		if(!params.equals("")) {		
			String[] optionsStrings = params.split(";");		
			for(int i=0; i<optionsStrings.length; i+=2) {
				for(int j=0; j<options.size(); j++) {
					if(options.get(j).getName().equals(optionsStrings[i]) && options.get(j).getSelectedValueId() != Integer.parseInt(optionsStrings[i+1])) {
						options.get(j).setValue( Integer.parseInt(optionsStrings[i+1]) );
					}
				}
			}
		}
		
		
	}
	
	protected String getType() {
		return type;
	}
	
	/**
	 * Returns as soon as the job is queued. The Thread object is never started itself; the
	 * spooler's worker thread calls its run().
	 */
	public void print(final IPrintCallback serviceCallback) throws RemoteException {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
				if (printer != null) {
					// Fallback values for when a printer context getter throws. Values read before
					// the failing getter are kept, so if getPaperWidth fails the printer's
					// resolution is still used, with the default paper size.
					int x_dpi = 96;
					int y_dpi = 96;
					int p_height = Rendering.defaultPaperHeigthPt;
					int p_width = Rendering.defaultPaperWidthPt;
					try {
						x_dpi = printer.getContext().getHResolution();
						y_dpi = printer.getContext().getVResolution();
						p_width = printer.getContext().getPaperWidth();
						p_height = printer.getContext().getPaperHeight();
					} catch (Exception e) {
						UEH.reportThrowable(e);
						e.printStackTrace();
					}
					Vector<IPage> pages = new Vector<IPage>(1);

					// One page per item index from 0 to numItems-1; when numItems is 0 the printer
					// receives an empty page list.
					for (int i = 0; i < numItems; i++) {
						pages.add(createPage(i, p_width, p_height, x_dpi, y_dpi));	
					}
				
					// Each forwarding method below skips a null callback and only prints the
					// exceptions it catches, so a failing client cannot break the print job.
					printer.print("PH intent API page", pages, 1, new com.torrofen.printservice.IPrintCallback() {
						
						@Override
						public void startingPrintJob() {
							try {
								if (serviceCallback != null) {
									serviceCallback.startingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void start() {
							try {
								if (serviceCallback != null) {
									serviceCallback.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void sendingPage(int page, int progress) {
							try {
								if (serviceCallback != null) {
									serviceCallback.sendingPage(page, progress);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void preparePage(int page) {
							try {
								if (serviceCallback != null) {
									serviceCallback.preparePage(page);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public boolean needCancel() {
							try {
								if (serviceCallback != null) {
									return serviceCallback.needCancel();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return false;
						}
						
						@Override
						public void finishingPrintJob() {
							try {
								if (serviceCallback != null) {
									serviceCallback.finishingPrintJob();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						@Override
						public void finish(Result result, int numberOfPages, int pagesSent) {
							// Converts the result and its type by name() lookup into the intentapi
							// types and copies the message across. If valueOf throws for a name
							// with no counterpart, the client's finish and destroy are both
							// skipped.
							com.torrofen.intentapi.Result printsdkResult = com.torrofen.intentapi.Result.valueOf(result.name());
							ResultType printsdkResultType = ResultType.valueOf(result.getType().name());
							printsdkResultType.setMessage(result.getType().getMessage());
							printsdkResult.setType(printsdkResultType);
							
							try {
								if (serviceCallback != null) {
									serviceCallback.finish(printsdkResult, pagesSent);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Runs after the client has been told the outcome, on the spooler
							// thread.
							destroy();
						}
					});
				} else {
					// With no current printer, no pages are rendered: the client gets
					// PRINTING_ERROR with ERROR_PRINTER_NOT_INSTALLED and 0 pages sent, and
					// destroy() still runs.
					com.torrofen.intentapi.Result printsdkResult = com.torrofen.intentapi.Result.PRINTING_ERROR;
					ResultType printsdkResultType = ResultType.ERROR_PRINTER_NOT_INSTALLED;
					printsdkResult.setType(printsdkResultType);
					try {
						if (serviceCallback != null) {
							serviceCallback.finish(printsdkResult, 0);
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					destroy();
				}

			}
		});
		spooler.execute(t);
	}
	
	/**
	 * Called on the spooler thread once per item. The paper size and dpi come from the printer
	 * context, or from the defaults above when that fails.
	 */
	protected abstract IPage createPage(int pageNum, int paperWidht, int paperHeight, int xDPI, int yDPI);

	protected abstract IPage createPreviewPage(int pageNum, int paperWidht, int paperHeight, int pageLen);
	
	/**
	 * Empty hook called on the spooler thread after each job ends, whether it finished or had no
	 * printer.
	 */
	protected void destroy() {

	}
	
}
