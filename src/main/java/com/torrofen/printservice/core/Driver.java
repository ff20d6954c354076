/*
 * Base state and dispatch for every printer driver: identity, credentials, transport and the paper
 * and printout-mode options, mirrored into three printer contexts that are chosen by the current
 * ContextType. Both getCurrentPrinterContext and the ContextView adapter go through
 * getPrinterContext, which re-copies the option fields into the contexts on every call, so they
 * always see the latest values. print and canPrint each check takesOlderJobs and forward to each
 * other, so a job reaches whichever entry point the subclass overrides. A licence or premium check
 * in SharedPreferences decides whether the job is refused with ERROR_FREE_VERSION.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.IPage;
import com.torrofen.printservice.IPrintCallback;
import com.torrofen.printservice.IPrinterContext;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextFiles;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * All specific drivers should extend this class. It is the one driver base of both driver
 * generations (the older drivers/* and the newer core/driver/*): each context type (documents,
 * files, images) has its printer context with the driver's options; the older drivers' paper and
 * printout mode options are given to those contexts. A job comes in through canPrint (the newer
 * drivers) or print (the older ones) and goes to the one the driver implements, behind that
 * entry's licence check.
 */
public abstract class Driver implements Serializable {
	
	/**
	 * Option ids. PARAMETER_ID_PAPER and PARAMETER_ID_PRINTOUTMODE are also the keys under which
	 * giveOlderOptions stores options in each context's printerOptions map.
	 */
	protected static final String 
	PARAMETER_ID_PAPER = "paper",
	PARAMETER_ID_PAPER_FILES = "paper_files",
	PARAMETER_ID_PAPER_IMAGES = "paper_images",
	PARAMETER_ID_PAPER_ROLL = "paper_roll",
	PARAMETER_ID_PRINTOUTMODE = "printoutmode";
	
	protected static final String 
	printoutmode_id_draft = "draft",
	printoutmode_id_fast = "fast",
	printoutmode_id_fast_grayscale = "fast.gray",
	printoutmode_id_normal = "normal",
	printoutmode_id_normal_grayscale = "normal.gray",
	printoutmode_id_best = "best",
	printoutmode_id_best_grayscale = "best.gray",
	printoutmode_id_high="high",
	printoutmode_id_photo="photo",
	printoutmode_id_default="default";
		
	protected static final String
		paper_id_letter = "default_letter",
		paper_id_legal = "legal",
		paper_id_letter_roll = "letter_roll",
		paper_id_letter_proll = "letter_proll",
		paper_id_legal_roll = "legal_roll",
		paper_id_legal_proll = "legal_proll",
		paper_id_a4_roll = "a4_roll",
		paper_id_a4_proll = "a4_proll",
		paper_id_l = "l",
		paper_id_rd4x3 = "rd4x3",
		paper_id_rd4x12 = "rd4x12",
		paper_id_rd4x4 = "rd4x4",
		paper_id_rd4x6 = "rd4x6",
		paper_id_rd4x9 = "rd4x9",
		paper_id_rd4x1 = "rd4x1",
		paper_id_rd4x2 = "rd4x2",
		paper_id_roll1 = "roll1",
		paper_id_roll2 = "roll2",
		paper_id_roll3 = "roll3",
		paper_id_roll4 = "roll4",
		paper_id_roll5 = "roll5",
		paper_id_roll6 = "roll6",
		paper_id_a3 = "a3",
		paper_id_b4 = "b4",
		paper_id_ledger = "ledger",
		paper_id_a4 = "a4",
		paper_id_photo = "photo",
		paper_id_a6 = "a6",
		paper_id_a7 = "a7",
		paper_id_auto = "auto",
		paper_id_custom_roll_3_inch = "custom_roll_3_inch",
		paper_id_custom_roll_2_inch = "custom_roll_2_inch",
		paper_id_custom_roll_4_inch = "custom_roll_4_inch";
	
	/**
	 * Transient, like out, transport and printerContext, so all of these are null after default
	 * deserialization and must be set again before use.
	 */
	public transient Context context;
	
