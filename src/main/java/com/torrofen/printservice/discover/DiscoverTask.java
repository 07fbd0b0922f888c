/*
 * The common handle used to start, poll and stop any search.
 */
package com.torrofen.printservice.discover;

/** One running search for printers: started once, asked whether it still runs, stopped early. */
public interface DiscoverTask {

	void start();

	boolean isAlive();

	/** Stops the search; it still reports its end to its listener. */
	void destroy();
}
