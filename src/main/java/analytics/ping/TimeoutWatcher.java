/*
 * Self-starting timer thread that calls the tracker's handleTimeout unless latch is counted down
 * within timeoutMillis; an interrupt triggers the call too.
 */
package analytics.ping;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class TimeoutWatcher extends Thread
{
    final CountDownLatch latch;
    boolean notified;
    private final long timeoutMillis;
    /**
     * Held weakly so the watcher does not keep the tracker alive; once it is collected,
     * notifyOwner does nothing and notified stays false.
     */
    private final WeakReference ownerRef;
    
    public TimeoutWatcher(final AnalyticsTracker tracker, final long timeoutMillis) {
        this.ownerRef = new WeakReference((Object)tracker);
        this.timeoutMillis = timeoutMillis;
        this.latch = new CountDownLatch(1);
        this.notified = false;
        this.start();
    }
    
    private final void notifyOwner() {
        final AnalyticsTracker tracker = (AnalyticsTracker)this.ownerRef.get();
        if (tracker != null) {
            tracker.handleTimeout();
            this.notified = true;
        }
    }
    
    @Override
    public final void run() {
        try {
            // A false result means the wait timed out.
            if (!this.latch.await(this.timeoutMillis, TimeUnit.MILLISECONDS)) {
                this.notifyOwner();
            }
        }
        catch (InterruptedException ex) {
            this.notifyOwner();
        }
    }
}
