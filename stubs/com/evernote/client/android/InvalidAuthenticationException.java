// Stand-in for the Evernote Android SDK's exception (the SDK is not served by any Maven
// repository): thrown by EvernoteSession.logOut when there is no signed-in session.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {

    public InvalidAuthenticationException(String message) {
        super(message);
    }
}