	/**
	 * Unlike the options that applyOption copies into each context, these single instances are the
	 * ones giveOlderOptions stores. A printoutMode change is therefore seen by all three contexts.
	 */
	protected PrinterOption
		paper,
		paper_files,
		paper_images,
		printoutMode,
		prevPrintoutMode;
	
	protected transient OutputStream out;
	protected String pid;
	protected String printerName;
	protected String login;
	protected String password;
	protected transient Transport transport;

	private String printJobName;
	private ContextType contextType;
	
	/**
	 * Created lazily by getContext when it is null, as it is after deserialization.
	 */
	private transient ContextView printerContext;

	public PrinterContext defaultPrinterContext;
	public PrinterContext filesPrinterContext;
	public PrinterContext imagesPrinterContext;
	
	/** The current printer context, as the older drivers and screens read it. */
	private class ContextView implements IPrinterContext {

		/**
		 * Every getter resolves the current context at call time, so a later setContextType or
		 * paperAutoSelect changes what these return.
		 */
		@Override
		public Rect getImageArea() {
			return getCurrentPrinterContext().getPrintableArea();
		}

		@Override
		public int getPaperWidth() {
			return getCurrentPrinterContext().getWidth();
		}

		@Override
		public int getPaperHeight() {
			return getCurrentPrinterContext().getHeight();
		}

		@Override
		public int getHResolution() {
			return getCurrentPrinterContext().getXResolution();
		}

		@Override
		public int getVResolution() {
			return getCurrentPrinterContext().getYResolution();
		}
		
		/**
		 * Forwards to the driver's hook, which does nothing unless a subclass overrides it.
		 */
		@Override
		public void setRollPaperSize(int height, int width, int dpi) {
			Driver.this.setRollPaperSize(height, width, dpi);
		}
		
	}
	
	/**
	 * Starts in ContextType.DEFAULT. Each context is a distinct subclass instance.
	 */
	public Driver (String pid, String printerName, Transport transport, Context context) {
		this.defaultPrinterContext = new PrinterContext();
		this.filesPrinterContext = new PrinterContextFiles();
		this.imagesPrinterContext = new PrinterContextImages();
		this.pid = pid;
		this.printerName = printerName;
		this.transport = transport;
		this.context = context;
		contextType = ContextType.DEFAULT;
		printerContext = new ContextView();  
	}
	
	public String getId() {
		return pid;
	} 
	
	public String getName() {
		return printerName;
	}
	
	public String getPrinterId() {
		return transport.getId();
	}
	
	/**
	 * The null check restores the transient view after deserialization.
	 */
	public IPrinterContext getContext() {
		if (printerContext == null) {
			printerContext = new ContextView();
		}
		return printerContext;
	}
	
	/**
	 * Returns null when the option for the current context type was never set.
	 */
	protected PrinterOption getPaper() {
		PrinterOption paperOption = null;
		switch (contextType) {
			case DEFAULT:
				paperOption = paper;
				break;
			case FILES:
				paperOption = paper_files;
				break;
			case IMAGES:
				paperOption = paper_images;
				break;
		}
		return paperOption;
	}
	
	/**
	 * Options whose value list is empty are left out, so the result may be empty.
	 */
	public List<Option> getOptions() {
		List<Option> parametersList = new ArrayList<Option>();
		if (paper != null && paper.getValuesList().size() > 0) {
			parametersList.add(paper);
		}
		if (paper_files != null && paper_files.getValuesList().size() > 0) {
			parametersList.add(paper_files);
		}
		if (paper_images != null && paper_images.getValuesList().size() > 0) {
			parametersList.add(paper_images);
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			parametersList.add(printoutMode);
		}
		return parametersList;
	}
	
