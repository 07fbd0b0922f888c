/*
 * Callback for loading a printer's driver or transport: a start, progress values, then the result.
 */
package com.torrofen.printservice;

import com.torrofen.intentapi.Result;

/** Follows the loading of a printer's driver or transport. */
public interface DriverInstallListener {

	void onStart();

	void onProgress(int progress);

	void onFinish(Result result);
}
