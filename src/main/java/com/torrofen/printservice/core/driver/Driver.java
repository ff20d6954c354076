/*
 * An abstract base for printer drivers that holds printer identity, credentials, a transport, and
 * three option sets for default, file and image printing. The current ContextType picks which of
 * the three sets is used. Options given to applyOption go into all three sets, while a paper size
 * change reaches only the current one. canPrint gates printing on a build check. Transport and
 * Android context are transient, so a deserialized driver needs both set again before use.
 */
package com.torrofen.printservice.core.driver;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.preference.PreferenceManager;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrintPage;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.printerparameters.PrinterContext;
import com.torrofen.printservice.core.printerparameters.PrinterContextFiles;
import com.torrofen.printservice.core.printerparameters.PrinterContextImages;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.transport.Transport;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

public abstract class Driver implements Serializable {

	protected String pid;
	protected String printerName;
	
	protected String login;
	protected String password;
	
	protected transient Transport transport;
	
	private String printJobName;
	/**
	 * Starts as DEFAULT, so getCurrentPrinterContext returns defaultPrinterContext until
	 * setContextType changes it.
	 */
	private ContextType contextType = ContextType.DEFAULT;
	public transient Context context;

	public PrinterContext defaultPrinterContext;
	public PrinterContext filesPrinterContext;
	public PrinterContext imagesPrinterContext;

	public Driver(String pid, String printerName, Transport transport, Context contextReference) {
		this.defaultPrinterContext = new PrinterContext();
		this.filesPrinterContext = new PrinterContextFiles();
		this.imagesPrinterContext = new PrinterContextImages();

		this.pid = pid;
		this.printerName = printerName;
		this.transport = transport;
		this.context = contextReference;
	}
	
	/**
	 * True when the default shared preference "result" equals either listed value, or the package
	 * name contains one of the listed strings. A missing preference reads as empty and leaves only
	 * the package checks.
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
		return usesLetterPaper() ? Letter : A4;
	}
	
	public String getPid() {
		return pid;
	}
	
	public void applyPaperSize(int w, int h) {
		getCurrentPrinterContext().applyPaperSize(w, h);
	}

	public void onProgress(int pageSize, int pageIndex, int color) {}

	public void setContextType(ContextType contextType) {
		this.contextType = contextType;
	}

	protected void applyOption(PrinterOption option) {
		// Each context gets its own copy, so later edits to one context's option do not leak into
		// the others.
		defaultPrinterContext.addOption(option.copy());
		filesPrinterContext.addOption(option.copy());
		imagesPrinterContext.addOption(option.copy());
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
	}

	public void setPrintJobName(String printJobName) {
		this.printJobName = printJobName;
	}
	
	public void setCredentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	/**
	 * On a failed check it reports PRINTING_ERROR typed ERROR_FREE_VERSION, passing pages.size()
	 * and 0 as the counts, and returns false. The type is set on the shared Result constant.
	 */
	public boolean canPrint(Vector<PrintPage> pages, int options, PrintCallback callback) {
		if (!isPremiumBuild()) {
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			callback.onResult(result, pages.size(), 0);
			return false;
		}
		return true;
	}

	public PrinterContext getPrinterContext(ContextType ct) {
		// FILES and IMAGES get their own contexts; DEFAULT or any other value falls to
		// defaultPrinterContext, and a null ct throws NullPointerException in the switch.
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

	boolean usesLetterPaper() {
		String campaignId = PrintersManager.getCampaignId();
		Locale systemLocale = Locale.getDefault();
		// Letter only when the campaign id is neither excluded id and the default locale is
		// exactly CANADA, CANADA_FRENCH or US. For example, en_US gives Letter and en_GB gives A4.
		return (!(campaignId.equals("thermofisher") || campaignId.equals("australian_post"))) &&
				(systemLocale.equals(Locale.CANADA) || systemLocale.equals(Locale.CANADA_FRENCH) || systemLocale.equals(Locale.US));
	}
	
	boolean usesA4Paper() {
		return !usesLetterPaper();
	}

	/**
	 * A Canvas over a bitmap that replays a Picture onto itself in drawPicture.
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
}
