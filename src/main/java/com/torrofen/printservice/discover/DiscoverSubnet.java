/*
 * Runs the SNMP discovery until the stop signal. Each device is made into a printer by fromSnmp,
 * given a driver name when the cache has one, and passed on if new or changed; the end is reported
 * even on failure.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import print.discovery2.SnmpDiscovery;

/**
 * Finds the printers of the local subnets: the built SNMP discovery asks every host by broadcast
 * and probes the print ports of those that answer. Found printers are named after the drivers
 * matched so far for their model.
 */
public class DiscoverSubnet extends DiscoverThread {

	private final Map<String, List<PrinterDriverInfo>> driverCache;

	public DiscoverSubnet(Context context, int timeout, Map<String, List<PrinterDriverInfo>> driverCache, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
		this.driverCache = driverCache;
	}

	@Override
	public void run() {
		super.run();
		discoverAndFinish((scope, continuation) -> SnmpDiscovery.INSTANCE.discoverPrinters(discoveryLimit(), stop,
				this.<SnmpDiscovery.DiscoveredPrinter>reporter(found -> {
					// Null when the device has no address; then no driver is looked up and the
					// reporter skips it. A null driverCache leaves the name unset.
					Printer printer = NetworkPrinters.fromSnmp(found, 0);
					if (printer != null) {
						NetworkPrinters.nameDriver(printer, driverCache);
					}
					return printer;
				}), continuation));
	}

	@Override
	public void cancel() {
	}
}
