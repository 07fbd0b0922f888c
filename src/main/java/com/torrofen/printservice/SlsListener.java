/*
 * Gets one call with no arguments after the SLS answer has been stored.
 */
package com.torrofen.printservice;

/** Told when the SLS answer (pages allowed, welcome text) was stored. */
public interface SlsListener {

	void onSlsUpdated();
}
