/*
 * Static tables of Star Micronics model-name fragments, grouped by paper width, for code that
 * tests whether a printer's type contains one of them, ignoring case. Because matching is by part,
 * overlapping names such as "BSC10" and "BSC10II", or "SP700" and "TSP700", sit in the same group,
 * so either hit yields the same width.
 */
package com.torrofen.printservice.core.library;

/**
 * Star Micronics model names by paper width, matched as case-insensitive parts of a printer's
 * type: the 2-inch (58 mm) portable models, the 3-inch (80 mm) and the 4-inch (112 mm) models.
 * The names are those of the model groups of app.drivers.StarMicronicsDrivers.
 */
public final class PrinterModels {

	/**
	 * Private, so the class only serves its static arrays.
	 */
	private PrinterModels() {
	}

	/** 2-inch (58 mm) models, all portable. */
	public static final String[] portableModels = {
		"mC-Print2", "MCP20", "MCP21",
		"mPOP",
		"SM-S210",
		"SM-S220",
		"SM-S230",
		"SM-L200", "L200", "L204",
	};

	/** 3-inch (80 mm) models. */
	public static final String[] threeInchModels = {
		"mC-Print3", "MCP31",
		"FVP10",
		"TSP100", "TSP113", "TSP143",
		"TSP650", "TSP654", "TSP651",
		"TSP700", "TSP743",
		"TUP500", "TUP592", "TUP542",
		"SP700", "SP712", "SP717", "SP742", "SP747",
		"SM-T300", "SM-T301",
		"SM-L300", "L300", "L304",
		"BSC10II",
		"BSC10",
	};

	/** 4-inch (112 mm) models. */
	public static final String[] fourInchModels = {
		"TSP800", "TSP847",
		"SM-T400",
	};
}
