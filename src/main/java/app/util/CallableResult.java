/*
 * Starts a callable on a background executor as soon as the object is built, and lets other
 * threads block in getValue until it ends. A one-count latch links the two sides: the task stores
 * the result and then counts down in a finally block. Because of that, getValue also returns when
 * the callable throws, and result is then still null.
 */
package app.util;

import h6.n_2;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

// Runs the callable on the shared executor and keeps its result.
public final class CallableResult {
    private CountDownLatch latch;
    private Object result;

    public CallableResult(final Callable callable) {
        n_2.f(callable, "callable");
        this.latch = new CountDownLatch(1);
        com.facebook.C_2.t().execute(new FutureTask<>(() -> runCallable(this, callable)));
    }

    private static final Void runCallable(final CallableResult self, final Callable callable) throws Exception {
        n_2.f(self, "this$0");
        n_2.f(callable, "$callable");
        try {
            self.result = callable.call();
            return null;
        } finally {
            final CountDownLatch latch = self.latch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    public Object getValue() {
        final CountDownLatch latch = this.latch;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns whatever result is present, possibly
                // null, without waiting further.
                Thread.currentThread().interrupt();
            }
        }
        return this.result;
    }

}
