/*
 * Defines the scanner side of a multi-function printer: a caller lists its options, reads or sets
 * them by id, starts a scan that reports through the given ScanJob, and closes the device when
 * done. isReady says whether the device is open, and name, model and host identify it.
 */
package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.core.printerparameters.PrinterParameter;
import com.torrofen.printservice.core.scan.ScanJob;
import com.torrofen.printservice.core.scan.ScanOption;

import java.util.List;

/**
 * A device bound to a printer besides its print driver: the scanner of a multi-function printer.
 * It lists and sets the scan options and runs scans.
 */
public interface DriverDevice {

	/** The device's options with their current values, or null when it cannot be opened. */
	List<ScanOption> getScanOptions();

	/** Whether the device is open and can scan. */
	boolean isReady();

	/** The current value of the option with this id, or null. */
	PrinterParameter getOption(String option);

	/** Sets the option with this id on the device; false when the device refused the value. */
	boolean setOption(String option, PrinterParameter value) throws Exception;

	/**
	 * Starts a scan in the background with the resolution {@code dpi} (0 keeps the device's), in
	 * color or gray ({@code halfTone} other than 0 asks for halftone when not in color); the
	 * image is written in each of {@code formats} and the job is told. False when it could not
	 * start.
	 */
	boolean startScan(ScanJob job, String[] formats, int dpi, int halfTone, boolean colorful);

	/**
	 * Forwards every argument to startScan unchanged, so an implementation has to provide only
	 * startScan unless it overrides this too.
	 */
	default boolean startScanWithFlags(ScanJob job, String[] formats, int dpi, int halfTone, boolean colorful) {
		return startScan(job, formats, dpi, halfTone, colorful);
	}

	void close();

	/** The SANE device name. */
	String getName();

	String getModel();

	/** The network host of the device, as found in its name. */
	String getHost();
}
