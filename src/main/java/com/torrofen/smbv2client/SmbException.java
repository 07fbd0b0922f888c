/*
 * Checked base exception for the SMB client, built from a message with or without a cause.
 */
package com.torrofen.smbv2client;

public class SmbException extends Exception {

    public SmbException(String message) {
        super(message);
    }

    public SmbException(String message, Throwable cause) {
        super(message, cause);
    }
}
