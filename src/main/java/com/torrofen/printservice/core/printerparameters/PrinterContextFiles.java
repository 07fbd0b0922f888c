/*
 * Picks paper for file printing by matching the page size against the paper list when no
 * default-paper preference applies.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.OptionValue;

import java.util.ArrayList;
import java.util.List;

public class PrinterContextFiles extends PrinterContext {

	public PrinterContextFiles() {
		super(ContextType.FILES);
	}

	@Override
	public void selectPaperForSize(int imageWidth, int imageHeight) {
		boolean defaultApplied = applyDefaultPaper();
		if (!defaultApplied) {
			PrinterOption paperOption = getPaperOption();
			if ((imageWidth != 0) && (imageHeight != 0)) {
				// the smaller side is matched against the paper width, the larger one against its height
				if (imageWidth > imageHeight) {
					// Swapping makes the match ignore orientation.
					float tmp = imageHeight; imageHeight = imageWidth; imageWidth = (int) tmp;
				}
				List<Paper> filteredPaperList = new ArrayList<Paper>();
				for (OptionValue option: paperOption.getValuesList()) {
					Paper paper = (Paper) option;
					float width = paper.width;
					float height = paper.height;
					// Image sizes are taken in hundredths of an inch: Letter at 612 by 792 points
					// becomes 850 by 1100, and sizes within 1 of those match.
					if ( ((Math.abs(Math.round(width * 100 / 72) - imageWidth) <= 1)) && ((Math.abs(Math.round(height * 100 / 72) - imageHeight) <= 1)) ) {
						filteredPaperList.add(paper);
					}
					// Every paper loses its auto flag here, which also keeps the Letter or A4 name
					// test below free of the auto prefix.
					paper.setAuto(false);
				}
				if (filteredPaperList.size() > 0) {
					// Trying to select Letter or A4 paper
					Paper paper = null;
					for (Paper option: filteredPaperList) {
						if (option.getDisplayName().matches("Letter|A4")) {
							paper = option;
							break;
						}
					}
					if (paper == null) {
						paper = filteredPaperList.get(0);
					}
					paper.setAuto(true);
					if (!paperOption.isUserSelected()) {
						try {
							paperOption.setValue(paper, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
			}
			// A zero size or no match falls back to the default paper, marked as auto.
			applyPaperSelection(paperOption, true);
		}
	}
}
