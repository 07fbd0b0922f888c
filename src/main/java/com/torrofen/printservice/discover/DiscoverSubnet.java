package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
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
		try {
			runDiscovery((scope, continuation) -> SnmpDiscovery.INSTANCE.discoverPrinters(discoveryLimit(), stop, (list, error) -> {
				if (list != null) {
					for (SnmpDiscovery.DiscoveredPrinter found : new ArrayList<SnmpDiscovery.DiscoveredPrinter>(list)) {
						Printer printer = NetworkPrinters.fromSnmp(found, 0);
						if (printer != null) {
							NetworkPrinters.nameDriver(printer, driverCache);
							report(printer);
						}
					}
				}
				if (error != null) {
					MemoryUtils.log(getName(), String.valueOf(error));
				}
				return Unit.INSTANCE;
			}, continuation));
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
		} finally {
			finished();
		}
	}

	@Override
	public void cancel() {
	}
}
