/*
 * Runs the Bluetooth search on this thread with the shared stop signal. On every list the search
 * gives, it builds the printers anew from the whole list and hands them to the callback. The
 * listener, when given, hears of each matching printer as it is built. The end goes to the
 * listener first, then the result goes to the callback.
 */
package com.torrofen.printservice.discover;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.BTTransportType;
import com.torrofen.printservice.util.MemoryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import bluetooth.PrinterConnector;
import kotlin.Unit;

/**
 * Finds the Bluetooth printers: the paired devices, then those the built Bluetooth search finds;
 * each becomes a Bluetooth printer (type 1) with the device address as id (bluetooth://ADDRESS to
 * connect). The
 * callback gets the whole list after each change and the end; a listener, if given, hears of
 * each printer too.
 */
public class BluetoothDiscover extends DiscoverThread {

	private final DiscoverCallback callback;

	public BluetoothDiscover(Context context, int timeout, DiscoverCallback callback, Set<String> search, DiscoverListener listener) {
		super(context, timeout, listener, search);
		this.callback = callback;
	}

	/** Whether the device has Bluetooth. */
	public static boolean isSupported(Context context) {
		// No Bluetooth service and no adapter both count as unsupported.
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager != null && manager.getAdapter() != null;
	}

	@Override
	public void run() {
		super.run();
		Result result = Result.OK;
		try {
			// The search gets this task's own timeout and the stop deferred, which the timer of
			// runUntilStopped or destroy completes; its callback may fire many times, each time
			// with the full device list.
			runUntilStopped(() -> PrinterConnector.discoverPrinters(context, timeout, stop, devices -> {
				List<PrinterBase> printers = new ArrayList<PrinterBase>();
				// Walks a copy of the given list; the title is the device name, and the model
				// falls back to that name when the device reports none.
				for (PrinterConnector.PortSettings device : new ArrayList<PrinterConnector.PortSettings>(devices)) {
					Printer printer = NetworkPrinters.newPrinter(1, device.getName(), device.getModel() != null ? device.getModel() : device.getName());
					NetworkPrinters.add(printer, new BTTransportType(device.getAddress(), "bluetooth://" + device.getAddress()));
					if (isSearched(printer)) {
						printers.add(printer);
						found(printer);
					}
				}
				// After destroy the callback gets no more lists, but onFinish still comes from the
				// finally.
				if (!destroyed) {
					callback.onPrintersFound(printers);
				}
				return Unit.INSTANCE;
			}));
		} catch (Exception e) {
			MemoryUtils.log(getName(), String.valueOf(e));
			result = failure(ResultType.ERROR_BLUETOOTH, e);
		} finally {
			finished();
			callback.onFinish(result);
		}
	}

	@Override
	public void cancel() {
	}
}
