/*
 * Download callbacks from CloudStorageHelper. A cancelled download ends in onComplete with
 * CANCELLED, not in onError.
 */
package cloud;

import com.torrofen.cloudapi.exception.CloudException;

/** Receives a download's progress (percent) and its end, on the main thread. */
public interface CloudCallback {

    void onProgress(int progress);

    void onComplete(CloudResult result);

    void onError(CloudRequest request, CloudException e);
}
