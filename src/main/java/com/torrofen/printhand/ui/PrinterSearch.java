package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.torrofen.intentapi.Result;
import com.torrofen.printhand.App;
import com.torrofen.printservice.DiscoverCallback;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeUSB;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import repository.PrinterRepository;

/**
 * A search for nearby printers of one kind (Wi-Fi, Bluetooth, Wi-Fi Direct or USB) on the older
 * engine, kept for the whole run so that a printer list screen opened again shows what the last
 * search found and can follow a search still running. It tells the screen's handler: 1 when the
 * search starts, 0 with the whole list found so far (a list of Printer) after each change, then 2
 * when it ended well or 3 with the Result when it failed. The screen points the search at its own
 * handler with {@link #setHandler}.
 */
public class PrinterSearch implements DiscoverCallback {

    public static final int MSG_FOUND = 0;
    public static final int MSG_STARTED = 1;
    public static final int MSG_FINISHED = 2;
    public static final int MSG_ERROR = 3;

    /** The last search of each kind, or null before the first one. */
    public static PrinterSearch wifiSearch;
    public static PrinterSearch bluetoothSearch;
    public static PrinterSearch wifiDirectSearch;
    public static PrinterSearch usbSearch;

    /** 0 before the first run, 1 while a search runs, 2 once it ended. */
    public volatile int state;

    private volatile Handler handler;
    private final List<Printer> printers = new CopyOnWriteArrayList<>();

    public PrinterSearch(Handler handler) {
        this.handler = handler;
    }

    public static PrinterSearch createWifiSearch(Handler handler) {
        wifiSearch = new PrinterSearch(handler);
        return wifiSearch;
    }

    public static PrinterSearch createBluetoothSearch(Handler handler) {
        bluetoothSearch = new PrinterSearch(handler);
        return bluetoothSearch;
    }

    public static PrinterSearch createWifiDirectSearch(Handler handler) {
        wifiDirectSearch = new PrinterSearch(handler);
        return wifiDirectSearch;
    }

    public static PrinterSearch createUsbSearch(Handler handler) {
        usbSearch = new PrinterSearch(handler);
        return usbSearch;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** A screen that is gone: the searches that still report to its handler let go of it. */
    public static void releaseHandler(Handler handler) {
        for (PrinterSearch search : new PrinterSearch[] {wifiSearch, bluetoothSearch, wifiDirectSearch, usbSearch}) {
            if (search != null && search.handler == handler) {
                search.handler = null;
            }
        }
    }

    /** Points the search at the screen's handler (before a run, or to follow a run going on). */
    public void start(Handler handler) {
        setHandler(handler);
    }

    /** What the last run found (a copy). */
    public List<Printer> getPrinters() {
        return new ArrayList<>(printers);
    }

    /** Searches the local network; false when a search of the network is already running. */
    public boolean startWifi(Context context) {
        return manager(context).discoverWifi(this);
    }

    /**
     * Searches the local network without loading the scan library first (the lighter search some
     * builds use); false when a search of the network is already running.
     */
    public boolean startWifiSafe(Context context) {
        return manager(context).discoverLightNoSearch(this);
    }

    public boolean startBluetooth(Context context) {
        return manager(context).discoverBluetooth(this);
    }

    public boolean startWifiDirect(Context context) {
        return manager(context).discoverWifiDirect(this);
    }

    /**
     * Lists the USB printers attached now: each becomes a USB printer (type 7) of the older engine
     * whose transport names the device as "usb://vendor:product/serial".
     */
    public void startUsb(final Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread("UsbPrinterSearch") {
            @Override
            public void run() {
                onStart();
                List<PrinterBase> found = new ArrayList<>();
                try {
                    for (PrinterRepository.PrinterInfo info : PrinterRepository.loadPrinters(appContext, false)) {
                        String serial = info.getSerialNumber() != null ? info.getSerialNumber() : "";
                        String address = "usb://" + info.getVendorId() + ":" + info.getProductId() + "/" + serial;
                        Printer printer = new Printer(7);
                        printer.title = info.getName();
                        printer.model = info.getModel() != null ? info.getModel() : info.getName();
                        printer.id.add(address);
                        printer.addTransportType(new TransportTypeUSB(appContext, address, address));
                        found.add(printer);
                    }
                    onPrintersFound(found);
                    onFinish(Result.OK);
                } catch (Exception e) {
                    PrintersManager.logError(e);
                    Result result = Result.DISCOVER_ERROR;
                    com.torrofen.intentapi.ResultType type = com.torrofen.intentapi.ResultType.ERROR_NO_CONNECTION;
                    type.setMessage(e.getMessage());
                    result.setType(type);
                    onFinish(result);
                }
            }
        }.start();
    }

    private static PrintersManager manager(Context context) {
        return ((App) context.getApplicationContext()).getPrintersManager();
    }

    @Override
    public void onStart() {
        state = 1;
        printers.clear();
        send(MSG_STARTED, null);
    }

    @Override
    public void onPrintersFound(List<PrinterBase> found) {
        List<Printer> list = new ArrayList<>();
        for (PrinterBase printer : found) {
            if (printer instanceof Printer) {
                list.add((Printer) printer);
            }
        }
        printers.clear();
        printers.addAll(list);
        send(MSG_FOUND, list);
    }

    @Override
    public void onFinish(Result result) {
        state = 2;
        if (result == null || result == Result.OK) {
            send(MSG_FINISHED, null);
        } else {
            send(MSG_ERROR, result);
        }
    }

    private void send(int what, Object obj) {
        Handler target = handler;
        if (target != null) {
            Message message = target.obtainMessage(what, obj);
            target.sendMessage(message);
        }
    }
}
