package app.printer;

import android.content.Context;

import app.analytics.AnalyticsLogger;

import java.io.IOException;

import bluetooth.PrinterConnector;

/** Asks a TSC printer for its specific model (Alpha-4L / 3R / 4R) through a short connect-and-ask
 *  command exchange. */
public abstract class TscModelDetector {

    /** Connects to [address] and asks the printer for its model, returning the display name
     *  ("TSC Alpha-4L"/"TSC Alpha-3R"/"TSC Alpha-4R"), falling back to plain "TSC". */
    public static String queryTscModel(final Context context, String address) {
        try {
            final String[] modelName = new String[1];
            PrinterConnector.connect(context, new PrinterConnector.ConnectionListener(),
                    new PrinterConnector.PortSettings("", address, null, null, null),
                    (outStream, inStream) -> {
                        try {
                            outStream.write("OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"MODEL\")\r\n".getBytes());
                            outStream.flush();
                            String line = "";
                            byte[] buf = new byte[100];
                            boolean foundModel = false;
                            // Polls at most 10 times at 50 ms, so the reply gets about half a
                            // second before whatever text has arrived is used.
                            for (int j = 0; j < 10 && !foundModel; j++) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException ie) {
                                }
                                if (inStream.available() > 0) {
                                    // Reads only what is already buffered, so the call does not
                                    // block; more than 100 available bytes would overflow buf's
                                    // bound and throw.
                                    int bytes = inStream.read(buf, 0, inStream.available());
                                    line += new String(buf, 0, bytes);
                                    // A newline marks the end of the reply; without one, the
                                    // partial text is kept after the last poll.
                                    if (line.contains("\n")) {
                                        foundModel = true;
                                    }
                                }
                            }
                            modelName[0] = line;
                        } catch (IOException e) {
                            // Lets the IOException pass through a callback that cannot declare it;
                            // the outer catch logs it and the plain "TSC" fallback is returned.
                            throw rethrow(e);
                        }
                    }, t -> {
                        AnalyticsLogger.logBluetoothSocket(context, t);
                    });
            // Null when the callback never ran; empty text then falls through to "TSC".
            String model = modelName[0] != null ? modelName[0].toLowerCase() : "";
            // Matching ignores case, since the reply is lowercased first.
            if (model.contains("alpha-4l")) {
                return "TSC Alpha-4L";
            } else if (model.contains("alpha-3r")) {
                return "TSC Alpha-3R";
            } else if (model.contains("alpha-4r")) {
                return "TSC Alpha-4R";
            }
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
        return "TSC";
    }

    /** Whether the address starts with an SPP prefix. */
    public static boolean isSppAddress(String address) {
        // A null address counts as not SPP.
        address = address != null ? address.toLowerCase() : "";
        return (address.startsWith("bt-spp") || address.startsWith("btspp"));
    }

    /** Throws a checked exception from inside a callback that does not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original checked exception is thrown unchanged;
        // the return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
