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
import com.torrofen.printservice.IPrinterOption;
import com.torrofen.printservice.IPrinterOptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.data.Paper;
import com.torrofen.printservice.data.PrinterOption;
import com.torrofen.printservice.data.PrintoutMode;
import com.torrofen.printservice.secure.HttpTransportBase;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * All specific drivers should extend this class.
 */
public abstract class Driver {
	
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
	
	protected Context context;
	
	protected PrinterOption
		paper,
		paper_files,
		paper_images,
		printoutMode,
		prevPrintoutMode;
	
	protected OutputStream out;
	protected String pid;
	protected String printerName;
	protected String login;
	protected String password;
	protected Transport transport;

	private ContextType contextType;
	
	private PrinterContext printerContext;
	
	private class PrinterContext implements IPrinterContext {

		@Override
		public Rect getImageArea() {
			Paper paper = (Paper)getPaper().getValue();
			return new Rect(paper.image_area.left, paper.image_area.top, paper.image_area.right, paper.image_area.bottom);
		}

		@Override
		public int getPaperWidth() {
			return ((Paper)getPaper().getValue()).width;
		}

		@Override
		public int getPaperHeight() {
			return ((Paper)getPaper().getValue()).height;
		}

		@Override
		public int getHResolution() {
			if (printoutMode == null) {
				PrintersManager.reportThrowable(new NullPointerException());
				return 100;
			}
			String res = ((PrintoutMode) printoutMode.getValue()).resolution;
			int index = res.indexOf("x");
			if (index >= 0) {
				res = res.substring(0, index);
			}
			return Integer.parseInt(res);
		}

		@Override
		public int getVResolution() {
			if (printoutMode == null) {
				PrintersManager.reportThrowable(new NullPointerException());
				return 100;
			}
			String res = ((PrintoutMode) printoutMode.getValue()).resolution;
			int index = res.indexOf("x");
			if (index >= 0) {
				res = res.substring(index + 1);
			}
			return Integer.parseInt(res);
		}
		
		@Override
		public void setRollPaperSize(int height, int width, int dpi) {
			Driver.this.setRollPaperSize(height, width, dpi);
		}
		
	}
	
