/*
 * Chooses paper and print quality for photo printing. When no default-paper preference applies,
 * the first paper whose name looks like 4x6 is marked auto and selected unless the user chose one;
 * otherwise the default paper is marked auto. applyPhotoMode then switches the printout mode to a
 * photo or high-quality mode for photo paper. It keeps the previous mode in prevPrintoutMode so it
 * can be restored for other paper.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;

import java.util.regex.Pattern;

public class PrinterContextImages extends PrinterContext {

	private static Pattern fourBySixPattern = Pattern.compile("(.*)4\"?\\s?x\\s?6(.*)");
	/**
	 * Matches an id that ends in best, equals veryhigh or starts with high, ignoring case.
	 */
	private static Pattern highQualityPattern = Pattern.compile("(?i).*best|veryhigh|high.*");
	private PrintoutMode prevPrintoutMode;

	public PrinterContextImages() {
		super(ContextType.IMAGES);
	}

	@Override
	public void selectPaperForSize(int imageWidth, int imageHeight) {
		boolean defaultApplied = applyDefaultPaper();
		if (!defaultApplied) {
			PrinterOption paperOption = getPaperOption();
			boolean fourBySixFound = false;
			for (OptionValue value: paperOption.getValuesList()) {
				if (!fourBySixFound && fourBySixPattern.matcher(value.getDisplayName()).matches()) {
					fourBySixFound = true;
					((Paper) value).setAuto(true);
					if (!paperOption.isUserSelected()) {
						try {
							paperOption.setValue(value, false);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Uses the current value, which is the user's choice if they picked one, not
					// necessarily the 4x6 paper.
					applyPhotoMode(paperOption, paperOption.getCurrentValue());
				} else {
					((Paper) value).setAuto(false);
				}
			}
			if (!fourBySixFound) {
				applyPaperSelection(paperOption, true);
			}
		}
	}

	public void applyPhotoMode(Option paperOption, OptionValue paper) {
		PrinterOption printoutmodeOption = (PrinterOption) printerOptions.get("printoutmode");
		if (printoutmodeOption == null) return;
		// Nothing happens unless a printout mode option exists and the given option's id contains
		// paper.
		if (paperOption.getId().contains("paper")) {
			if (paper.getId().equalsIgnoreCase("photo") || paper.getDisplayName().contains(PrintersManager.context.getString(R.string.photo))) {
				boolean photoPrintoutModeFound = false;
				for (OptionValue printoutMode: printoutmodeOption.getValuesList()) {
					// The first mode whose id contains photo wins; high-quality ids are tried only
					// when none does.
					if (!printoutMode.getId().toLowerCase().contains("photo")) continue;
					try {
						savePrintoutMode();
						printoutmodeOption.setValue(printoutMode, false);
						photoPrintoutModeFound = true;
						break;
					} catch (Exception e) {
						PrintersManager.reportException(e);
						e.printStackTrace();
					}
				}
				if (!photoPrintoutModeFound) {
					for (OptionValue printoutMode: printoutmodeOption.getValuesList()) {
						if (highQualityPattern.matcher(printoutMode.getId()).matches()) {
							try {
								savePrintoutMode();
								printoutmodeOption.setValue(printoutMode, false);
								break;
							} catch (Exception e) {
								PrintersManager.reportException(e);
								e.printStackTrace();
							}
						}
					}
				}
			} else {
				try {
					// Non-photo paper restores the mode saved before the last photo switch, if
					// any.
					if (prevPrintoutMode != null) {
						printoutmodeOption.setValue(prevPrintoutMode, false);
					}
				} catch (Exception e) {
					PrintersManager.reportException(e);
					e.printStackTrace();
				}
			}
		}
	}

	private void savePrintoutMode() {
		prevPrintoutMode = (PrintoutMode) printerOptions.get("printoutmode").getValue();
	}
}
