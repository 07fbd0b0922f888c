/*
 * Runs one Wi-Fi Direct peer search and reports printers as peers are seen. runUntilStopped drives
 * the helper's search, which is bounded by discoveryLimit and the shared stop flag. Every peer
 * update is turned into a fresh list of printers that pass isSearched. A timeout of the search is
 * its normal end and leaves the result OK; any other exception becomes a Wi-Fi Direct failure, and
 * onFinish always follows.
 */
package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeWiFiDirect;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.wifi.direct.WifiDirectHelper;
import kotlin.Unit;
import kotlinx.coroutines.TimeoutCancellationException;

/**
 * Finds the Wi-Fi Direct printers (peers that are printers), through the built Wi-Fi Direct
 * search; each peer becomes a Wi-Fi Direct printer (type 12) with the peer's device address as
 * id (wifidirect://ADDRESS to connect).
 */
public class WifiDirectDiscover extends DiscoverThread {

	private final DiscoverCallback callback;

	public WifiDirectDiscover(Context context, int timeout, DiscoverCallback callback, Set<String> search) {
		super(context, timeout, null, search);
		this.callback = callback;
	}

	@Override
	public void run() {
		super.run();
		Result result = Result.OK;
		try {
			runUntilStopped(() -> WifiDirectHelper.discoverPeersAsync(context, discoveryLimit(), stop, peers -> {
				List<PrinterBase> printers = new ArrayList<PrinterBase>();
				// The peers are copied first, so the loop walks a snapshot of the collection it
				// was given.
				for (WifiDirectHelper.PeerInfo peer : new ArrayList<WifiDirectHelper.PeerInfo>(peers)) {
					Printer printer = NetworkPrinters.newPrinter(12, peer.getName(), peer.getName());
					NetworkPrinters.add(printer, new TransportTypeWiFiDirect(peer.getAddress(), "wifidirect://" + peer.getAddress()));
					if (isSearched(printer)) {
						printers.add(printer);
					}
				}
				// Updates that arrive after the thread was destroyed are dropped rather than
				// reported.
				if (!destroyed) {
					callback.onPrintersFound(printers);
				}
				return Unit.INSTANCE;
			}));
		} catch (TimeoutCancellationException e) {
			// the search ran its whole time
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
			result = failure(ResultType.ERROR_WIFIDIRECT, e);
		} finally {
			callback.onFinish(result);
		}
	}

	@Override
	public void cancel() {
	}
}
