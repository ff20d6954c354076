/*
 * Holds a printer's options keyed by id in insertion order and answers page geometry from them.
 * Size and printable area come from the selected value of the "paper" option, and resolution from
 * the "printoutmode" option. applyPaperSize selects a paper, first from the "default_paper"
 * advanced setting and otherwise by resetting to the option's default; subclasses override it to
 * match a document's size.
 */
package com.torrofen.printservice.core.printerparameters;

import android.graphics.Rect;

import com.torrofen.printservice.MemoryManager;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrinterContext implements MemoryManager, Serializable {
	
	public Map<String, Option> printerOptions;
	
	public PrinterContext() {
		this.printerOptions = new LinkedHashMap<String, Option>();
	}
	
	@Override
	public Rect getPrintableArea() {
		PrinterOption paper = getPaperOption();
		PrinterOptionValue item = paper.getValue2();
		Paper p = (Paper) item;
		// Returns a new Rect so callers can change it without altering the Paper; needs a "paper"
		// option with a selected Paper value.
		Rect rect = new Rect(p.printableArea.left, p.printableArea.top, p.printableArea.right, p.printableArea.bottom);
		return rect;
	}
	
	public PrinterOption getOption(String name) {
		return (PrinterOption)printerOptions.get(name); 
	}
	
	/**
	 * The sizes are not used here; only the default-paper setting or the option's default decides.
	 */
	public void applyPaperSize(int widthPt, int heightPt) {
		boolean result = selectDefaultPaper();
		if (!result) {
			PrinterOption option = getPaperOption();
			updateSelection(option, false);
		}
	}

	public void addOption(PrinterOption option) {
		printerOptions.put(option.getId(), option);
	}

	/**
	 * Sets the auto flag to value on the option's default value and clears it on every other one,
	 * so every value must be a Paper; unless the user chose a value, the selection is reset to the
	 * default.
	 */
	protected void updateSelection(PrinterOption option, boolean value) {
		PrinterOptionValue defValue = option.getDefaultValue();

		for (OptionValue iValue : option.getValuesList()) {
			if (iValue.equals(defValue)) {
				((Paper)iValue).setAuto(value);
			} else {
				((Paper)iValue).setAuto(false);
			}
		}
		if (!option.isUserSelected()) {
			try {
				option.setValue(defValue, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public int getWidth() {
		PrinterOption option = getPaperOption();
		Paper paper = (Paper) option.getValue2();
		return paper.width;
	}

	@Override
	public int getHeight() {
		PrinterOption option = getPaperOption();
		Paper paper = (Paper) option.getValue2();
		return paper.height;
	}

	@Override
	public int getXResolution() {
		Option printoutMode = printerOptions.get("printoutmode");
		if (printoutMode==null) {
			PrintersManager.reportError(new NullPointerException());
			return 100;
		}
		PrintoutMode mPrintoutMode = (PrintoutMode) printoutMode.getValue();
		String resolution = mPrintoutMode.resolution;
		// "600x300" gives 600 here and 300 in getYResolution; a plain "600" gives 600 for both.
		int sep_pos = resolution.indexOf("x");
		if (sep_pos >= 0) resolution = resolution.substring(0, sep_pos);
		return Integer.parseInt(resolution);
	}

	@Override
	public int getYResolution() {
		Option printoutMode = printerOptions.get("printoutmode");
		if (printoutMode == null) {
			PrintersManager.reportError(new NullPointerException());
			return 100;
		}
		PrintoutMode mPrintoutMode = (PrintoutMode) printoutMode.getValue();
		String resolution = mPrintoutMode.resolution;
		int sep_pos = resolution.indexOf("x");
		if (sep_pos >= 0) resolution = resolution.substring(sep_pos + 1);
		return Integer.parseInt(resolution);
	}

	public PrinterOption getPaperOption() {
		return (PrinterOption)printerOptions.get("paper");
	}

	protected boolean selectDefaultPaper() {
		PrinterOption option = getPaperOption();
		// A user's choice is never overridden; the setting "None", in any letter case, skips
		// matching.
		if (option.isUserSelected()) return false;
		boolean result = false;
		String defPaper = PrintersManager.getAdvancedSettings().getSetting("default_paper");
		if (!"None".equalsIgnoreCase(defPaper)) {
			for (OptionValue iValue : option.getValuesList()) {
				((Paper)iValue).setAuto(false);
				// a 4"x6" default matches any paper titled like 4x6
				if (defPaper.equalsIgnoreCase("4\"x6\" (10x15 cm)")) {
					// The pattern accepts titles like 4x6, 4"x6 or 4 x 6; the loop does not stop,
					// so the last match in sorted order stays selected.
					if (iValue.getTitle().matches("(.*)4\"?\\s?x\\s?6(.*)")) {
						try {
							option.setValue(iValue, false);
							result = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					continue;
				}
				// try to match exactly using id and title
				if (iValue.getId().equalsIgnoreCase(defPaper) || iValue.getTitle().equalsIgnoreCase(defPaper)) {
					// As with 4x6 there is no break: the last value whose id or title matches
					// wins.
					try {
						option.setValue(iValue, false);
						result = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
			
		// True only when some paper was selected here; the base applyPaperSize then falls back to
		// updateSelection.
		return result;
	}
	
	public List<Option> getOptions() {
		return new ArrayList<Option>(printerOptions.values());
	}

}
