/*
 * Runs a Google sign-in through a picker activity, reads the tokens it leaves in the cloud
 * preferences, and renews access tokens over the network. startSignIn records the requested scope
 * in a static field and starts the Drive or Gmail picker. handleResult must follow it, because
 * that field alone decides which pair of preference keys is read. fetchAccessToken does not use
 * the field: it tells Gmail from Drive by matching the refresh token against the stored Gmail one,
 * and writes the renewed token back to the keys the picker filled.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;
import com.torrofen.printhand.GmailPickerActivity;
import com.torrofen.printhand.GoogleDrivePickerActivity;

import app.net.HostSettingsKt;
import app.util2.PreferencesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.OkHttpClient;

/**
 * Google sign-in of the older Google Drive and Gmail screens, joined to the pickers' own: signing
 * in opens the Google Drive picker (Drive's scope) or the Gmail picker (Gmail's scope), which run
 * Google's OAuth sign-in and keep the tokens in the cloud settings ("google_drive_access_token" /
 * "google_drive_refresh_token", "gmail_access_token" / "gmail_refresh_token"); coming back, the
 * screen gets those tokens. Access tokens are renewed from a refresh token with the pickers' OAuth
 * client (GoogleDrivePickerActivity.GoogleOAuth) and the client id the token was issued to.
 */
public final class GoogleAuth {

	/** Request code of the picker started by {@link #startSignIn}. */
	public static final int REQUEST_SIGN_IN = 4714;

	private static final String GMAIL_SCOPE = "https://www.googleapis.com/auth/gmail.readonly";

	/** Hears the tokens of a finished sign-in: (access token, refresh token). */
	public interface AuthCallback {
		void onResult(Pair<String, String> tokens);
	}

	/**
	 * Set by startSignIn and read by handleResult, and shared by every caller in the process.
	 * While it is null, as before any sign-in has started in this process, handleResult reads the
	 * Drive keys.
	 */
	private static String pendingScope;

	private GoogleAuth() {
	}

	private static boolean isGmail(String scope) {
		// A prefix test, so a null scope or any non-Gmail scope, such as a Drive one, selects the
		// Drive picker and the Drive keys.
		return scope != null && scope.startsWith("https://www.googleapis.com/auth/gmail");
	}

	/** Opens the picker that signs in for {@code scope}; the fragment's onActivityResult hears the end. */
	public static void startSignIn(Fragment fragment, String scope) {
		pendingScope = scope;
		Class<?> picker = isGmail(scope) ? GmailPickerActivity.class : GoogleDrivePickerActivity.class;
		fragment.startActivityForResult(new Intent(fragment.requireContext(), picker), REQUEST_SIGN_IN);
	}

	/**
	 * Takes the end of {@link #startSignIn}: when it is that request and the picker left a signed-in
	 * account, returns true and hands (access token, refresh token) to the callback on the main
	 * thread, after the caller's own reaction to the true answer. Otherwise (another request, or no
	 * sign-in) returns false and the callback is not called.
	 */
	public static boolean handleResult(int requestCode, Intent data, Activity activity, final AuthCallback callback) {
		if (requestCode != REQUEST_SIGN_IN) {
			return false;
		}
		SharedPreferences preferences = PreferencesKt.getCloudPreferences(activity);
		boolean gmail = isGmail(pendingScope);
		final String accessToken = preferences.getString(gmail ? "gmail_access_token" : "google_drive_access_token", null);
		final String refreshToken = preferences.getString(gmail ? "gmail_refresh_token" : "google_drive_refresh_token", null);
		// A sign-in that left either token unset reports false even though the request code
		// matched.
		if (accessToken == null || refreshToken == null) {
			return false;
		}
		// Posting to the main looper's queue defers the callback past the current message. When
		// this runs on the main thread, as onActivityResult does, the caller's code after the true
		// return runs first.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(new Pair<>(accessToken, refreshToken));
			}
		});
		return true;
	}

	/** The same as {@link #handleResult}. */
	public static boolean handleActivityResult(int requestCode, Intent data, Activity activity, AuthCallback callback) {
		return handleResult(requestCode, data, activity, callback);
	}

	/**
	 * A new access token from {@code refreshToken}, or null when none can be had. Blocks on the
	 * network: call off the main thread. The Gmail picker's refresh token is renewed with the Gmail
	 * client id, any other with the Google Drive one; the picker's stored access token is updated too.
	 */
	public static String fetchAccessToken(String refreshToken, Context context) {
		if (refreshToken == null) {
			return null;
		}
		final SharedPreferences preferences = PreferencesKt.getCloudPreferences(context);
		// Which picker issued the token is inferred by equality with the stored Gmail refresh
		// token. A token matching neither is treated as a Drive one and renewed with the Drive
		// client id.
		final boolean gmail = refreshToken.equals(preferences.getString("gmail_refresh_token", null));
		String clientId = context.getString(gmail ? R.string.gmail_client_id : R.string.google_drive_client_id);
		OkHttpClient client = HostSettingsKt.withHostSettings(new OkHttpClient.Builder(), context).build();
		// A one-element array lets the anonymous callback below hand back the new token, since
		// inner classes may only capture effectively final locals.
		final String[] token = new String[1];
		boolean ok = GoogleDrivePickerActivity.GoogleOAuth.INSTANCE.refreshAccessToken(client, clientId, refreshToken,
				new Function1<String, Unit>() {
					@Override
					public Unit invoke(String accessToken) {
						token[0] = accessToken;
						// apply writes asynchronously, so the token may reach disk after this
						// method returns, though the in-memory preferences already hold it.
						preferences.edit().putString(gmail ? "gmail_access_token" : "google_drive_access_token", accessToken).apply();
						return Unit.INSTANCE;
					}
				});
		// When refreshAccessToken reports failure the result is null, whatever the callback
		// stored.
		return ok ? token[0] : null;
	}
}
