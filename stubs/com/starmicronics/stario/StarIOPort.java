// Stand-in for the StarIO SDK (Star Micronics, not served by any Maven repository): without the
// vendor's library no Star port can be opened, so getPort always fails as the SDK does when no
// printer answers.
package com.starmicronics.stario;

import android.content.Context;

import java.util.Map;

public abstract class StarIOPort {

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        throw new StarIOPortException("Cannot open port " + portName + ": the StarIO SDK is not present");
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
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
}
