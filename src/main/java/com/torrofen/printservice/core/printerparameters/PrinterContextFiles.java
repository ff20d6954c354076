package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.OptionValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the paper closest to a document's reported size, preferring Letter or A4.
 */
public class PrinterContextFiles extends PrinterContext {

	@Override
	public void applyPaperSize(int widthPt, int heightPt) {
		boolean res = selectDefaultPaper();
		if (res) return;
		PrinterOption option = getPaperOption();
		// in case of sizes were not reported - mark the default paper as auto
		if ((widthPt == 0) || (heightPt == 0)) {
			updateSelection(option, true);
			return;
		}
		// given sizes are compared as they are with paper sizes in hundredths of an inch
		float widthInch = widthPt;
		float heightInch = heightPt;
		// Orientation is ignored: the smaller side is always treated as width.
		if (widthInch > heightInch) { // swap for landscape
			float inter = widthInch;
			widthInch = heightInch;
			heightInch = inter;
		}

		List<Paper> fitPapers = new ArrayList<Paper>();
		for (OptionValue iValue : option.getValuesList()) {
			Paper paper = (Paper) iValue;
			// paper sizes in points
			float pWidthPt = paper.width;
			float pHeightPt = paper.height;
			// round sizes
			float pWidthInch = Math.round(pWidthPt * 100.0f / 72);
			float pHeightInch = Math.round(pHeightPt * 100.0f / 72);
			// if differs not more than 1 unit - select as most appropriate
			if ((Math.abs(pWidthInch - widthInch) <= 1.0f) && (Math.abs(pHeightInch - heightInch) <= 1.0f)) {
				fitPapers.add(paper);
			}
			// Clears stale auto flags so at most one paper ends up auto.
			paper.setAuto(false);
		}
		if (fitPapers.size() > 0) {
			Paper fitPaper = null;
			// select A4/Letter from available
			for (Paper iPaper : fitPapers) {
				if (iPaper.getTitle().matches("Letter|A4")) {
					fitPaper = iPaper;
					break;
				}
			}
			// in case of it is not possible select first available
			if (fitPaper == null) fitPaper = fitPapers.get(0);
			// The auto flag is set even when the user's selection is kept.
			fitPaper.setAuto(true);
			if (!option.isUserSelected()){
				try {
					option.setValue(fitPaper, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else { // in case of no appropriate sizes were found - mark the default paper as auto
			updateSelection(option, true);
		}
	}

}
