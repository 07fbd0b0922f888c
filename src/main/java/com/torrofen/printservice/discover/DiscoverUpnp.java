/*
 * Runs the WS-Discovery until its job completes, and reports each new or changed device as a
 * printer from fromWsd.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;

import java.util.Set;

import kotlin.Unit;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.JobKt;
import quamerio.WsdXmlUtil;

/**
 * Finds the devices that answer a multicast device probe (the WS-Discovery of network printers),
 * through the built WS-Discovery.
 */
public class DiscoverUpnp extends DiscoverThread {

	public DiscoverUpnp(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
	}

	@Override
	public void run() {
		super.run();
		final CompletableJob job = JobKt.Job(null);
		// The WS-Discovery takes a job instead of the stop deferred, so completing stop, by timer
		// or by destroy, completes the job; if stop is already completed, this runs at once.
		stop.invokeOnCompletion(cause -> {
			job.complete();
			return Unit.INSTANCE;
		});
		discoverAndFinish((scope, continuation) -> WsdXmlUtil.INSTANCE.discover(discoveryLimit(), job,
				this.<WsdXmlUtil.DiscoveredPrinter>reporter(found -> NetworkPrinters.fromWsd(found, 0)), continuation));
	}

	@Override
	public void cancel() {
	}
}
