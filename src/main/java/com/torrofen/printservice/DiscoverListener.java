/*
 * Callback for the separate tasks of a wifi search. Each task reports its start, its printers and
 * its end under the task's name.
 */
package com.torrofen.printservice;

/**
 * Listens to the single search tasks of a wifi search: each task reports its start, each printer it
 * finds and its end; a start with a null name is the start of the whole search.
 */
public interface DiscoverListener {

	void onTaskStarted(String taskName);

	void onPrinterFound(PrinterBase printer);

	void onTaskFinished(String taskName);
}
