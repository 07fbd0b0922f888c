/*
 * Listing callbacks from CloudStorageHelper. onItem runs once per entry, page by page, and a
 * cancellation ends in onComplete with CANCELLED.
 */
package cloud;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.exception.CloudException;

/** Receives a folder listing, on the main thread: each item, then the end (or an error). */
public interface CloudListener {

    void onItem(CloudFile item);

    void onComplete(CloudResult result);

    void onError(CloudRequest request, CloudException e);
}
