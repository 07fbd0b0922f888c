/*
 * Shows, as a dialog fragment, an alert titled with the app name whose message is the app_version
 * string formatted with the installed package's version name, closed by an OK button.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.hammermill.premium.R;

/**
 * Tells the app's name and version.
 */
public class InfoDialog extends DialogFragment {

	public static final String TAG = "InfoDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Starts empty so the format still gets an argument when the package lookup fails.
		String version = "";
		try {
			version = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// the version line stays empty
		}
		return new AlertDialog.Builder(requireContext())
				.setTitle(R.string.app_name)
				.setMessage(String.format(getString(R.string.app_version), version))
				.setPositiveButton(R.string.ok, null)
				.create();
	}
}
