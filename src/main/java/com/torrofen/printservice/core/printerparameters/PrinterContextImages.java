/*
 * Picks a 4x6 paper for image printing and keeps the printout mode matched to the paper. A photo
 * paper switches to a photo mode, or failing that a best-quality mode. Any other paper restores
 * the mode saved before that switch. prevPrintoutMode is the state these steps share.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResourceIds;

import java.util.regex.Pattern;

public class PrinterContextImages extends PrinterContext {

	private static Pattern FOUR_BY_SIX_PATTERN = Pattern.compile("(.*)4\"?\\s?x\\s?6(.*)");
	/**
	 * Alternation binds loosest, so with matches() this accepts ids ending in best, exactly
	 * veryhigh, or starting with high, in any case: "superbest" matches, "extrahigh" does not.
	 */
	private static Pattern BEST_QUALITY_PATTERN = Pattern.compile("(?i).*best|veryhigh|high.*");
	private PrintoutMode prevPrintoutMode;

	private void savePrevPrintoutMode() {
		Option option = printerOptions.get("printoutmode");
		prevPrintoutMode = (PrintoutMode) option.getValue();
	}
	
	@Override
	public void applyPaperSize(int widthPt, int heightPt) {
		boolean defPaperSelected = selectDefaultPaper();
		if (defPaperSelected) return;
		PrinterOption option = getPaperOption();
		boolean selectionApplied = false;
		for (OptionValue iValue : option.getValuesList()) {
			// Only the first 4x6 title in sorted order becomes auto and selected; every other
			// paper has its auto flag cleared.
			if (!selectionApplied && FOUR_BY_SIX_PATTERN.matcher(iValue.getTitle()).matches()) {
				((Paper)iValue).setAuto(true);
				if (!option.isUserSelected()) {
					try {
						option.setValue(iValue, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs even when the user's own paper was kept, so the mode follows whichever
				// paper is now selected.
				onOptionChanged(option, option.getValue2());
				selectionApplied = true;
			} else {
				((Paper)iValue).setAuto(false);
			}
		}
		if (!selectionApplied) {
			updateSelection(option, true);
		}
	}
	
	public void onOptionChanged(Option option, OptionValue value) {
		PrinterOption printoutMode = (PrinterOption) printerOptions.get("printoutmode");
		if (printoutMode == null) return;
		if (!option.getId().contains("paper")) return;
		if (value.getId().equalsIgnoreCase("photo") || value.getTitle().contains(PrintersManager.context.getString(ResourceIds.PaperStrings.photo))) {
			boolean photoModeSetted = false;
			for (OptionValue mValue : printoutMode.getValuesList()) {
				if (mValue.getId().toLowerCase().contains("photo")) {
					try {
						// The mode is saved only when it is about to change, so reselecting the
						// same photo mode keeps the earlier saved mode.
						if (!mValue.equals(printoutMode.getValue())) savePrevPrintoutMode();
						printoutMode.setValue(mValue, false);
						// A failing setValue is reported and the next photo mode is tried.
						photoModeSetted = true;
						break;
					} catch (Exception e) {
						PrintersManager.reportError(e);
						e.printStackTrace();
					}
				}
			}
			if (!photoModeSetted) {
				for (OptionValue mValue : printoutMode.getValuesList()) {
					if (BEST_QUALITY_PATTERN.matcher(mValue.getId()).matches()) {
						try {
							if (!mValue.equals(printoutMode.getValue())) savePrevPrintoutMode();
							printoutMode.setValue(mValue, false);
							break;
						} catch (Exception e) {
							PrintersManager.reportError(e);
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			try {
				// A saved mode stays saved after restoring, so it is reapplied on each later
				// non-photo paper.
				if (prevPrintoutMode != null) printoutMode.setValue(prevPrintoutMode, false);
			} catch (Exception e) {
				PrintersManager.reportError(e);
				e.printStackTrace();
			}
		}
	}
		
	
}
