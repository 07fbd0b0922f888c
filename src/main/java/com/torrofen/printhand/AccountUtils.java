/*
 * Reads the device's accounts of one type from the system AccountManager and returns their names
 * in the order it lists them. A refused permission is turned into an empty list rather than an
 * error.
 */
package com.torrofen.printhand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The Google accounts of the device, as the older cloud printer screens list them. */
public class AccountUtils {

    /** The Google account type of the system's account manager. */
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /**
     * The class only has static helpers and is never instantiated.
     */
    private AccountUtils() {
    }

    /** The names of the device's Google accounts this app may see; empty when none or not allowed. */
    public static List<String> getGoogleAccounts(Context context) {
        List<String> names = new ArrayList<>();
        try {
            // An empty array, or a SecurityException thrown here, leaves the list empty; the
            // caller never gets null.
            Account[] accounts = AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
            for (Account account : accounts) {
                names.add(account.name);
            }
        } catch (SecurityException e) {
            // the accounts permission was refused: no account can be listed
        }
        return names;
    }
}
