/*
 * Holds compile-time constants. Because they are static final booleans, any code that branches on
 * them is fixed for each build.
 */
package com.torrofen.printhand;

/**
 * Switches fixed when the app is built. This build opens web links from the help pages in the
 * device's browser (in-app browsing off).
 */
public final class BuildFlags {

	private BuildFlags() {
	}

	/** Web links open inside the app's own web view. */
	public static final boolean inAppBrowsing = false;

	/** The same for the builds with the other help pages. */
	public static final boolean inAppBrowsingAlt = false;
}
