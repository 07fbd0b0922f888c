/*
 * Runs the mDNS discovery until the stop signal, passes each new or changed device on as a printer
 * from fromMdns, and reports the end even on failure.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;

import java.util.Set;

import app.discovery.PrinterDiscovery;

/** Finds the printers that announce themselves over mDNS (Bonjour), through the built mDNS discovery. */
public class DiscoverMdns extends DiscoverThread {

	public DiscoverMdns(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
	}

	@Override
	public void run() {
		super.run();
		// Devices with no address give null, and the reporter skips them.
		discoverAndFinish((scope, continuation) -> PrinterDiscovery.INSTANCE.discover(discoveryLimit(), stop,
				this.<PrinterDiscovery.DiscoveredPrinter>reporter(found -> NetworkPrinters.fromMdns(found, 0)), continuation));
	}

	@Override
	public void cancel() {
	}
}
