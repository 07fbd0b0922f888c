package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.Set;

import app.discovery.PrinterDiscovery;
import kotlin.Unit;

/** Finds the printers that announce themselves over mDNS (Bonjour), through the built mDNS discovery. */
public class DiscoverMdns extends DiscoverThread {

	public DiscoverMdns(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
	}

	@Override
	public void run() {
		super.run();
		try {
			runDiscovery((scope, continuation) -> PrinterDiscovery.INSTANCE.discover(discoveryLimit(), stop, (list, error) -> {
				if (list != null) {
					for (PrinterDiscovery.DiscoveredPrinter printer : new ArrayList<PrinterDiscovery.DiscoveredPrinter>(list)) {
						report(NetworkPrinters.fromMdns(printer, 0));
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
