/*
 * Drives a SANE scanner that belongs to a printer. addLocator must come first, because every other
 * call reads the locator and its handle. getScanOptions reads the readable options once and caches
 * them; find, getOption, setOption and startScan all work on that cache, and close drops it.
 * startScan commits the chosen values on the caller's thread, then scans on its own thread and
 * reports through the ScanJob. Device access is synchronized on the driver, so option changes wait
 * while a scan runs.
 */
package com.torrofen.printservice.core.scan;

import android.graphics.Bitmap;

import com.torrofen.printservice.core.driver.DriverDevice;
import com.torrofen.printservice.core.printerparameters.PrinterParameter;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.transport.TransportSANE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

/**
 * The scanner of a printer, driven through the SANE library ({@link SaneNative}): its locator
 * (a {@link TransportSANE} to "sane://NAME") opens the device, whose options are read as
 * {@link SaneOption}s and written back before each scan.
 */
public class ScannerDriver implements DriverDevice {

	private final String vendor;
	private final String model;
	/**
	 * Null until addLocator; until then open fails and getName and getHost return null.
	 */
	private TransportSANE locator;
	/**
	 * Null means not yet read or not readable; it is retried on the next call.
	 */
	private List<ScanOption> options;

	public ScannerDriver(String vendor, String model) {
		this.vendor = vendor;
		this.model = model;
	}

	/** Where the device is reached. */
	public void addLocator(TransportSANE locator) {
		this.locator = locator;
	}

	public String getVendor() {
		return vendor;
	}

	/** Opens the device once; false when it cannot be opened. */
	private synchronized boolean open() {
		if (locator == null) {
			return false;
		}
		// A non-negative handle counts as already open, so repeated calls don't reopen the device.
		if (locator.getHandle() >= 0) {
			return true;
		}
		try {
			locator.open();
			return true;
		} catch (Exception e) {
			ErrorLogger.log(e);
			return false;
		}
	}

	@Override
	public boolean isReady() {
		return open();
	}

	@Override
	public synchronized List<ScanOption> getScanOptions() {
		// Only a successful read is cached; if opening fails or no list comes back, the next call
		// tries again.
		if (options == null && open()) {
			List<SaneOption> all = SaneOption.getAllOptions(locator.getHandle());
			if (all != null) {
				options = new ArrayList<ScanOption>();
				for (SaneOption option : all) {
					// group and button options carry no value; inactive ones cannot be read
					if (option.hasValue() && option.isActive() && option.readValue(locator.getHandle()) == 0) {
						options.add(option);
					}
				}
			}
		}
		return options;
	}

	private SaneOption find(String id) {
		List<ScanOption> list = getScanOptions();
		if (list != null) {
			for (ScanOption option : list) {
				// A linear search by id, in which the first match wins.
				if (id.equals(option.getId())) {
					return (SaneOption) option;
				}
			}
		}
		return null;
	}

	@Override
	public PrinterParameter getOption(String option) {
		SaneOption found = find(option);
		// Returns the cached value; the device is not read again.
		return found != null ? (PrinterParameter) found.getValue() : null;
	}

	@Override
	public synchronized boolean setOption(String option, PrinterParameter value) throws Exception {
		SaneOption found = find(option);
		// Short-circuits: the device gets the value only if SetValue accepted it, and a nonzero
		// commit status gives false.
		return found != null && found.SetValue(value.getValue()) && found.commitValue(locator.getHandle()) == 0;
	}

	/** Sets the option to the value if the device offers it; false otherwise. */
	private boolean trySet(String id, String value) {
		SaneOption option = find(id);
		try {
			// Changes only the cached value; startScan commits it to the device later.
			return option != null && option.SetValue(value);
		} catch (SaneNative.SaneException e) {
			return false;
		}
	}

	@Override
	public boolean startScan(final ScanJob job, final String[] formats, int dpi, int halfTone, boolean colorful) {
		// Makes sure the options field is filled before the loop below reads it directly.
		if (getScanOptions() == null) {
			return false;
		}
		synchronized (this) {
			if (dpi > 0) {
				trySet("resolution", Integer.toString(dpi));
			}
			// Color wins over halftone; halftone applies only when nonzero and not color,
			// otherwise gray. When the device lacks "mode" or that value, the setting is skipped.
			if (colorful) {
				trySet("mode", "Color");
			} else if (halfTone != 0) {
				trySet("mode", "Halftone");
			} else {
				trySet("mode", "Gray");
			}
			// the values chosen on the options (also those the printer restored) go to the device
			for (ScanOption option : options) {
				SaneOption sane = (SaneOption) option;
				// Read-only options are skipped, and one failing commit is logged without stopping
				// the others.
				if (sane.isSettable()) {
					try {
						sane.commitValue(locator.getHandle());
					} catch (SaneNative.SaneException e) {
						ErrorLogger.log(e);
					}
				}
			}
		}
		new Thread("scan " + getName()) {
			@Override
			public void run() {
				List<File> files = new ArrayList<File>();
				Bitmap image;
				synchronized (ScannerDriver.this) {
					// The job is the progress listener only for the native scan call, and all of
					// it is under the driver's lock.
					SaneNative.setScanHandle(job);
					image = SaneNative.scan(locator.getHandle(), (String[]) null);
					SaneNative.setScanHandle(null);
				}
				// Read after the scan so it reflects that call.
				int status = SaneNative.getSaneError();
				if (image != null) {
					for (String format : formats) {
						File file = job.getFile(format);
						try (OutputStream out = new FileOutputStream(file)) {
							// Quality 90 applies to JPEG and WEBP; PNG ignores it.
							image.compress(formatOf(format), 90, out);
							files.add(file);
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
					// Freed only after every format has been written from it.
					image.recycle();
				}
				// A returned image gives status 0 even when no file could be written, so files may
				// be empty. A null image with a SANE error of 0 is reported as 9.
				job.onFinish(image != null ? 0 : (status != 0 ? status : 9), files);
			}
		}.start();
		return true;
	}

	private static Bitmap.CompressFormat formatOf(String format) {
		String f = format.toLowerCase();
		// Matched by suffix, so "png", ".png" and "image/png" all give PNG; anything unmatched
		// becomes JPEG.
		if (f.endsWith("png")) {
			return Bitmap.CompressFormat.PNG;
		}
		if (f.endsWith("webp")) {
			return Bitmap.CompressFormat.WEBP;
		}
		return Bitmap.CompressFormat.JPEG;
	}

	@Override
	public synchronized void close() {
		if (locator != null) {
			locator.close();
		}
		// Dropping the cache makes the next getScanOptions read the device again.
		options = null;
	}

	@Override
	public String getName() {
		return locator != null ? locator.getAddress().substring("sane://".length()) : null;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public String getHost() {
		String name = getName();
		// Uses the IP found in the SANE name when there is one, otherwise the whole name.
		String ip = name != null ? SaneNative.extractIPfromSaneString(name) : null;
		return ip != null ? ip : name;
	}
}