	/**
	 * Only the paper option of the current context type is listed, followed by printoutMode.
	 */
	public List<Option> getContextOptions() {
		List<Option> parametersList = new ArrayList<Option>();
		switch (contextType) {
			case DEFAULT:
				if (paper != null && paper.getValuesList().size() > 0) {
					parametersList.add(paper);
				}
				break;
			case FILES:
				if (paper_files != null && paper_files.getValuesList().size() > 0) {
					parametersList.add(paper_files);
				}
				break;
			case IMAGES:
				if (paper_images != null && paper_images.getValuesList().size() > 0) {
					parametersList.add(paper_images);
				}
				break;
		}
		if (printoutMode != null && printoutMode.getValuesList().size() > 0) {
			parametersList.add(printoutMode);
		}
		return parametersList;
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * paper must be non-null. The copies get their own ids, so files and images keep paper choices
	 * separate from the default context.
	 */
	public void paperCopy() {
		paper_files = paper.copy(Driver.PARAMETER_ID_PAPER_FILES);
		paper_images = paper.copy(Driver.PARAMETER_ID_PAPER_IMAGES);
	}
	
	public void setLoginPass(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	protected void setRollPaperSize(int height, int width, int dpi) {}
	
	/**
	 * A subclass that does not override print is sent to canPrint. No loop can form, because
	 * canPrint asks the same takesOlderJobs question and only calls back here when print is
	 * overridden.
	 */
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback printCallback) {
		if (!takesOlderJobs()) {
			return canPrint((Vector) pages, copies, printCallback);
		}
		// true lets the caller go on printing. On failure, the callback gets finish with the page
		// count and 0 pages printed.
		if (checkLicense()) {
			return true;
		} else {
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			printCallback.finish(result, pages.size(), 0);
			return false;
		}		
	}

	
	/**
	 * Passes immediately only if the stored "result" is "255" or the package name contains one of
	 * the listed names. Otherwise it starts a server query and returns false, so a job can pass
	 * only on a later call, after the stored answer has been updated.
	 */
	private boolean checkLicense() {
		String ltid = PreferenceManager.getDefaultSharedPreferences(context).getString("ltid", null);
		final String id = ltid;
		String res = PreferenceManager.getDefaultSharedPreferences(context).getString("result", "");
		if (res == null) {
			return false;
		} else {
			if (res.equals("255") || context.getPackageName().contains("com.torrofen.printhand") || context.getPackageName().contains("com.hammermill.premium") || context.getPackageName().contains("com.happy2print.premium")) {
				return true;
			}
			
			// Ask the license server in the background; its answer is stored for later checks
			Thread t = new Thread() {
				// Posts the stored "ltid" and the device id with a 15000 ms timeout. The response
				// body is stored as "result" only on an HTTP OK. Errors are reported, and the
				// connection is always closed in finally.
				public void run() {
					String adress = com.torrofen.printhand.Kernel.licensingServer() + "/php/CheckPrintLicense.php";
					HttpTransportBase httpTransport = HttpTransportBase.getTransport(context);
					httpTransport.setTimeout(15000);
					httpTransport.addParam("id", id);
					String deviceId = PrintersManager.getDeviceID();
					httpTransport.addParam("devId", deviceId);
					try {
						httpTransport.post(adress);
						httpTransport.getResponse();
						if (httpTransport.isHttpOk()) {
							String result = httpTransport.getResponseData();
							SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
							edit.putString("result", result);
							edit.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
					} finally {
						if (httpTransport!=null) {
							httpTransport.disconnect();
						}
					}
				}
			};
			t.start();
			
			// The thread is not joined, so this call never waits for the server answer.
			return false;
		}
	}
		
	
	
	/**
	 * Selects the context for this kind of content and the paper that fits a page of this size
	 * (see the printer contexts' applyPaperSize).
	 */
	public void paperAutoSelect(int paperAutodetectFormat, int paperAutodetectHeight, ContextType contextType) {
		// A null contextType keeps the current one. The paper is then fitted in whichever context
		// is current.
		if (contextType != null) {
			this.contextType = contextType;
		}
		getCurrentPrinterContext().applyPaperSize(paperAutodetectFormat, paperAutodetectHeight);
	}

	/**
	 * Called when a paper is chosen: a photo paper raises printoutMode to a photo-like quality,
	 * and any other paper restores the mode recorded by savePrevOptions.
	 */
	public void autoPhotoOptionsSelect(Option parameter, OptionValue value) {
		if (printoutMode != null && parameter.getId().contains("paper")) {
			// Matches parameter ids such as "paper", "paper_files" or "paper_roll". The name test
			// is case-sensitive.
			if (value.getId().equals(Driver.paper_id_photo) || value.getName().contains("Photo")) {
				Iterator<OptionValue> options = printoutMode.getValuesList().iterator();
				while (options.hasNext()) {
					OptionValue value2 = options.next();
					// Because of the alternation, this matches ids ending in "photo", exactly
					// "best" or "veryhigh", or starting with "high", in any case. Every match is
					// set in turn, so the last match in the list wins.
					if (value2.getId().matches("(?i).*photo|best|veryhigh|high.*")) {
						try {
							printoutMode.setValue(value2);
						} catch (Exception e) {
							PrintersManager.reportThrowable(e);
							e.printStackTrace();
						}
					}
				}
			} else {
				try {
					printoutMode.setValue(prevPrintoutMode.getValue());
				} catch (Exception e) {
					PrintersManager.reportThrowable(e);
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Must see the user's printoutmode choices for autoPhotoOptionsSelect to have something to
	 * restore.
	 */
	public void savePrevOptions(Option parameter, OptionValue value) {
		// saving last printoutmode(not auto matic)
		if (Driver.PARAMETER_ID_PRINTOUTMODE.equals(parameter.getId())) {
			try {
				prevPrintoutMode.setValue(value);
			} catch (Exception e) {
				PrintersManager.reportThrowable(e);
				e.printStackTrace();
			}			
		}
	}
	
	/** The older drivers override print; a job for them is handed there. */
	private boolean takesOlderJobs() {
		try {
			// getMethod finds the public print, inherited or overridden, and reports the
			// most-derived declaring class. Since Driver declares print, the catch branch is not
			// expected to run.
			return getClass().getMethod("print", Vector.class, int.class, IPrintCallback.class).getDeclaringClass() != Driver.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/** The older drivers' paper and printout mode options, given to the printer contexts. */
	private void giveOlderOptions() {
		// A missing files or images paper falls back to the default paper. For example, with paper
		// set and paper_files null, the files context gets paper under the "paper" key.
		PrinterOption[] papers = {paper, paper_files != null ? paper_files : paper, paper_images != null ? paper_images : paper};
		PrinterContext[] contexts = {defaultPrinterContext, filesPrinterContext, imagesPrinterContext};
		for (int i = 0; i < contexts.length; i++) {
			if (papers[i] != null) {
				contexts[i].printerOptions.put(PARAMETER_ID_PAPER, papers[i]);
			}
			if (printoutMode != null) {
				contexts[i].printerOptions.put(PARAMETER_ID_PRINTOUTMODE, printoutMode);
			}
		}
	}

	/**
	 * Reads only stored state and never queries the server. Unlike checkLicense, it also accepts
	 * "100".
	 */
	private boolean isPremiumBuild() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String result = preferences.getString("result", "" );

        boolean isPremiumBuild = (result.equals("255") || result.equals(String.valueOf(100))
                || context.getPackageName().contains("com.torrofen.printhand.premium")
				|| context.getPackageName().contains("com.torrofen.printhand")
                || context.getPackageName().contains("com.hammermill.premium")
                || context.getPackageName().contains("com.happy2print.premium")) ? true : false;

        return isPremiumBuild;
    }

	@Deprecated
	protected Paper selectPaper(Paper A4, Paper Letter) {
		// Chooses between the two given papers by locale and campaign, as decided by
		// usesLetterPaper.
		return usesLetterPaper() ? Letter : A4;
	}
	
	public String getPid() {
		return pid;
	}
	
	/**
	 * The paper is picked inside the current context, so call setContextType first if another
	 * context is meant.
	 */
	public void applyPaperSize(int w, int h) {
		getCurrentPrinterContext().applyPaperSize(w, h);
	}

	/** The size of the content the context prints: its paper is chosen to fit (see applyPaperSize). */
	public void setContextSize(int width, int height) {
		applyPaperSize(width, height);
	}

	public void onProgress(int pageSize, int pageIndex, int color) {}

	public void setContextType(ContextType contextType) {
		this.contextType = contextType;
	}

	/**
	 * Each context gets its own copy, so a value chosen in one context does not change the others.
	 */
	protected void applyOption(PrinterOption option) {
		defaultPrinterContext.addOption(option.copy());
		filesPrinterContext.addOption(option.copy());
		imagesPrinterContext.addOption(option.copy());
	}

	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}
	
	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * The second argument is passed to print as the copy count.
	 */
	public boolean canPrint(Vector<PrintPage> pages, int options, PrintCallback callback) {
		if (takesOlderJobs()) {
			return print(olderPages(pages), options, olderCallback(callback));
		}
		// A free build reports ERROR_FREE_VERSION through onResult with 0 pages printed and
		// returns false. A premium build returns true, letting an overriding canPrint go on.
		if (!isPremiumBuild()) {
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			callback.onResult(result, pages.size(), 0);
			return false;
		}
		return true;
	}

	/**
	 * PrintPage objects that are already IPage are reused, and the others get a forwarding
	 * wrapper, so the list keeps its size and order.
	 */
	private static Vector<IPage> olderPages(Vector<PrintPage> pages) {
		Vector<IPage> older = new Vector<IPage>(pages.size());
		for (final PrintPage page : pages) {
			older.add(page instanceof IPage ? (IPage) page : new IPage() {
				@Override
				public android.graphics.Bitmap getBitmapFragment(Rect fragment) {
					return page.getBitmapFragment(fragment);
				}

				@Override
				public Picture getPicture() {
					return page.getPicture();
				}
			});
		}
		return older;
	}

	/**
	 * Each older callback event is forwarded one-to-one to the same-named method of the newer
	 * callback.
	 */
	private static IPrintCallback olderCallback(final PrintCallback callback) {
		return callback instanceof IPrintCallback ? (IPrintCallback) callback : new IPrintCallback() {
			@Override
			public void start() {
				callback.start();
			}

			@Override
			public void startingPrintJob() {
				callback.startingPrintJob();
			}

			@Override
			public void preparePage(int page) {
				callback.preparePage(page);
			}

			@Override
			public void sendingPage(int page, int percent) {
				callback.sendingPage(page, percent);
			}

			@Override
			public boolean needCancel() {
				return callback.needCancel();
			}

			@Override
			public void finishingPrintJob() {
				callback.finishingPrintJob();
			}

			@Override
			public void finish(Result result, int pages, int printed) {
				callback.finish(result, pages, printed);
			}
		};
	}

	/**
	 * Runs giveOlderOptions on every lookup, so paper or printoutMode fields replaced since the
	 * last call are stored before the context is returned. Any type other than FILES or IMAGES
	 * gives the default context.
	 */
	public PrinterContext getPrinterContext(ContextType ct) {
		giveOlderOptions();
		switch (ct) {
		case FILES:
			return this.filesPrinterContext;
		case IMAGES:
			return this.imagesPrinterContext;
		default:
			return this.defaultPrinterContext;
		}
	}

	public String getPrinterName() {
		return printerName;
	}

	public PrinterContext getCurrentPrinterContext() {
		return getPrinterContext(this.contextType);
	}

	public ContextType getContextType() {
		return this.contextType;
	}

	/**
	 * Letter is used only for the exact US, Canada and Canada-French locales, and never for the
	 * two listed campaign ids. For example, en_US gives Letter, while en_GB or es_US gives A4.
	 */
	protected boolean usesLetterPaper() {
		String campaignId = PrintersManager.getCampaignId();
		Locale systemLocale = Locale.getDefault();
		return (!(campaignId.equals("thermofisher") || campaignId.equals("australian_post"))) &&
				(systemLocale.equals(Locale.CANADA) || systemLocale.equals(Locale.CANADA_FRENCH) || systemLocale.equals(Locale.US));
	}
	
	protected boolean usesA4Paper() {
		return !usesLetterPaper();
	}

	/**
	 * drawPicture replays the picture's recorded commands straight onto this bitmap-backed canvas
	 * through Picture.draw.
	 */
	public static class PictureCanvas extends Canvas {

		public PictureCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}
	}

	/**
	 * Behaves the same as PictureCanvas: drawPicture replays the picture onto this canvas.
	 */
	public static class PCanvas extends Canvas {
		
		public PCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}
	}
	
}
