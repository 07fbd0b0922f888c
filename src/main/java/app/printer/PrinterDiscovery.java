package app.printer;

import android.content.Context;

import app.analytics.AnalyticsLogger;

import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.List;

import bluetooth.PrinterConnector;

/** Probes a local printer's address (Bluetooth / TCP / USB), trying several known settings strings,
 *  and resolves its model name from the settings the SDK reports. */
public abstract class PrinterDiscovery {

    /** What a successful probe found, including the model name the printer reports. */
    public static class DiscoveredPrinter {
        public final String address;
        public final String portName;
        public final String modelName;

        private DiscoveredPrinter(String address, String portName, String modelName) {
            this.address = address;
            this.portName = portName;
            this.modelName = modelName;
        }
    }

    /** Makes a throwaway connect to the Bluetooth printer at [address], then probes the Bluetooth port.
     *  Returns null if no known settings string worked. */
    public static DiscoveredPrinter findBluetoothPrinter(final Context context, String address) {
        // The connect result is ignored; only failures are logged, so the probe below runs even
        // when this connect fails.
        try {
            PrinterConnector.connect(context, new PrinterConnector.ConnectionListener(),
                    new PrinterConnector.PortSettings("", address, null, null, null),
                    (outStream, inStream) -> {
                    }, t -> {
                        AnalyticsLogger.logBluetoothSocket(context, t);
                    });
            // Gives the throwaway Bluetooth connection a second to settle before the SDK opens the
            // port; an interrupt lands in the catch and the probe still runs.
            Thread.sleep(1000);
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
        return findPrinter(context, "BT:" + address);
    }

    /** Tries each known settings string on the port [prefix], returning the first that answers. */
    private static DiscoveredPrinter findPrinter(Context context, String prefix) {
        // Order matters: the first settings string that opens the port wins, so the empty default
        // is tried before the specific ones.
        String[] knownTypes = {"", "Portable", "mini", "escpos"};
        for (String ptype : knownTypes) {
            DiscoveredPrinter found = tryOpenPort(context, prefix, ptype);
            if (found != null)
                return found;
        }
        // Every settings string failed to open the port.
        return null;
    }

    /** Opens the port with [ptype] settings and reads the model the printer reports, closing it. Null on failure. */
    private static DiscoveredPrinter tryOpenPort(Context context, String prefix, String ptype) {
        com.starmicronics.stario.StarIOPort port = null;
        try {
            // Waits up to 10000 ms for the port; on a prefix with no printer each of the four
            // tries can take that long.
            port = com.starmicronics.stario.StarIOPort.getPort(
                    prefix,
                    ptype,
                    10000,
                    context);

            DiscoveredPrinter found = null;

            try {
                // A short pause before reading the port's settings; an interrupt is swallowed and
                // the read goes ahead.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            // ModelName may be absent from the reported settings, so modelName can be null even on
            // success.
            found = new DiscoveredPrinter(
                    port.t(),
                    port.u(),
                    (String) port.r().get("ModelName"));

            return found;
        } catch (com.starmicronics.stario.StarIOPortException e) {
            AnalyticsLogger.recordException(e);
        } finally {
            // The port is released on every path, including after the successful return, so each
            // try leaves no port open.
            if (port != null) {
                try {
                    com.starmicronics.stario.StarIOPort.releasePort(port);
                } catch (com.starmicronics.stario.StarIOPortException e) {
                    AnalyticsLogger.recordException(e);
                }
            }
        }
        return null;
    }

    /** Probes a TCP printer at [ip]. */
    public static DiscoveredPrinter findTcpPrinter(Context context, String ip) {
        return findPrinter(context, "TCP:" + ip);
    }

    /** Probes a USB printer on the default port. */
    public static DiscoveredPrinter findUsbPrinter(Context context) {
        return findPrinter(context, "USB:");
    }

    /** Whether a printer name/model looks like a Star device. */
    public static boolean isStarPrinter(String name, String model) {
        List<String> strings = new ArrayList<>();
        // A null name or model is skipped; with both null the result is false.
        if (name != null)
            strings.add(name.toLowerCase());
        if (model != null)
            strings.add(model.toLowerCase());
        for (String str : strings) {
            // Both words must appear, in any order, e.g. "Star Micronics TSP650" matches.
            if (str.contains("star") && str.contains("micronics"))
                return true;
            if (str.contains("sm-t400") || str.contains("sm-t300") || str.contains("tsp100")
                    || str.contains("mc-print3"))
                return true;
        }
        return false;
    }
}
