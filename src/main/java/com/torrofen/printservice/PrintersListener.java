/*
 * Receives a driver search as one start call followed by one finish call with drivers grouped per
 * transport type.
 */
package com.torrofen.printservice;

import java.util.LinkedHashMap;
import java.util.List;

/** Receives the drivers that fit a printer, for each of its transport types. */
public interface PrintersListener {

	void onStart();

	void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> printerInfo);
}
