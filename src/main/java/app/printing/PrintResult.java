/*
 * Immutable outcome of a print or printer-setup step. Instances can only be built through the
 * three static factories, and each factory sets exactly one of succeeded, cancelled or failed to
 * true. Only failure() carries a caller-chosen number and message; the other two use 0 and an
 * empty string.
 */
package app.printing;

public class PrintResult {

    public final boolean succeeded;

    public final boolean cancelled;

    public final boolean failed;

    /**
     * This is zero for success and cancellation; for failure it holds whatever number the caller
     * passed.
     */
    public final int pageCount;

    public final String message;

    private PrintResult(boolean succeeded, boolean cancelled, boolean failed,
            int pageCount, String message) {
        this.succeeded = succeeded;
        this.cancelled = cancelled;
        this.failed = failed;
        this.pageCount = pageCount;
        this.message = message;
    }

    /**
     * succeeded is checked first, then cancelled. A result from failure() therefore maps to
     * "fail".
     */
    public String getStatus() {
        if (succeeded) return "ok";
        else if (cancelled) return "cancelled";
        else return "fail";
    }

    public static PrintResult cancelled() {
        return new PrintResult(false, true, false, 0, "");
    }

    public static PrintResult failure(int pageCount, String message) {
        return new PrintResult(false, false, true, pageCount, message);
    }

    public static PrintResult success() {
        return new PrintResult(true, false, false, 0, "");
    }

}
