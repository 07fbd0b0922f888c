/*
 * Callback for fetching the drivers available for a transport type: onStart, then onFinish with
 * the list.
 */
package com.torrofen.printservice;

import com.torrofen.printservice.util.PrinterFileInfo;

import java.util.List;

/** Receives the list of drivers that can be chosen for a transport type. */
public interface DriverListListener {

	void onStart();

	void onFinish(List<PrinterFileInfo> drivers);
}
