/*
 * A single-method interface, so callers may pass a lambda.
 */
package app.printing;

/**
 * Receives the outcome of preparing a print session for its printer.
 */
public interface ResultCallback {

    void onResult(PrintResult result);

}
