/*
 * Names the kinds of print content (DEFAULT, FILES, IMAGES), each of which gets its own context in
 * a driver.
 */
package com.torrofen.printservice;

/** What is being printed; each driver keeps one printer context per type. */
public enum ContextType {
	DEFAULT,
	FILES,
	IMAGES
}
