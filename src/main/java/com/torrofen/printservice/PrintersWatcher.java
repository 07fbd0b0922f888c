/*
 * Keeps a reference to the PrintersManager it was made for and has no other state or calls.
 */
package com.torrofen.printservice;

/** Belongs to one PrintersManager and follows its printers on its behalf. */
public class PrintersWatcher {

	private final PrintersManager manager;

	public PrintersWatcher(PrintersManager manager) {
		this.manager = manager;
	}
}
