/*
 * Checked exception for mail failures that carries a permanent flag; the message-only and cause
 * constructors leave it false, while the boolean constructor and setPermanent set it.
 */
package com.torrofen.printhand.mail;

public class MessagingException extends Exception {
    boolean permanent;

    public MessagingException(String message) {
        super(message);
        this.permanent = false;
    }

    public MessagingException(String message, Throwable exception) {
        super(message, exception);
        this.permanent = false;
    }

    public MessagingException(String message, boolean permanent) {
        super(message);
        this.permanent = false;
        this.permanent = permanent;
    }

    public void setPermanent(boolean b) {
        this.permanent = b;
    }
}
