/*
 * Callback of a printer search. It gets onStart, then onPrintersFound with the full list after
 * each change, then onFinish with the result.
 */
package com.torrofen.printservice;

import com.torrofen.intentapi.Result;

import java.util.List;

/** Receives the printers a search finds: once at the start, after each change of the list, once at the end. */
public interface DiscoverCallback {

	void onStart();

	/** The whole list of printers found so far. */
	void onPrintersFound(List<PrinterBase> printers);

	void onFinish(Result result);

	/**
	 * A second name that only forwards to onFinish.
	 */
	default void onFinished(Result result) { onFinish(result); }
}
