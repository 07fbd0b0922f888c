/*
 * Receives the driver-handle list from PrinterManager's search, which is always posted on the main
 * thread.
 */
package app.printing;

import java.util.List;

public interface ListCallback {

    void onResult(List drivers);

}
