/*
 * Exchanges the stored refresh token of the cloud account for an access token, using a new
 * OkHttpClient on each call and the client id from the app resources.
 */
package com.torrofen.printservice.util;

import com.torrofen.printhand.GoogleDrivePickerActivity;
import com.torrofen.printservice.R;

import okhttp3.OkHttpClient;

/** Text the cloud search is asked for. */
public final class TextUtils {

	private TextUtils() {
	}

	/**
	 * Turns the stored refresh token of the cloud account into an access token (the OAuth refresh of
	 * the app's Google sign-in).
	 * @return the access token, or null when the refresh failed
	 */
	public static String convert(String refreshToken) {
		// The one-slot array lets the lambda store the token; null is returned when the refresh
		// reports failure.
		final String[] accessToken = new String[1];
		boolean ok = GoogleDrivePickerActivity.GoogleOAuth.INSTANCE.refreshAccessToken(new OkHttpClient(),
				MemoryUtils.context.getString(R.string.google_drive_client_id), refreshToken, token -> {
					accessToken[0] = token;
					return kotlin.Unit.INSTANCE;
				});
		return ok ? accessToken[0] : null;
	}
}
