/*
 * Runs two account-chooser flows whose results come back through the host's onActivityResult and
 * must be passed to handleResult. signIn stores the scope in a static field that handleResult
 * reads; handleResult then fetches the token on a new thread and posts the (name, token) pair, or
 * null, to the UI thread. chooseAccount stores a callback that is handed the picked name directly,
 * with no token. Only one flow of each kind can be pending, since each new call replaces the
 * stored scope or callback.
 */
package com.torrofen.printhand.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.AccountUtils;

import logging.ErrorLogger;

/**
 * Signs in to a Google account for the older cloud printer screens through the system's account
 * manager (the build has no Google sign-in library): the user picks an account, then an access
 * token for the asked scope is fetched for it. The result is the pair (account name, token).
 */
public class GoogleAuthHelper {

    /** Request code of the account chooser started by {@link #signIn}. */
    public static final int REQUEST_SIGN_IN = 4712;

    /** Request code of the account chooser started by {@link #chooseAccount}. */
    public static final int REQUEST_CHOOSE_ACCOUNT = 4713;

    /**
     * Read by handleResult after the chooser returns and left in place afterwards, so it holds the
     * scope of the last signIn.
     */
    private static String pendingScope;
    /**
     * Cleared once handleResult takes it, so a repeated result delivers nothing.
     */
    private static AccountCallback pendingAccountCallback;

    /** Receives the Google account the user picked in {@link #chooseAccount}. */
    public interface AccountCallback {
        void onAccountSelected(String accountName);
    }

    /** Receives the outcome of a sign-in on the main thread: null when it failed. */
    public interface GoogleAuthCallback {
        void onTokens(Pair<String, String> tokens);
    }

    private GoogleAuthHelper() {
    }

    /** Shows the account chooser for Google accounts; its result comes to the fragment's onActivityResult. */
    public static void signIn(Fragment fragment, String scope) {
        pendingScope = scope;
        // Only accounts of the Google type are offered; the other arguments are left unset.
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{AccountUtils.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
        fragment.startActivityForResult(intent, REQUEST_SIGN_IN);
    }

    /** Shows the chooser of the device's Google accounts; the pick comes back through {@link #handleResult}. */
    public static void chooseAccount(Fragment fragment, AccountCallback callback) {
        pendingAccountCallback = callback;
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{AccountUtils.GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
        fragment.startActivityForResult(intent, REQUEST_CHOOSE_ACCOUNT);
    }

    /**
     * Takes the result of {@link #signIn} (or of {@link #chooseAccount}, whose callback gets the
     * account picked, if any): returns false for any other request; otherwise fetches
     * the token in the background and calls back on the activity's main thread (null when the user
     * cancelled or no token could be had).
     */
    public static boolean handleResult(int requestCode, Intent data, final Activity activity, final GoogleAuthCallback callback) {
        if (requestCode == REQUEST_CHOOSE_ACCOUNT) {
            AccountCallback accountCallback = pendingAccountCallback;
            pendingAccountCallback = null;
            // A cancelled chooser returns no data, so the account callback is not called; the
            // GoogleAuthCallback passed in is not used for this request at all.
            String picked = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
            if (accountCallback != null && picked != null) {
                accountCallback.onAccountSelected(picked);
            }
            return true;
        }
        if (requestCode != REQUEST_SIGN_IN) {
            return false;
        }
        // Without data the name is null, and the callback still runs later, with null.
        final String accountName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        final String scope = pendingScope;
        // Runs on a new thread because fetchToken blocks until the account manager answers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = accountName != null ? fetchToken(activity, accountName, scope) : null;
                final Pair<String, String> tokens = token != null ? new Pair<>(accountName, token) : null;
                // The callback always runs on the activity's UI thread, with or without a token.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onTokens(tokens);
                    }
                });
            }
        }).start();
        return true;
    }

    /** An access token of the named account for the cloud printers; null when none could be had. Blocks: call off the main thread. */
    public static String getToken(String accountName, Context context) {
        // Uses the cloud printers' fixed scope, not the one stored by signIn.
        return fetchToken(context, accountName, "https://www.googleapis.com/auth/cloudprint");
    }

    private static String fetchToken(Context context, String accountName, String scope) {
        try {
            AccountManager manager = AccountManager.get(context);
            // Only a Google-type account with exactly this name is used; if none is found, the
            // result is null.
            for (Account account : manager.getAccountsByType(AccountUtils.GOOGLE_ACCOUNT_TYPE)) {
                if (account.name.equals(accountName)) {
                    // With notifyAuthFailure false, an account that needs the user's consent
                    // returns a bundle holding an intent instead of a token, so the token read
                    // below is null. getResult blocks until the manager answers, and a null scope
                    // leaves just the "oauth2:" prefix.
                    Bundle result = manager.getAuthToken(account, "oauth2:" + (scope != null ? scope : ""),
                            null, false, null, null).getResult();
                    return result.getString(AccountManager.KEY_AUTHTOKEN);
                }
            }
        } catch (Exception e) {
            // Cancellation, authenticator and I/O failures all end here, and the method then
            // returns null.
            ErrorLogger.log(e);
        }
        return null;
    }
}
