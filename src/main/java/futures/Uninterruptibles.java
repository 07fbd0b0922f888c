/*
 * Waits for a future's result despite interrupts. Each InterruptedException is noted and get is
 * retried. Once a result or any other throwable arrives, the thread's interrupt flag is set again
 * so that callers can still see the interrupt.
 */
package futures;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class Uninterruptibles {
  public static Object getUninterruptibly(Future future) throws ExecutionException {
    boolean interrupted = false;
    while (true) {
      Object result;
      try {
        result = future.get();
      } catch (InterruptedException interruptedException) {
        interrupted = true;
        continue;
      } catch (Throwable throwable) {
        if (interrupted)
          Thread.currentThread().interrupt(); 
        throw throwable;
      } 
      if (interrupted)
        Thread.currentThread().interrupt(); 
      return result;
    } 
  }
}
