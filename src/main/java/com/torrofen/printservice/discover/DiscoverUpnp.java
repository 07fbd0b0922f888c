package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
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
		stop.invokeOnCompletion(cause -> {
			job.complete();
			return Unit.INSTANCE;
		});
		try {
			runDiscovery((scope, continuation) -> WsdXmlUtil.INSTANCE.discover(discoveryLimit(), job, (list, error) -> {
				if (list != null) {
					for (WsdXmlUtil.DiscoveredPrinter found : new ArrayList<WsdXmlUtil.DiscoveredPrinter>(list)) {
						if (found != null) {
							report(NetworkPrinters.fromWsd(found, 0));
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
