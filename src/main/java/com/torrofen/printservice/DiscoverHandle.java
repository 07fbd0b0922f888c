/*
 * Lets a caller run a search by address itself: start begins the search and destroy ends it.
 */
package com.torrofen.printservice;

/** A search by address that the caller starts or stops itself. */
public interface DiscoverHandle {

	void start();

	void destroy();
}