	public Driver (String pid, String printerName, Transport transport, Context context) {
		this.pid = pid;
		this.printerName = printerName;
		this.transport = transport;
		this.context = context;
		contextType = ContextType.PAPER;
		printerContext = new PrinterContext();  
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
	
	public IPrinterContext getContext() {
		return printerContext;
	}
	
	protected PrinterOption getPaper() {
		PrinterOption paperOption = null;
		switch (contextType) {
			case PAPER:
				paperOption = paper;
				break;
			case PAPER_FILES:
				paperOption = paper_files;
				break;
			case PAPER_IMAGES:
				paperOption = paper_images;
				break;
		}
		return paperOption;
	}
	
	public List<IPrinterOption> getOptions() {
		List<IPrinterOption> parametersList = new ArrayList<IPrinterOption>();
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
	
	public List<IPrinterOption> getContextOptions() {
		List<IPrinterOption> parametersList = new ArrayList<IPrinterOption>();
		switch (contextType) {
			case PAPER:
				if (paper != null && paper.getValuesList().size() > 0) {
					parametersList.add(paper);
				}
				break;
			case PAPER_FILES:
				if (paper_files != null && paper_files.getValuesList().size() > 0) {
					parametersList.add(paper_files);
				}
				break;
			case PAPER_IMAGES:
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

	public void paperCopy() {
		paper_files = paper.copy(Driver.PARAMETER_ID_PAPER_FILES);
		paper_images = paper.copy(Driver.PARAMETER_ID_PAPER_IMAGES);
	}
	
	public void setLoginPass(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	protected void setRollPaperSize(int height, int width, int dpi) {}
	
	public boolean print(Vector<IPage> pages, int copies, IPrintCallback printCallback) {
		if (checkLicense()) {
			return true;
		} else {
			Result result = Result.PRINTING_ERROR;
			result.setType(ResultType.ERROR_FREE_VERSION);
			printCallback.finish(result, pages.size(), 0);
			return false;
		}		
	}

	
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
				public void run() {
					String adress = "http://licensing.example/php/CheckPrintLicense.php";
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
			
			return false;
		}
	}
		
	
	
	public void paperAutoSelect(int paperAutodetectFormat, int paperAutodetectHeight, ContextType contextType) {
		if (contextType != null) {
			this.contextType = contextType;
		}
		Iterator<IPrinterOptionValue> options = null;
		switch(this.contextType) {
			case PAPER:
				selectDefaultPaper(paper);
			break;
			case PAPER_FILES:
				if (paperAutodetectFormat == 0 || paperAutodetectHeight == 0) {
					selectDefaultPaper(paper_files);
					break;
				} else {
					float w, h;
					if (paperAutodetectFormat > paperAutodetectHeight) {
						w = paperAutodetectHeight;
						h = paperAutodetectFormat;
					} else {
						w = paperAutodetectFormat;
						h = paperAutodetectHeight;
					}
					options = paper_files.getValuesList().iterator();				
					while (options.hasNext()) {
						IPrinterOptionValue value = options.next();
						if (value.getId().equals(Driver.paper_id_auto)) {
							PrinterOption paper2 = new PrinterOption("temp_paper", context.getString(R.string.parameter_paper), true);
							Iterator<IPrinterOptionValue> options2 = paper_files.getValuesList().iterator();
							while(options2.hasNext()) {
								IPrinterOptionValue value2 = options2.next();
								if (! value2.getId().equals(Driver.paper_id_auto)) {
									float ww = ((Paper)value2).width;
									float hh = ((Paper)value2).height;
									if (Math.abs(Math.round(ww * 100f / 72f) - w) <= 1 && Math.abs(Math.round(hh * 100f / 72f) - h) <= 1) {
										paper2.addOption((Paper)value2);
									}
								}
							}
							if (choosePaper(value, paper2)) {	
							} else {
								selectDefaultPaper(paper_files);
							}
							return;
						}
				    }
					break;
				}
			case PAPER_IMAGES:
				options = paper_images.getValuesList().iterator();
				while (options.hasNext()) {
					IPrinterOptionValue value = options.next();
					if (value.getId().equals(Driver.paper_id_auto)) {
						options = paper_images.getValuesList().iterator();
						while (options.hasNext()) {
							IPrinterOptionValue value2 = options.next();
							if (! value2.getId().equals(Driver.paper_id_auto)) {
								if (value2.getName().matches("(.*)4\"?\\s?x\\s?6(.*)")) {
									((Paper)value).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + value2.getName(), ((Paper)value2).width, ((Paper)value2).height, ((Paper)value2).image_area, ((Paper)value2).drv_params);
									((Paper)value).setOriginalId(value2.getId());
									autoPhotoOptionsSelect(paper_images, paper_images.getValue());
									return;
								}
							}
						}
						selectDefaultPaper(paper_images);
						return;
					}
			    }
		}
	}

	private void selectDefaultPaper(PrinterOption paper) {
		String defaultPaperSelect;
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.CANADA) || locale.equals(Locale.CANADA_FRENCH) || locale.equals(Locale.US)) {
			defaultPaperSelect = context.getString(R.string.paper_letter);
		} else {
			defaultPaperSelect = context.getString(R.string.paper_a4);
		}
		Iterator<IPrinterOptionValue> options = paper.getValuesList().iterator();
		while (options.hasNext()) {
			IPrinterOptionValue value = options.next();
			if (value.getId().equals(Driver.paper_id_auto)) {		
				Iterator<IPrinterOptionValue> options2 = paper.getValuesList().iterator();
				while (options2.hasNext()) {
					IPrinterOptionValue value2 = options2.next();
					if (! value2.getId().equals(Driver.paper_id_auto)) {
						if (defaultPaperSelect.equals(value2.getName())){
							((Paper)value).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + value2.getName(), ((Paper)value2).width, ((Paper)value2).height, ((Paper)value2).image_area, ((Paper)value2).drv_params);
							((Paper)value).setOriginalId(value2.getId());
							autoPhotoOptionsSelect(paper, paper.getValue());
							return;
						} else if (value2.getId().startsWith(Driver.printoutmode_id_default)) {
							((Paper)value).changeParams(context.getString(R.string.paper_auto_prefix) + value2.getName(), ((Paper)value2).width, ((Paper)value2).height, ((Paper)value2).image_area, ((Paper)value2).drv_params);
							((Paper)value).setOriginalId(value2.getId());
						}
					}			
				}
				return;
			} 
	    }
	}

	private boolean choosePaper(IPrinterOptionValue value, PrinterOption paper2) {
		if (paper2.getValuesList().size() > 0) {
			Iterator<IPrinterOptionValue> options2 = paper2.getValuesList().iterator();
			while(options2.hasNext()) {
				IPrinterOptionValue value2 = options2.next();
				if (value2.getName().matches("Letter|A4|Ledger")) {
					((Paper)value).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + value2.getName(), ((Paper)value2).width, ((Paper)value2).height, ((Paper)value2).image_area, ((Paper)value2).drv_params);
					((Paper)value).setOriginalId(value2.getId());
					autoPhotoOptionsSelect(paper_files, paper_files.getValue());
					return true;
				}
			}
			IPrinterOptionValue value2 = paper2.getValuesList().get(0);
			((Paper)value).changeParams("\0" + context.getString(R.string.paper_auto_prefix) + value2.getName(), ((Paper)value2).width, ((Paper)value2).height, ((Paper)value2).image_area, ((Paper)value2).drv_params);
			((Paper)value).setOriginalId(value2.getId());
			
			autoPhotoOptionsSelect(paper_files, paper_files.getValue());
			
			return true;
		}
		return false;
	}

	public void autoPhotoOptionsSelect(IPrinterOption parameter, IPrinterOptionValue value) {
		if (printoutMode != null && parameter.getId().contains("paper")) {
			if (value.getId().equals(Driver.paper_id_photo) || value.getName().contains("Photo")) {
				Iterator<IPrinterOptionValue> options = printoutMode.getValuesList().iterator();
				while (options.hasNext()) {
					IPrinterOptionValue value2 = options.next();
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
	
	public void savePrevOptions(IPrinterOption parameter, IPrinterOptionValue value) {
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
