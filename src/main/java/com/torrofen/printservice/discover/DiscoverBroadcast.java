package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.Set;

import kotlin.Unit;
import printer.net.LprDiscovery;

/** Finds the printers that answer the BJNP broadcast (Canon), through the built BJNP discovery. */
public class DiscoverBroadcast extends DiscoverThread {

	public DiscoverBroadcast(Context context, int timeout, DiscoverListener listener, Set<String> search) {
		super(context, timeout, listener, search);
	}

	@Override
	public void run() {
		super.run();
		try {
			runDiscovery((scope, continuation) -> LprDiscovery.INSTANCE.discoverPrinters(discoveryLimit(), stop, (list, error) -> {
				if (list != null) {
					for (LprDiscovery.LprRecord found : new ArrayList<LprDiscovery.LprRecord>(list)) {
						if (found != null) {
							report(NetworkPrinters.fromBjnp(found, 0));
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
