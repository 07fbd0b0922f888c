/*
 * The end state CloudStorageHelper passes to onComplete: OK or CANCELLED.
 */
package cloud;

/** How a cloud request ended: done, stopped by {@link CloudStorageHelper#cancel()}, or failed. */
public enum CloudResult {
    OK,
    CANCELLED,
    ERROR
}
