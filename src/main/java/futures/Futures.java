/*
 * Connects callbacks to listenable futures. addCallback registers a CallbackRunnable as the
 * future's listener on the given executor. When that runnable runs, it reads the finished value
 * through getDone, which waits uninterruptibly, and then reports success or failure to the
 * callback.
 */
package futures;

import S3.h_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends FuturesBase {
  public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
    h_2.h(callback);
    future.addListener(new CallbackRunnable(future, callback), executor);
  }
  
  public static Object getDone(Future future) throws ExecutionException {
    h_2.o(future.isDone(), "Future was expected to be done: %s", future);
    return Uninterruptibles.getUninterruptibly(future);
  }
  
  private static final class CallbackRunnable implements Runnable {
    final Future future;
    final FutureCallback callback;
    
    CallbackRunnable(Future future, FutureCallback callback) {
      this.future = future;
      this.callback = callback;
    }
    
    public void run() {
      Object value;
      try {
        value = Futures.getDone(this.future);
      } catch (ExecutionException executionException) {
        // An ExecutionException only wraps the task's own failure, so the callback receives its
        // cause instead of the wrapper.
        this.callback.onFailure(executionException.getCause());
        return;
      } catch (RuntimeException|Error runtimeException) {
        this.callback.onFailure(runtimeException);
        return;
      } 
      this.callback.onSuccess(value);
    }
    
    public String toString() {
      return S3.d_2.a(this).c(this.callback).toString();
    }
  }
}
