package com.torrofen.printservice;

import java.util.Map;

/** Receives the printers and the settings a business or licence server gives. */
public interface LicenseCallback extends DiscoverCallback {

	/** A message of the server for the user. */
	void onMessage(String info);

	/** Settings the server sends. */
	void onParameters(Map parameters);
}
