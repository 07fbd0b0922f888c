/*
 * Read-only printer settings. PrinterManager uses the Wi-Fi flag and the search addresses and
 * name.
 */
package app.printing;

public interface PrinterSettings {

    boolean isWifiEnabled();

    boolean isBluetoothEnabled();

    String[] getSearchAddresses();

    String getSearchName();

}
