/*
 * Extends the search callback with two steps a cloud account may need before its printers arrive:
 * showing an authorization intent and answering a challenge with a token.
 */
package com.torrofen.printservice;

import android.content.Intent;

/** Receives the printers of a cloud account; the account may first ask the user to authorize. */
public interface CloudSearchListener extends DiscoverCallback {

	/** The user must authorize the access: the intent shows the authorization. */
	void onAuthIntent(Intent intent);

	/** Answers a challenge of the cloud service (for example a token key) with the token. */
	String onChallenge(String challenge);

	/**
	 * requestAuthorization and getToken are second names that forward to onAuthIntent and
	 * onChallenge, so an implementation only writes those two.
	 */
	default void requestAuthorization(Intent intent) { onAuthIntent(intent); }

	default String getToken(String challenge) { return onChallenge(challenge); }
}
