/*
 * Provides the app's common screen base: onCreate installs the splash screen, edge-to-edge bars
 * and a PrinterBarHelper, and the class offers shared progress, error, about and support dialogs
 * plus inset helpers. Progress dialogs are keyed by string. The public showProgress,
 * updateProgress and hideProgress calls post to the UI thread. There one dialog is shown, later
 * keys wait in an insertion-ordered queue, and each dismissal promotes the oldest waiting one.
 * Error dialogs turn a status and a PrintResult code into text, append a hint picked from that
 * text, and can offer to send a report.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.core.splashscreen.SplashScreen;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.printing.PrintResult;
import app.ui.PrinterBarHelper;

import com.torrofen.printhand.App;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.hammermill.premium.R;

/**
 * The progress fields below are read and written only on the UI thread: the private progress
 * methods are reached through runOnUiThread lambdas or dialog button clicks.
 */
public abstract class BaseActivity extends AppCompatActivity {
	
	/**
	 * Created in onCreate after super.onCreate, so it is null before that; PrinterOptionsFragment
	 * uses it through getHelper to open the printer list.
	 */
	PrinterBarHelper helper;
	/**
	 * The visible progress dialog, or null when none is shown; a new dialog is queued instead of
	 * shown while this is non-null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Key of the visible dialog, reset to "" when the queue empties.
	 */
	private String progressKey = "";
	/**
	 * Set once the user cancels, so later updateProgress calls keep the cancelling text on screen.
	 */
	private boolean progressLocked = false;
	/**
	 * Hidden dialogs by key in arrival order, so the oldest is promoted first; putting an existing
	 * key replaces its dialog but keeps its place in the order.
	 */
	private final LinkedHashMap pendingDialogs = new LinkedHashMap();
	
	/**
	 * The int read from printResult.pageCount picks the text: 1, 2, 3, 8, 9, 10, 11 and 13 map to
	 * their own string resources (10 to the printer-off text), and any other value, 0 included,
	 * falls back to printResult.message unchanged.
	 */
	public static String getErrorMessage(Context activity, PrintResult printResult) {
		int n = printResult.pageCount;
		int id = 0;
		if (n != 1) {
			if (n != 2) {
				if (n != 3) {
					if (n != 13) {
						switch (n) {
							case 8: id = R.string.error_code_8;
								break;
							case 9: id = R.string.error_code_9;
								break;
							case 10: id = R.string.printer_is_off;
								break;
							case 11: id = R.string.error_code_11;
								break;
						}
					} else {
						id = R.string.error_code_13;
					}
				} else {
					id = R.string.error_code_3;
				}
			} else {
				id = R.string.error_code_2;
			}
		} else {
			id = R.string.error_code_1;
		}
		if (id != 0) {
			return activity.getString(id);
		} else {
			return printResult.message;
		}
	}
	
	/**
	 * Status 0, 1 and 2 get a title; any other status yields "", so the error text then starts
	 * with the blank-line separator.
	 */
	private static String getStatusText(Activity activity, int status) {
		int textId = 0;
		switch (status) {
			case 0: textId = R.string.status_text_0;
				break;
			case 1: textId = R.string.status_text_1;
				break;
			case 2: textId = R.string.status_text_2;
				break;
		}
		if (textId != 0) {
			return activity.getString(textId);
		} else {
			return "";
		}
	}
	
	/**
	 * Tests run in order and the first match wins, so a message holding both "ECONNREFUSED" and
	 * "failed to connect to" gets the connection-refused hint; with no match the default hint is
	 * still appended. The last two tests also compare against localized strings, so translated
	 * error texts are matched too.
	 */
	private static String appendErrorHint(Activity activity, String message) {
		int hintId = R.string.hint_default;
		if (message.contains("wifi p2p disabled")) {
			hintId = R.string.hint_wifi_p2p_disabled;
		} else if (message.contains("ECONNREFUSED")) {
			hintId = R.string.hint_connection_refused;
		} else if (message.contains("ECONNRESET")) {
			hintId = R.string.hint_connection_reset;
		} else if (message.contains("EPIPE")) {
			hintId = R.string.hint_broken_pipe;
		} else if (message.contains("EADDRNOTAVAIL")) {
			hintId = R.string.hint_address_not_available;
		} else if (message.contains("EHOSTUNREACH")) {
			hintId = R.string.hint_host_unreachable;
		} else if (message.contains("Access is denied")) {
			hintId = R.string.hint_access_denied;
		} else if (message.contains("Out of memory")) {
			hintId = R.string.hint_out_of_memory;
		} else if (message.contains("Go to the Outlook.com options page to enable POP")) {
			hintId = R.string.hint_enable_pop;
		} else if (message.contains("failed to connect to")) {
			hintId = R.string.hint_failed_to_connect;
		} else if (message.contains("read failed, socket might closed")) {
			hintId = R.string.hint_socket_closed;
		} else if (message.contains(activity.getString(R.string.known_error))) {
			hintId = R.string.hint_known_error;
		} else if (message.contains("Printer is off") || message.contains(activity.getString(R.string.printer_is_off))) {
			hintId = R.string.hint_printer_off;
		}
		return message + "\n\n" + activity.getString(hintId);
	}
	
