/*
 * Callback told of a future's outcome, through onSuccess with its value or onFailure with a
 * throwable.
 */
package futures;

public interface FutureCallback {
  void onSuccess(Object result);
  
  void onFailure(Throwable throwable);
}
