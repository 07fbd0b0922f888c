/*
 * Holds the cancel flag and the HTTP call in flight, shared between the caller's thread and the
 * worker thread.
 */
package cloud;

import okhttp3.Call;

/** One running request of a {@link CloudStorageHelper}; cancelling it stops its HTTP call. */
public class CloudRequest {

    private volatile Call call;
    private volatile boolean cancelled;

    /**
     * Both fields are volatile, and each side writes its own field before reading the other's, so
     * a cancel that races a new call still cancels it from one side or the other.
     */
    void setCall(Call call) {
        this.call = call;
        if (cancelled) {
            call.cancel();
        }
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
