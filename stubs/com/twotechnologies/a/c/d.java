// Stand-in for the printer status class of the N5 handheld's device SDK (the SDK ships with the
// device and is served by no Maven repository). Without the device's printer service there is no
// status to read, so the printer is taken as ready and the job goes on to the driver's transport,
// which reports a missing printer itself.
package com.twotechnologies.a.c;

/** Printer status of the N5 handheld. */
public final class d {

	private d() {
	}

	/** Whether the built-in printer is ready to take a job. */
	public static boolean g() {
		return true;
	}
}
