/*
 * Runs the merged discovery on this thread until the stop signal. Each time the discovery gives
 * its whole merged list, a new printer list is built from it and handed to the callback, and any
 * error it gives is logged. The end goes only to the callback, through onFinish, with
 * ERROR_ETHERNET on failure.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import printer.discovery.PrinterDiscovery;

/**
 * Finds the network printers by their IP addresses (the Ethernet search): the built discovery
 * runs mDNS, SNMP, BJNP and WS-Discovery together and merges what they find by host; each merged
 * device becomes an Ethernet printer (type 4). The callback gets the whole list after each change
 * and the end.
 */
public class DiscoverIp extends DiscoverThread {

	private final DiscoverCallback callback;

	public DiscoverIp(Context context, int timeout, DiscoverCallback callback, Set<String> search) {
		super(context, timeout, null, search);
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		Result result = Result.OK;
		try {
			// Devices that fromMerged can't use (no address, no transport) and ones not searched
			// for are left out; a null list or a destroyed task sends nothing, though the error is
			// still logged.
			runDiscovery((scope, continuation) -> PrinterDiscovery.INSTANCE.discoverWithMulticast(context, discoveryLimit(), stop, (list, error) -> {
				if (list != null && !destroyed) {
					List<PrinterBase> printers = new ArrayList<PrinterBase>();
					for (PrinterDiscovery.PrinterInfo2 found : new ArrayList<PrinterDiscovery.PrinterInfo2>(list)) {
						Printer printer = NetworkPrinters.fromMerged(found, 4);
						if (printer != null && isSearched(printer)) {
							printers.add(printer);
						}
					}
					callback.onPrintersFound(printers);
				}
				if (error != null) {
					MemoryUtils.log(getName(), String.valueOf(error));
				}
				return Unit.INSTANCE;
			}, continuation));
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
			result = failure(ResultType.ERROR_ETHERNET, e);
		} finally {
			callback.onFinish(result);
		}
	}

	@Override
	public void cancel() {
	}
}
