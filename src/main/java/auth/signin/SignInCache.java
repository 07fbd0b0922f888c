/*
 * Reads the stored default Google sign-in account from a private SharedPreferences file through a
 * process-wide instance. getSignInAccount first reads the default account key. It then reads the
 * entry stored under "googleSignInAccount:" plus that key and parses it. Every preference read
 * holds the instance's lock.
 */
package auth.signin;

import common.Preconditions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class SignInCache {
    private static SignInCache instance;
    /**
     * Guards creation of the single instance in getInstance.
     */
    private static final Lock instanceLock;
    /**
     * Serializes the preference reads made through getString.
     */
    private final Lock lock;
    private final android.content.SharedPreferences preferences;

    static {
        instanceLock = new ReentrantLock();
    }

    SignInCache(Context context) {
        lock = new ReentrantLock();
        preferences = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * The first call fixes the instance to the application context of the given context; later
     * contexts are only null-checked. The lock is released in finally even if construction throws.
     */
    public static SignInCache getInstance(Context ctx) {
        Preconditions.checkNotNull(ctx);
        instanceLock.lock();

        try {
            if (instance == null) {
                instance = new SignInCache(ctx.getApplicationContext());
            }

            var instance = SignInCache.instance;
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * For example, "googleSignInAccount" and "abc" give "googleSignInAccount:abc".
     */
    private static final String concatKey(String key1, String key2) {
        return key1 + ":" + key2;
    }

    public GoogleSignInAccount getSignInAccount() {
        // An absent or empty default key means no account, and the second lookup is skipped.
        var key = getString("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        var keyWithSuffix = getString(concatKey("googleSignInAccount", key));
        if (keyWithSuffix != null) {
            try {
                // A parse failure is swallowed and treated like a missing entry, so the method
                // returns null.
                var account = GoogleSignInAccount.F(keyWithSuffix);
                return account;
            } catch (JSONException err) {
                // fallthrough
            }
        }

        return null;
    }

    /**
     * Returns null when the key is not stored.
     */
    protected final String getString(String key) {
        lock.lock();

        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
