/*
 * Holds a printer's options keyed by id and answers driver geometry and resolution queries from
 * the selected paper and printout mode. Options keep insertion order, and adding one with an
 * existing id replaces it in its original position. Paper selection runs through
 * selectPaperForSize, which first tries the default-paper preference via applyDefaultPaper and
 * otherwise falls back to the option's default value; subclasses override it to pick paper by
 * content. Paper queries need a "paper" option whose current value is a Paper.
 */
package com.torrofen.printservice.core.printerparameters;

import android.graphics.Rect;

import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverContext;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintersManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PrinterContext implements DriverContext, Serializable {

	protected ContextType contextType;
	public Map<String, Option> printerOptions = new LinkedHashMap<String, Option>();

	public PrinterContext(ContextType contextType) {
		this.contextType = contextType;
	}

	@Override
	public Rect getPrintableArea() {
		Paper paper = (Paper) getPaperOption().getCurrentValue();
		// Returns a copy so callers can change the rectangle without altering the selected paper.
		return new Rect(paper.printArea.left, paper.printArea.top, paper.printArea.right, paper.printArea.bottom);
	}

	@Override
	public int getPaperWidth() {
		Paper paper = (Paper) getPaperOption().getCurrentValue();
		return paper.width;
	}

	@Override
	public int getPaperHeight() {
		Paper paper = (Paper) getPaperOption().getCurrentValue();
		return paper.height;
	}

	@Override
	public int getHorizontalResolution() {
		// A missing printout mode is reported and 100 is returned instead of failing.
		Option option = printerOptions.get("printoutmode");
		if (option == null) {
			PrintersManager.reportException(new NullPointerException());
			return 100;
		}
		String resolution = ((PrintoutMode) option.getValue()).resolution;
		// The horizontal part comes before the x: "600x300" gives 600 here and 300 in
		// getVerticalResolution, and a plain "600" gives 600 for both.
		int delimiterPosition = resolution.indexOf("x");
		if (delimiterPosition >= 0) {
			resolution = resolution.substring(0, delimiterPosition);
		}
		return Integer.parseInt(resolution);
	}

	@Override
	public int getVerticalResolution() {
		Option option = printerOptions.get("printoutmode");
		if (option == null) {
			PrintersManager.reportException(new NullPointerException());
			return 100;
		}
		String resolution = ((PrintoutMode) option.getValue()).resolution;
		int delimiterPosition = resolution.indexOf("x");
		if (delimiterPosition >= 0) {
			resolution = resolution.substring(delimiterPosition + 1);
		}
		return Integer.parseInt(resolution);
	}

	public PrinterOption getPaperOption() {
		return (PrinterOption) printerOptions.get("paper");
	}

	// The drivers ask for the same geometry under these names.
	public Rect getImageArea() { return getPrintableArea(); }
	public Rect getImageableArea() { return getPrintableArea(); }
	public Rect getPrintArea() { return getPrintableArea(); }
	public Rect getMargins() { return getPrintableArea(); }
	public int getPageWidth() { return getPaperWidth(); }
	public int getWidth() { return getPaperWidth(); }
	public int getPageHeight() { return getPaperHeight(); }
	public int getHeight() { return getPaperHeight(); }
	public int getDpiX() { return getHorizontalResolution(); }
	public int getHResolution() { return getHorizontalResolution(); }
	public int getResolutionX() { return getHorizontalResolution(); }
	public int getHorizontalDpi() { return getHorizontalResolution(); }
	public int getDpiY() { return getVerticalResolution(); }
	public int getVResolution() { return getVerticalResolution(); }
	public int getResolutionY() { return getVerticalResolution(); }
	public int getVerticalDpi() { return getVerticalResolution(); }
	public Paper getPaper() { return (Paper) getPaperOption().getCurrentValue(); }

	public void addOption(PrinterOption option) {
		printerOptions.put(option.getId(), option);
	}

	protected boolean applyDefaultPaper() {
		PrinterOption paperOption = getPaperOption();
		// A paper the user picked is never replaced by the preference.
		if (paperOption.isUserSelected()) {
			return false;
		}
		boolean applied = false;
		String defaultPaper = PrintersManager.getPreferences().getString("default_paper");
		if ("None".equalsIgnoreCase(defaultPaper))
			return false;
		// Every value loses its auto flag, and each match is applied in turn, so the last matching
		// value in sorted order ends up selected.
		for (OptionValue value: paperOption.getValuesList()) {
			((Paper) value).setAuto(false);
			// The 4x6 preference matches by a display name pattern, such as 4x6 or 4" x 6, instead
			// of by exact id.
			if (defaultPaper.equalsIgnoreCase("4\"x6\" (10x15 cm)")) {
				if (!value.getDisplayName().matches("(.*)4\"?\\s?x\\s?6(.*)")) continue;
			} else {
				// Other preferences match the id or the display name, ignoring case.
				if (!(value.getId().equalsIgnoreCase(defaultPaper) || value.getDisplayName().equalsIgnoreCase(defaultPaper))) continue;
			}
			try {
				paperOption.setValue(value, false);
				applied = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return applied;
	}

	/**
	 * The base version ignores the size and selects the default value without the auto flag.
	 */
	public void selectPaperForSize(int width, int height) {
		boolean defaultApplied = applyDefaultPaper();
		if (!defaultApplied) {
			applyPaperSelection(getPaperOption(), false);
		}
	}

	protected void applyPaperSelection(PrinterOption option, boolean isAuto) {
		// Only the default value may carry the auto flag; if the user already chose a paper, only
		// the flags change.
		PrinterOptionValue paperSelected = option.getDefaultValue();
		for (OptionValue value: option.getValuesList()) {
			if (value.equals(paperSelected)) {
				((Paper) value).setAuto(isAuto);
			} else {
				((Paper) value).setAuto(false);
			}
		}
		if (!option.isUserSelected()) {
			try {
				option.setValue(paperSelected, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public PrinterOption getOption(String optionId) {
		return (PrinterOption) printerOptions.get(optionId);
	}

	public List<Option> getOptions() {
		// Returns a new list in insertion order, so changes to it do not touch the map.
		return new ArrayList<Option>(printerOptions.values());
	}
}
