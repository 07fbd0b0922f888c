/*
 * Holds the SugarSync sign-in and the token cache that other SugarSync code reads. The dialog's OK
 * starts signIn on a new thread, which posts an XML app-authorization request. On success it
 * stores the answer's Location header as the refresh token and drops any cached access token.
 * TokenStore.getAccessToken then returns the cached access token or posts a token request with the
 * refresh token, caching the new token and its parsed expiration in the same cloud preferences.
 * baseUrl and escape serve both requests.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.hammermill.premium.R;
import com.torrofen.printhand.ui.HostActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import app.util2.PreferencesKt;
import logging.ErrorLogger;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The older SugarSync source's sign-in: asks for the user's e-mail and password, gets a refresh
 * token for them from SugarSync's app-authorization call and keeps it in the cloud settings
 * ("SugarSyncRefreshToken"). The handler set with {@link #setHandler} hears the end: what 0 (not
 * signed in: cancelled), 1 (signed in) or 2 (failed: arg1 a string resource, obj the detail; or
 * arg1 0 and obj the whole message).
 * <p>
 * SugarSync's web API is the app's own client here: its address is the cloud setting
 * "host:api.sugarsync.com" (a base URL), by default SugarSync's; the app's keys are the cloud
 * settings "sugarsync_access_key_id", "sugarsync_private_access_key" and "sugarsync_app_id".
 */
public class DialogFragmentSugarSyncAuth extends DialogFragment {

    /**
     * Used when the setting is missing or empty.
     */
    static final String DEFAULT_BASE_URL = "https://api.sugarsync.com";
    /**
     * The content type of both XML request bodies.
     */
    static final MediaType XML = MediaType.get("application/xml; charset=UTF-8");

    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** The base URL of SugarSync's web API: the "host:api.sugarsync.com" setting or SugarSync's own. */
    public static String baseUrl(Context context) {
        String base = PreferencesKt.getCloudPreferences(context).getString("host:api.sugarsync.com", null);
        if (base == null || base.length() == 0) {
            return DEFAULT_BASE_URL;
        }
        // One trailing slash is dropped, so appending "/authorization" never gives a double slash.
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    static String escape(String text) {
        // & is replaced first so the entities added after it are not escaped again; for example,
        // "a<b&c" becomes "a&lt;b&amp;c", and null becomes an empty element.
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private void send(int what, int arg1, Object obj) {
        if (handler != null) {
            // Called from the sign-in thread; the message runs on the handler's looper.
            handler.sendMessage(Message.obtain(handler, what, arg1, 0, obj));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireActivity();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        final EditText email = new EditText(context);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setHint("E-mail");
        layout.addView(email);
        final EditText password = new EditText(context);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setHint("Password");
        layout.addView(password);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.sugarsync)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // signIn gets the application context, which its thread uses to read and
                        // write the cloud preferences.
                        signIn(context.getApplicationContext(), email.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button reports a cancel; closing the dialog with back or a
                        // touch outside sends nothing.
                        send(0, 0, null);
                    }
                })
                .create();
    }

    private void signIn(final Context context, final String user, final String password) {
        if (getActivity() instanceof HostActivity) {
            ((HostActivity) getActivity()).showProgress();
        }
        new Thread() {
            @Override
            public void run() {
                // A fresh client for this one call.
                OkHttpClient client = new OkHttpClient();
                SharedPreferences preferences = PreferencesKt.getCloudPreferences(context);
                // The user's fields and the app keys from the cloud settings are all escaped; a
                // missing key is sent as an empty element.
                String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><appAuthorization>"
                        + "<username>" + escape(user) + "</username>"
                        + "<password>" + escape(password) + "</password>"
                        + "<application>" + escape(preferences.getString("sugarsync_app_id", "")) + "</application>"
                        + "<accessKeyId>" + escape(preferences.getString("sugarsync_access_key_id", "")) + "</accessKeyId>"
                        + "<privateAccessKey>" + escape(preferences.getString("sugarsync_private_access_key", "")) + "</privateAccessKey>"
                        + "</appAuthorization>";
                Request request = new Request.Builder().url(baseUrl(context) + "/app-authorization")
                        .post(RequestBody.create(body, XML)).build();
                try (Response response = client.newCall(request).execute()) {
                    // The refresh token comes from the Location header of a successful answer, not
                    // from the body.
                    String refreshToken = response.header("Location");
                    if (response.isSuccessful() && refreshToken != null) {
                        // Removing the cached access token and its expiration makes the next
                        // getAccessToken ask for a new one with this refresh token.
                        preferences.edit().putString("SugarSyncRefreshToken", refreshToken)
                                .remove("SugarSyncAccessToken").remove("SugarSyncExpiration").apply();
                        send(1, 0, null);
                    } else if (response.code() == 401) {
                        send(2, R.string.authorization_failed_or_network_error, null);
                    } else {
                        send(2, R.string.http_error, response.code() + " " + response.message());
                    }
                } catch (IOException e) {
                    ErrorLogger.log(e);
                    // A network failure sends the generic authorization message, with the
                    // exception's text as detail.
                    send(2, R.string.authorization_failed_or_network_error, e.getMessage());
                }
            }
        }.start();
    }

