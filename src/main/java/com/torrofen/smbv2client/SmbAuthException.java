/*
 * Final SmbException subtype, built from a message and a cause, that callers can catch separately.
 */
package com.torrofen.smbv2client;

public final class SmbAuthException extends SmbException {
    public SmbAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
