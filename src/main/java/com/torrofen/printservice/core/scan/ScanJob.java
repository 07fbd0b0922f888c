/*
 * The callback contract for one scan: ScannerDriver asks getFile once per requested format,
 * forwards progress through onScanMessage while the native scan runs, and calls onFinish once from
 * its scan thread.
 */
package com.torrofen.printservice.core.scan;

import java.io.File;
import java.util.List;

/**
 * A scan the app asked for: where its image is written and who hears how it went. While the
 * device sends the image, {@link #onScanMessage} gets the progress; returning false stops it.
 */
public interface ScanJob extends SaneNative.ScanListener {

	/** The file the scanned image is written to in {@code format} ("jpg", "png" or "webp"). */
	File getFile(String format);

	/**
	 * The scan ended. {@code status} is 0 when it succeeded, else the SANE status;
	 * {@code files} holds the images written, one per format.
	 */
	void onFinish(int status, List<File> files);

	/**
	 * By default every progress report lets the scan continue; override to show progress or to
	 * cancel.
	 */
	@Override
	default boolean onScanMessage(int total, int current, int bytes) {
		return true;
	}
}
