/*
 * Runs the BJNP discovery until the stop signal, turns each record into a printer through
 * fromBjnp, passes new or changed ones on, and reports the end even on failure.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;

import java.util.Set;

import printer.net.LprDiscovery;

/** Finds the printers that answer the BJNP broadcast (Canon), through the built BJNP discovery. */
public class DiscoverBroadcast extends DiscoverThread {

	public DiscoverBroadcast(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
	}

	@Override
	public void run() {
		super.run();
		// Records with no address give null, and the reporter skips them.
		discoverAndFinish((scope, continuation) -> LprDiscovery.INSTANCE.discoverPrinters(discoveryLimit(), stop,
				this.<LprDiscovery.LprRecord>reporter(found -> NetworkPrinters.fromBjnp(found, 0)), continuation));
	}

	@Override
	public void cancel() {
	}
}
