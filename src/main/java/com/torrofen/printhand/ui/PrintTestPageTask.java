/*
 * Wraps one options fragment in a Runnable whose run passes it to
 * FragmentOptions.reloadDriverOptions, so a host can run that call as a task.
 */
package com.torrofen.printhand.ui;

/**
 * Prints the test page of the options screen's current printer (FragmentOptions' print-test row),
 * as a task its host runs in the background.
 */
class PrintTestPageTask implements Runnable {

	private final FragmentOptions fragment;

	PrintTestPageTask(FragmentOptions fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		FragmentOptions.reloadDriverOptions(fragment);
	}
}
