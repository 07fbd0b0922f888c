/*
 * onResult forwards to onPrintTestResult, which does nothing by default, so a listener that
 * overrides neither ignores every result.
 */
package listeners;

/**
 * Receives the result of a licence check or purchase step: 0 for success, any other value for
 * failure. Callers report through {@link #onResult}; a listener overrides whichever of the two
 * names it knows.
 */
public interface PrintTestListener {

	default void onResult(int result) {
		onPrintTestResult(result);
	}

	default void onPrintTestResult(int result) {
	}
}
