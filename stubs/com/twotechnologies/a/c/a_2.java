// Stand-in for the printer session class of the N5 handheld's device SDK (the SDK ships with the
// device and is served by no Maven repository). There is no device printer service to hand back,
// so ending the session has nothing to do.
package com.twotechnologies.a.c;

/** Printer session of the N5 handheld. */
public final class a_2 {

	private a_2() {
	}

	/** Ends the printing session, handing the printer back to the device. */
	public static void a() {
	}
}