    /**
     * The access token of SugarSync's calls (the value of their Authorization header), made from the
     * stored refresh token and kept until it expires. A failure leaves {@link #failed} set, with a
     * string resource and the server's answer.
     */
    public static class TokenStore {

        private final Context context;
        private final OkHttpClient client;

        /**
         * Set only when getAccessToken fails and never cleared; a null token with failed still
         * false means no refresh token is stored.
         */
        public boolean failed;
        public int errorResId;
        public String errorBody;

        public TokenStore(Context context, OkHttpClient client) {
            // Keeps the application context when there is one, falling back to the given context.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.client = client;
        }

        /** The access token, or null when there is no sign-in or the token can't be had. */
        public String getAccessToken() {
            SharedPreferences preferences = PreferencesKt.getCloudPreferences(context);
            String accessToken = preferences.getString("SugarSyncAccessToken", null);
            // A missing expiration reads as 0, so its token is never reused. Example: with 30
            // seconds left, the one-minute margin fails and a new token is requested.
            long expiration = preferences.getLong("SugarSyncExpiration", 0);
            // A minute's margin, so a token does not expire on the way.
            if (accessToken != null && expiration - 60000 > System.currentTimeMillis()) {
                return accessToken;
            }
            String refreshToken = preferences.getString("SugarSyncRefreshToken", null);
            // With no sign-in stored, null is returned without setting failed.
            if (refreshToken == null) {
                return null;
            }
            // The same app keys as the sign-in, plus the stored refresh token.
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><tokenAuthRequest>"
                    + "<accessKeyId>" + escape(preferences.getString("sugarsync_access_key_id", "")) + "</accessKeyId>"
                    + "<privateAccessKey>" + escape(preferences.getString("sugarsync_private_access_key", "")) + "</privateAccessKey>"
                    + "<refreshToken>" + escape(refreshToken) + "</refreshToken>"
                    + "</tokenAuthRequest>";
            Request request = new Request.Builder().url(baseUrl(context) + "/authorization")
                    .post(RequestBody.create(body, XML)).build();
            try (Response response = client.newCall(request).execute()) {
                String token = response.header("Location");
                // The body is read before the check because it holds the expiration.
                String answer = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful() || token == null) {
                    failed = true;
                    // 401 maps to the authorization message and anything else to the HTTP error,
                    // with the code and message kept as detail.
                    errorResId = response.code() == 401 ? R.string.authorization_failed_or_network_error : R.string.http_error;
                    errorBody = response.code() + " " + response.message();
                    return null;
                }
                // The new token and its expiration replace the cached pair.
                preferences.edit().putString("SugarSyncAccessToken", token)
                        .putLong("SugarSyncExpiration", parseExpiration(answer)).apply();
                return token;
            } catch (IOException e) {
                ErrorLogger.log(e);
                failed = true;
                errorResId = R.string.authorization_failed_or_network_error;
                errorBody = e.getMessage();
                return null;
            }
        }

        /** The expiration date of the answer (&lt;expiration&gt;2013-01-01T12:00:00.000-08:00&lt;/expiration&gt;); an hour from now without one. */
        static long parseExpiration(String answer) {
            // Takes the first expiration element; a missing or misplaced end tag falls back to an
            // hour.
            int start = answer.indexOf("<expiration>");
            int end = answer.indexOf("</expiration>");
            if (start >= 0 && end > start) {
                String date = answer.substring(start + "<expiration>".length(), end).trim();
                try {
                    // XXX accepts offsets such as -08:00 or Z, so a time with offset -08:00 is
                    // eight hours later in UTC.
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(date).getTime();
                } catch (ParseException e) {
                    // A date in another form is logged and falls back to an hour from now.
                    ErrorLogger.log(e);
                }
            }
            // 3600000 ms is one hour.
            return System.currentTimeMillis() + 3600000L;
        }
    }
}
