/*
 * Asks the loaded SANE library for its devices on this thread. Each device the library calls back
 * with becomes a scanner printer, named after a matched driver and passed to the listener. The end
 * is always reported.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.SANEDevice;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the scanners the SANE library reaches (its backends search the network themselves) and
 * reports each as a scanner printer ({@link SaneNative#printerFromDevice}). Runs only once the
 * library is loaded. {@code reset} starts the library's search anew; {@code stepwise} asks for
 * the next found devices only (a quick search) instead of a whole search.
 */
public class DiscoverScanner extends DiscoverThread {

	private final Map<String, List<PrinterDriverInfo>> driverCache;
	private final boolean reset;
	private final boolean stepwise;

	public DiscoverScanner(Context context, int timeout, Map<String, List<PrinterDriverInfo>> driverCache, DiscoverListener listener,
			Set<String> search, boolean reset, boolean stepwise) {
		super(context, timeout, listener, search);
		this.driverCache = driverCache;
		this.reset = reset;
		this.stepwise = stepwise;
	}

	@Override
	public void run() {
		super.run();
		try {
			// If the library is not loaded nothing is searched, yet finished still runs.
			if (SaneNative.libStatus() == SaneNative.LS_OK) {
				if (reset) {
					SaneNative.resetDiscoveryStep();
				}
				SaneNative.DeviceListener onDevice = new SaneNative.DeviceListener() {
					@Override
					public int onDevice(int count, SANEDevice device) {
						// The search set goes to printerFromDevice, and a null result means the
						// device is skipped.
						Printer printer = SaneNative.printerFromDevice(device, search);
						if (printer != null) {
							NetworkPrinters.nameDriver(printer, driverCache);
							found(printer);
						}
						// a non-zero answer stops the library's search
						return destroyed ? 1 : 0;
					}
				};
				// A non-zero status is only logged, never turned into a failure.
				int status = stepwise ? SaneNative.getDevicesStep(onDevice) : SaneNative.getDevices(onDevice);
				if (status != 0) {
					MemoryUtils.log(getName(), "SANE search status " + status);
				}
			}
		} catch (Throwable e) {
			// Throwable is caught so that errors from the native library, such as a failed link,
			// end the task like any exception.
			MemoryUtils.log(getName(), String.valueOf(e));
		} finally {
			finished();
		}
	}

	@Override
	public void cancel() {
	}
}
