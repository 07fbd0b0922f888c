/*
 * Finds the attached USB printer whose vendor and product ids, and serial when given, match the
 * address, and builds a USB connection to it for each job. The connection asks a policy whether
 * Wi-Fi is on and how long the write delay is. open() only checks that the matching device is
 * attached.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.PrintersManager;

import java.io.IOException;
import java.io.InputStream;

import connection.Connection;
import connection.UsbConnection;
import repository.PrinterRepository;

/**
 * A USB printer, written to through its printer class interface with the app's
 * {@link UsbConnection}; the printer's answers are read with {@link #getInputStream}.
 * Connection string: {@code usb://vendorId:productId[/serial]}, the ids in decimal as the app's
 * USB connection names them; without a serial the first attached printer with those ids is used.
 * Setting "delay_usb" is the pause after each block written.
 */
public class UsbTransport extends Transport2 {

	private final Context context;

	public UsbTransport(String deviceName, String address, Context context) {
		super(deviceName, address);
		this.context = context;
	}

	/** The attached printer this transport's address names. */
	private PrinterRepository.PrinterInfo findPrinter() throws IOException {
		Address target = Address.parse(address, -1, "");
		int vendorId;
		try {
			vendorId = Integer.parseInt(target.host);
		} catch (NumberFormatException e) {
			throw new IOException("Bad USB printer address " + address);
		}
		for (PrinterRepository.PrinterInfo info : PrinterRepository.loadPrinters(appContext(), false)) {
			if (info.getVendorId() == vendorId && info.getProductId() == target.port
					&& (target.path.isEmpty() || target.path.equals(info.getSerialNumber()))) {
				return info;
			}
		}
		throw new IOException("USB printer not found");
	}

	private Context appContext() throws IOException {
		// Prefers the constructor's context and falls back to the shared application context,
		// which throws when absent.
		return context != null ? context : Transport2.context();
	}

	@Override
	protected Connection createConnection() throws Exception {
		final Context appContext = appContext();
		return new UsbConnection(appContext, new UsbConnection.ConnectionPolicy() {
			@Override
			public boolean isWifiEnabled() {
				WifiManager wifi = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				return wifi != null && wifi.isWifiEnabled();
			}

			@Override
			public int getUsbDelay() {
				return PrintersManager.getSettings().getInt("delay_usb");
			}
		}, findPrinter());
	}

	@Override
	public void open() throws Exception {
		if (findPrinter().findDevice(appContext()) == null) {
			throw new IOException("USB printer not found");
		}
	}

	public InputStream getInputStream() throws Exception {
		return openInput();
	}
}