	private void dismissProgress(String key) {
		// Dismiss the current progress dialog when key matches, then show the next queued dialog if one exists.
		if (!isFinishing() && !isDestroyed()) {
			// A key that is not the visible one only drops its queued dialog; an unknown key
			// changes nothing.
			if (progressDialog != null && progressKey.equals(key)) {
				progressDialog.dismiss();
				// The iterator's first entry is the oldest queued dialog.
				Iterator it = pendingDialogs.entrySet().iterator();
				if (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					it.remove();
					progressDialog = (ProgressDialog) entry.getValue();
					progressKey = (String) entry.getKey();
					// A promoted dialog starts unlocked because the lock belonged to the cancelled
					// dialog.
					progressLocked = false;
					progressDialog.show();
					return;
				} else {
					progressDialog = null;
					progressKey = "";
					progressLocked = false;
				}
			} else {
				pendingDialogs.remove(key);
			}
		}
	}
	
	/**
	 * Runs from the neutral button, whose press closes the tapped dialog; the replacement keeps
	 * the same progressKey, so the caller's later hideProgress(key) closes the cancelling dialog
	 * and promotes the queue as usual.
	 */
	private void onProgressCancel(Runnable action, DialogInterface dialog, int which) {
		// Replace the cancelable dialog with a non-cancelable one.
		//      Lock the progress so updateProgressMessage() will not change the current dialog message.
		ProgressDialog sureDialog = new ProgressDialog(this);
		sureDialog.setIndeterminate(true);
		sureDialog.setCancelable(false);
		sureDialog.setMessage(getString(R.string.cancelling));
		sureDialog.show();
		// Set before action runs: a hideProgress called inside the action on the UI thread runs at
		// once and must find this dialog.
		progressDialog = sureDialog;
		progressLocked = true;
		action.run();
	}
	
