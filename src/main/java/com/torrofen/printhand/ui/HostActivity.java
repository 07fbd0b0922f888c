/*
 * Base activity for the older screens. It keeps a single progress dialog with its cancel listener,
 * shows alert dialogs only while the activity is alive, and turns title-bar actions into
 * action-bar menu items. installLibrary blocks a worker thread on a latch until the app's file
 * manager reports the end of a pack load. Many public fields are flags that subclasses and other
 * screens set and read; this class itself only reads suppressTitle and toolbarActions.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.hammermill.premium.R;
import com.torrofen.printservice.ContextType;

/**
 * Base of the legacy screens: one progress dialog at a time (with an optional cancel button),
 * error and message dialogs, and the title bar.
 */
public abstract class HostActivity extends FragmentActivity {

	/** Set until the splash screen has made its one billing check of the run. */
	public static boolean checkBillingOnStart = true;

	public interface CancelListener {
		void cancel();
	}

	/** What the screen prints (files, images or anything else); the printer's options follow it. */
	public ContextType contextType = ContextType.DEFAULT;

	/** Set by the older screens that show one source's details or the main list. */
	protected boolean isDetailsScreen;
	protected boolean isMainScreen;
	/** Cleared by the older screens that show no printer bar or menu of their own (the drivers browser). */
	protected boolean baseFeatureEnabled = true;

	private ProgressDialog progressDialog;
	private String progressMessage;
	private CancelListener cancelListener;
	private TitleBar titleBar;

