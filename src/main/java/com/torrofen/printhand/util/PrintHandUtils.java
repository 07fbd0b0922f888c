/*
 * Keeps an activity's title line. setTitle passes the title straight to the activity. update looks
 * up the ready printer through the application's printers manager and shows that printer's title
 * as the action bar subtitle. Nothing is cached, so update must be called again whenever the ready
 * printer changes.
 */
package com.torrofen.printhand.util;

import android.app.ActionBar;
import android.app.Activity;

import com.torrofen.printhand.App;
import com.torrofen.printservice.PrinterBase;

/**
 * The title line of an older screen: its title, and under it the printer the app prints to.
 */
public final class PrintHandUtils {

	private final Activity activity;

	private PrintHandUtils(Activity activity) {
		this.activity = activity;
	}

	/** Made with the screen; nothing is read before {@link #update}. */
	public static PrintHandUtils create(Activity activity) {
		return new PrintHandUtils(activity);
	}

	public void setTitle(String title) {
		activity.setTitle(title);
	}

	/** Shows the current printer's name under the title (nothing when there is none). */
	public void update() {
		ActionBar bar = activity.getActionBar();
		if (bar == null) {
			return;
		}
		// The cast requires the activity's application to be App; any other Application class
		// makes this line throw a ClassCastException.
		PrinterBase printer = ((App) activity.getApplication()).getPrintersManager().getReadyPrinter();
		bar.setSubtitle(printer != null ? printer.getTitle() : null);
	}
}
