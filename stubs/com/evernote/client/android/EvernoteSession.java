// Stand-in for the Evernote Android SDK's session (the SDK is not served by any Maven repository;
// the Evernote API, com.evernote:evernote-api, is). It keeps the session's sign-in state the way
// the SDK does, an authentication token stored in the app's preferences per service, so
// isLoggedIn, getAuthToken and logOut work. Signing in needs the SDK's OAuth screen and Evernote's
// server, which can't be had here: authenticate answers the calling fragment at once, as a sign-in
// the user cancelled (REQUEST_CODE_OAUTH, RESULT_CANCELED).
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

public final class EvernoteSession {

    /** The request code the sign-in's result comes back with. */
    public static final int REQUEST_CODE_OAUTH = 14390;

    public enum EvernoteService {
        SANDBOX,
        PRODUCTION
    }

    private static final String PREFERENCES = "evernote_session";
    private static final String KEY_TOKEN = "auth_token";

    private static EvernoteSession instance;

    private final SharedPreferences preferences;
    private final EvernoteService service;

    private EvernoteSession(Context context, EvernoteService service) {
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.service = service;
    }

    /** The app's one session; made on the first call, with that call's key and service. */
    public static synchronized EvernoteSession getInstance(Context context, String consumerKey,
            String consumerSecret, EvernoteService service) {
        // The consumer key and secret are ignored in this stub, unlike the SDK, which keeps them
        // for its OAuth sign-in.
        if (instance == null) {
            instance = new EvernoteSession(context, service);
        }
        return instance;
    }

    private String tokenKey() {
        return KEY_TOKEN + "_" + service.name();
    }

    /** The service the session signs in to. */
    public EvernoteService getService() {
        return service;
    }

    /** Makes the Evernote API clients of the signed-in user. */
    public ClientFactory getClientFactory() {
        return new ClientFactory(this);
    }

    public boolean isLoggedIn() {
        return getAuthToken() != null;
    }

    /** The signed-in user's authentication token, which the Evernote API's calls take; null when signed out. */
    public String getAuthToken() {
        return preferences.getString(tokenKey(), null);
    }

    /** Forgets the session's token; throws when nobody is signed in. */
    public void logOut(Context context) throws InvalidAuthenticationException {
        if (!isLoggedIn()) {
            throw new InvalidAuthenticationException("Tried to log out without a signed-in session");
        }
        preferences.edit().remove(tokenKey()).apply();
    }

    /**
     * Starts signing in. Without the SDK's OAuth screen and Evernote's server the sign-in can't
     * run, so the fragment gets the cancelled result right away.
     */
    public void authenticate(Activity activity, Fragment fragment) {
        fragment.onActivityResult(REQUEST_CODE_OAUTH, Activity.RESULT_CANCELED, null);
    }
}