	/** The listener is called by the cancel button of the next progress dialog shown. */
	public void setCancelListener(CancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void showProgress() {
		showProgress(getString(R.string.processing));
	}

	public void showProgress(String message) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		progressMessage = message;
		// The dialog is built once and reused for later messages. The cancel button is added only
		// when the dialog is built, so a listener set while a dialog is showing gets no button
		// until hideProgress and a new dialog.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			// Back and outside touches do not close the dialog. Only hideProgress or the optional
			// cancel button does.
			progressDialog.setCancelable(false);
			// The listener is captured when the dialog is built, so hideProgress clearing the
			// field does not stop the button from calling it.
			CancelListener listener = cancelListener;
			if (listener != null) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
					// The dialog is dismissed first. hideProgress also clears cancelListener, but
					// the captured listener still runs.
					hideProgress();
					listener.cancel();
				});
			}
		}
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	/** Shows the percentage done after the progress message. */
	public void updateProgress(int percent) {
		if (progressDialog != null) {
			// Builds on the message last given to showProgress: a message M and 40 give "M 40%".
			// Without a dialog it does nothing.
			progressDialog.setMessage(progressMessage + " " + percent + "%");
		}
	}

	/** Shows that page {@code pageNum} (1-based) of the job being printed has started. */
	public void updatePage(int pageNum) {
		// Goes through showProgress, so it reopens the dialog if it was hidden and replaces
		// progressMessage, which later updateProgress calls build on.
		showProgress(getString(R.string.printingPage, pageNum));
	}

	/** Shows how far page {@code pageNum} (1-based) of the job being printed has got. */
	public void updatePageProgress(int pageNum, int percent) {
		showProgress(getString(R.string.printingPageProgress, pageNum, percent));
	}

	/** Whether the job's data is being sent to the printer right now (between its start and end of sending). */
	protected boolean jobSending;

	/** Called by the print job's listeners when the job starts ({@code true}) and ends ({@code false}) sending to the printer. */
	public void setJobState(boolean sending) {
		jobSending = sending;
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Clearing the listener means each progress dialog needs its own setCancelListener call
		// before it is shown.
		cancelListener = null;
	}

	public void showError(String message) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public void showMessage(String message) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** The error dialog with its title given. */
	public void showError(int titleId, String message) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public void showMessage(int messageId) {
		showMessage(getString(messageId));
	}

	/**
	 * Asks the user to get the device online: the first button (wifiLabelId) runs wifiListener, the
	 * second (mobileLabelId) runs mobileListener and is left out when that is null (a device without
	 * mobile data); a cancel button closes the dialog.
	 */
	public void showConnectionDialog(int messageId, DialogInterface.OnClickListener wifiListener,
			DialogInterface.OnClickListener mobileListener, int wifiLabelId, int mobileLabelId, boolean cancelable) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(messageId)
				.setCancelable(cancelable)
				.setPositiveButton(wifiLabelId, wifiListener)
				.setNegativeButton(R.string.cancel, null);
		if (mobileListener != null) {
			builder.setNeutralButton(mobileLabelId, mobileListener);
		}
		builder.show();
	}

	/**
	 * Installs the library pack a libraries list key names (its first "|" field is the pack id of the
	 * app's LibraryManager) and waits until the pack is unpacked; call it off the main thread, where
	 * the manager reports. The built packs come in one build per processor family, so an update or a
	 * request for the alternative build installs that same pack again.
	 * @throws Exception when the pack could not be installed
	 */
	public void installLibrary(String key, boolean isUpdate, boolean useAlt) throws Exception {
		// Only the text before the first "|" is used, so "a|b" gives "a". A key without "|" is
		// used whole.
		String libId = key.split("\\|")[0];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// A one-element array lets the lambda store the outcome. countDown before await returns
		// makes that write visible to this thread.
		final boolean[] installed = new boolean[1];
		((com.torrofen.printhand.App) getApplicationContext()).getFileManager().load(libId, (percent, success) -> {
			// A report may carry a percentage, a final result, or both. Only a non-null success
			// ends the wait.
			if (percent != null) {
				updateProgress(percent);
			}
			if (success != null) {
				installed[0] = success;
				done.countDown();
			}
			return kotlin.Unit.INSTANCE;
		});
		// Waits with no timeout until a final result arrives.
		done.await();
		if (!installed[0]) {
			throw new Exception(getString(R.string.library_pack_installation_error));
		}
	}

	/**
	 * Shows what went wrong in a driver setup, a search or a print the older engine reported: the
	 * setup error text followed by the detail of the result's type, if it has one.
	 */
	public void showResult(com.torrofen.intentapi.Result result) {
		String message = getString(R.string.driver_setup_error_text);
		// With no result or no type, only the setup error text is shown. An empty detail is also
		// left out.
		String detail = result != null && result.getType() != null ? result.getType().getMessage() : null;
		if (detail != null && detail.length() > 0) {
			message += "\n\n" + detail;
		}
		showError(message);
	}

	/** Set by a screen before its setContentView when it shows no window title. */
	protected boolean suppressTitle;

	/** Set while a screen runs a long operation; option lists are then not torn down under it. */
	public boolean busy;

	/** The screen's name in the older screens' bookkeeping, and whether it is a top screen (no way back up). */
	protected String screenName;
	protected boolean rootScreen = true;

	/** Set by the screens laid out for a phone (the options open on a screen of their own). */
	protected boolean phoneMode;
	/** Cleared by the screens that show no menu of their own. */
	protected boolean showMenu = true;

	/** Runs a task of the screen (a test print ...) off the main thread; it reports back through its own handler. */
	public void runAction(Runnable action) {
		// Each call starts a new thread, which is not tied to the activity's lifecycle.
		new Thread(action, "HostActivity action").start();
	}

	/** Public, so the older options screens can make their host read its options again. */
	@Override
	public void onResume() {
		super.onResume();
	}

	/** An action of the title bar: its icon, its title and what it does. */
	private static final class ToolbarAction {
		final int iconId;
		final int titleId;
		final android.view.View.OnClickListener listener;

		ToolbarAction(int iconId, int titleId, android.view.View.OnClickListener listener) {
			this.iconId = iconId;
			this.titleId = titleId;
			this.listener = listener;
		}
	}

	private final java.util.List<ToolbarAction> toolbarActions = new java.util.ArrayList<ToolbarAction>();

	/** The title bar's actions (icon, title, listener) as menu items shown in the action bar. */
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Actions are added every time the menu is built, in the order they were registered. The
		// menu shows if the superclass wants it or any action exists.
		boolean shown = super.onCreateOptionsMenu(menu);
		for (final ToolbarAction action : toolbarActions) {
			android.view.MenuItem item = menu.add(action.titleId);
			item.setIcon(action.iconId);
			item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setOnMenuItemClickListener(menuItem -> {
				// The listener gets a null View, since a menu item has no view to pass.
				action.listener.onClick(null);
				return true;
			});
		}
		return shown || !toolbarActions.isEmpty();
	}

	/** The action bar's up button goes back. */
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setContentView(int layoutResID) {
		hideTitleIfSuppressed();
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(android.view.View view) {
		hideTitleIfSuppressed();
		super.setContentView(view);
	}

	private void hideTitleIfSuppressed() {
		// Only the platform action bar from getActionBar is consulted. Without one, nothing is
		// hidden.
		if (suppressTitle && getActionBar() != null) {
			getActionBar().hide();
		}
	}

	/**
	 * Called when the printer's options changed outside the screen (a licence check passed); a
	 * screen that shows or uses the options reads them again.
	 */
	public void onOptionsChanged() {
	}

	public TitleBar getTitleBar() {
		// Created lazily and reused, so all callers share one TitleBar per activity.
		if (titleBar == null) {
			titleBar = new TitleBar();
		}
		return titleBar;
	}

	/** The screen's title line. */
	public class TitleBar {
		public void setTitle(CharSequence title) {
			HostActivity.this.setTitle(title);
		}

		/** Adds an action (an icon button, its title for accessibility) that calls the listener. */
		public void addToolbarAction(int iconId, int titleId, android.view.View.OnClickListener listener) {
			toolbarActions.add(new ToolbarAction(iconId, titleId, listener));
			// Rebuilding the menu runs onCreateOptionsMenu again with the longer list.
			invalidateOptionsMenu();
		}

		/** Height in pixels of the title bar (the action bar; 0 without one). */
		public int getHeight() {
			return getActionBar() != null ? getActionBar().getHeight() : 0;
		}

		/** Opens the printers screen to set up or choose a printer ({@code printer}, when given, is the one meant). */
		public void showPrinterSetup(com.torrofen.printservice.PrinterBase printer, boolean replace) {
			ActivityPrinter.start(HostActivity.this);
		}

		/** Shows (or hides) the up button, which goes back. */
		public void setBackEnabled(boolean enabled) {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(enabled);
			}
		}
	}
}
