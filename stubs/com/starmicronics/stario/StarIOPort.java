// Stand-in for the StarIO SDK (Star Micronics, not served by any Maven repository): it opens only
// "TCP:<address>" ports ("TCP:<address>:<port>" for another port than the printer's raw 9100), as a
// plain socket the data is written to; it reads no status and no firmware information from the
// printer. Bluetooth and USB ports need the vendor's library, so getPort fails for them as the SDK
// does when no printer answers.
package com.starmicronics.stario;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

public abstract class StarIOPort {

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        if (portName != null && portName.regionMatches(true, 0, "TCP:", 0, 4)) {
            return new TcpPort(portName, portSettings, timeoutMillis);
        }
        throw new StarIOPortException("Cannot open port " + portName + ": the StarIO SDK is not present");
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port instanceof TcpPort) {
            ((TcpPort) port).close();
        }
    }

    /** The port name. */
    public abstract String t();

    /** The port settings. */
    public abstract String u();

    /** The firmware information ("ModelName", "FirmwareVersion"). */
    public abstract Map<String, String> r();

    /** Starts a checked block: reads the printer status before anything is written. */
    public abstract StarPrinterStatus beginCheckedBlock() throws StarIOPortException;

    /** Writes {@code size} bytes of {@code data} from {@code offset} to the printer. */
    public abstract void writePort(byte[] data, int offset, int size) throws StarIOPortException;

    /** How long {@link #endCheckedBlock} waits for the printer to finish. */
    public abstract void setEndCheckedBlockTimeoutMillis(int timeoutMillis);

    /** Ends a checked block: waits until the data is printed and reads the status again. */
    public abstract StarPrinterStatus endCheckedBlock() throws StarIOPortException;

    /** A TCP port: a socket to the printer's raw port. */
    private static class TcpPort extends StarIOPort {
        private final String portName, portSettings;
        private final Socket socket = new Socket();
        private final OutputStream output;

        TcpPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
            this.portName = portName;
            this.portSettings = portSettings;
            // "TCP:host" or "TCP:host:port"; an address with more colons (IPv6) has no port part
            String address = portName.substring(4);
            int port = 9100;
            int colon = address.lastIndexOf(':');
            if (colon > 0 && colon == address.indexOf(':') && address.substring(colon + 1).matches("[0-9]+")) {
                port = Integer.parseInt(address.substring(colon + 1));
                address = address.substring(0, colon);
            }
            try {
                socket.connect(new InetSocketAddress(address, port), timeoutMillis);
                output = socket.getOutputStream();
            } catch (IOException e) {
                close();
                throw new StarIOPortException("Cannot open port " + portName + ": " + e.getMessage());
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        @Override
        public String t() {
            return portName;
        }

        @Override
        public String u() {
            return portSettings;
        }

        @Override
        public Map<String, String> r() {
            return Collections.emptyMap();
        }

        /** The printer counts as online while the socket is open. */
        private StarPrinterStatus status() {
            StarPrinterStatus status = new StarPrinterStatus();
            // Socket.isConnected stays true after a connect, so offline turns true only once
            // releasePort has closed the socket, and coverOpen and receiptPaperEmpty always stay
            // false; the StarIO SDK reads these states from the printer.
            status.offline = socket.isClosed() || !socket.isConnected();
            return status;
        }

        @Override
        public StarPrinterStatus beginCheckedBlock() {
            return status();
        }

        @Override
        public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
            try {
                output.write(data, offset, size);
            } catch (IOException e) {
                throw new StarIOPortException("Cannot write to port " + portName + ": " + e.getMessage());
            }
        }

        @Override
        public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
            // endCheckedBlock waits for nothing here: the raw port tells nothing of the printing
        }

        @Override
        public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
            try {
                output.flush();
            } catch (IOException e) {
                throw new StarIOPortException("Cannot write to port " + portName + ": " + e.getMessage());
            }
            return status();
        }
    }
}
