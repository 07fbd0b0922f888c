package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.hammermill.premium.R;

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
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			CancelListener listener = cancelListener;
			if (listener != null) {
				progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialog, which) -> {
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
			progressDialog.setMessage(progressMessage + " " + percent + "%");
		}
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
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

	public TitleBar getTitleBar() {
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
	}
}
