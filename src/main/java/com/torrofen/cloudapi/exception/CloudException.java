/*
 * Carries a failed cloud request's message, an optional cause and the HTTP status the service
 * answered with. The two shorter constructors both pass 0 as the status, which stands for no
 * answer having come.
 */
package com.torrofen.cloudapi.exception;

/** A cloud service's request failed: the network, or the service's answer (its HTTP status). */
public class CloudException extends Exception {

    private final int statusCode;

    public CloudException(String message) {
        this(message, 0, null);
    }

    public CloudException(String message, Throwable cause) {
        this(message, 0, cause);
    }

    public CloudException(String message, int statusCode, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    /** The HTTP status the service answered with; 0 when no answer came. */
    public int getStatusCode() {
        return statusCode;
    }
}
