/*
 * Marks a refused sign-in as a CloudException whose status is always 401 and which never has a
 * cause.
 */
package com.torrofen.cloudapi.exception;

/** The service refused the sign-in (no token, or one it no longer takes: HTTP 401). */
public class CloudAuthException extends CloudException {

    public CloudAuthException(String message) {
        super(message, 401, null);
    }
}
