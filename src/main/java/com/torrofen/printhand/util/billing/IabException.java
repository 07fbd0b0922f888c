package com.torrofen.printhand.util.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An
 * IabException has an associated IabResult (an error).
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * Builds the IabResult from the code and message, with no cause.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * The result's message becomes the exception message, so r must not be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
}