	private void showProgressDialog(String message, Runnable action, String key) {
		// Queue progress dialogs by key.
		//      Show the first dialog immediately, keep later dialogs hidden until the current one is dismissed.
		if (!isFinishing() && !isDestroyed()) {
			// This local shadows the field, which is why the field is reached through this.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			// Back and outside taps cannot close it; only the optional cancel button or
			// hideProgress can.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(message);
			if (action != null) {
				progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), (dialog, which) -> {
					onProgressCancel(action, dialog, which);
				});
			}
			// Example: showProgress("a"), then showProgress("b") shows a and queues b;
			// hideProgress("a") then shows b.
			if (this.progressDialog == null) {
				this.progressDialog = progressDialog;
				this.progressKey = key;
				this.progressLocked = false;
				progressDialog.show();
			} else {
				pendingDialogs.put(key, progressDialog);
			}
		}
	}
	
	private void updateProgressMessage(String key, String message) {
		// Update the current dialog when key matches and it is not locked, otherwise the queued one with that key.
		if (!isFinishing() && !isDestroyed()) {
			if (progressDialog != null && progressKey.equals(key)) {
				// After a cancel the message stays fixed until the dialog is dismissed.
				if (!progressLocked) {
					progressDialog.setMessage(message);
				}
			} else {
				ProgressDialog pendingDialog = (ProgressDialog) pendingDialogs.get(key);
				if (pendingDialog != null) {
					pendingDialog.setMessage(message);
				}
			}
		}
	}

    /**
     * Example: status 1 and code 10 give the status-1 title, a blank line, the reason label and
     * the printer-off text; showErrorText then adds the printer-off hint because that text is
     * found in the message.
     */
    public static void showStatusError(Activity activity, int status, PrintResult printResult) {
        String title = getStatusText(activity, status);
        String message = getErrorMessage(activity, printResult);
        message = title + "\n\n" + activity.getString(R.string.reason) + " " + message;
        showErrorText(activity, message);
    }

    public static void showErrorText(Activity activity, String text) {
        // Checked here to skip posting, and again inside the task because the activity may start
        // finishing before the posted task runs.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(R.string.error)
                        .setMessage(appendErrorHint(activity, text))
                        .setPositiveButton(R.string.ok, null);
                // The report button is added only when the app's print engine has reporting
                // enabled; the listener receives the text without the appended hint.
                if (((App) activity.getApplication()).getPrintHand().isReportEnabled()) {
                    builder.setNegativeButton(R.string.send_report, new ErrorReportListener(activity, text));
                }
                builder.show();
            }
        });
    }


	
	/**
	 * Keeps a screen's top container (app bar, header or root) clear of the status bar, the side
	 * system bars and a display cutout, on top of its own padding.
	 */
	public static void applyAppBarInsets(View view) {
		// Padding is captured once, so repeated inset passes add to the view's own padding instead
		// of stacking; e.g. left padding 16, bar left 0 and cutout left 80 give 96. The bottom
		// padding is left as is.
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
			v.setPadding(left + Math.max(bars.left, cutout.left), top + bars.top,
					right + Math.max(bars.right, cutout.right), v.getPaddingBottom());
			return insets;
		});
	}

	/** Keeps a screen's content (list, form or state view) clear of the bottom system bar. */
	public static void applyContentInsets(View view) {
		// Only the bottom is captured; the other three sides are read back live so they keep
		// whatever is set elsewhere.
		int bottom = view.getPaddingBottom();
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom + bars.bottom);
			return insets;
		});
	}

	/** The about box: the app's name and version. */
	public static void showAbout(Activity activity) {
		String version;
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			// A package that cannot be found shows the version label with an empty version.
			version = "";
		}
		new AlertDialog.Builder(activity)
				.setTitle(R.string.app_name)
				.setMessage(activity.getString(R.string.version) + " " + version)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	/** Opens a new e-mail to support with the given subject. */
	public static void contactSupport(Context context, String subject) {
		// A mailto URI addressed to the support address from resources, so only mail apps answer
		// the chooser.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", context.getString(R.string.support_email), null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_application)));
	}

	/** The screen's toolbar becomes its action bar, with an up arrow that goes back. */
	public void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
		// Non-null here because setSupportActionBar was just given the toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
	}

	/**
	 * Called by a screen's own back callback when it has nothing to go back to: the back press
	 * passes on to the next callback or closes the screen.
	 */
	public void performDefaultBack(OnBackPressedCallback callback) {
		// Disabling the caller's callback makes the dispatcher pass this press to the next enabled
		// callback or finish the screen; re-enabling lets it catch the next back press.
		callback.setEnabled(false);
		getOnBackPressedDispatcher().onBackPressed();
		callback.setEnabled(true);
	}

	public void hideProgress(String messageKey) {
		if (!isFinishing() && !isDestroyed()) {
			// Skipped while finishing, so a late call cannot touch dialogs of a dying screen.
			runOnUiThread(() -> dismissProgress(messageKey));
		}
	}
	
	public PrinterBarHelper getHelper() {
		return helper;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        // Status bar fully transparent and navigation bar with a half-transparent dark scrim, both
        // with light icons.
        EdgeToEdge.enable(
                this,
                SystemBarStyle.dark(0),
                SystemBarStyle.dark(Color.argb(0x80, 0x1b, 0x1b, 0x1b))
        );
        super.onCreate(savedInstanceState);
        helper = new PrinterBarHelper(this);
	}
	
	public void showErrorCode(int status, PrintResult printResult) {
		showStatusError(this, status, printResult);
	}
	
	/**
	 * Goes through the error dialog, so the text gets the Error title and an appended hint.
	 */
	public void showMessageDialog(String text) {
		showErrorText(this, text);
	}
	
	public void showProgress(String messageKey, String message) {
		// A null action gives a dialog with no cancel button.
		showProgressWithAction(messageKey, message, null);
	}
	
	public void showProgressWithAction(String messageKey, String message, Runnable action) {
		// Post the progress UI operation to the main thread.
		if (!isFinishing() && !isDestroyed()) {
			// Callable from any thread; the dialog work itself runs on the UI thread.
			runOnUiThread(() -> {
				showProgressDialog(message, action, messageKey);
			});
		}
	}
	
	public void updateProgress(String messageKey, String message) {
		// Post the progress UI operation to the main thread.
		if (!isFinishing() && !isDestroyed()) {
			runOnUiThread(() -> {
				updateProgressMessage(messageKey, message);
			});
		}
	}

}
