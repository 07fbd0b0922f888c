/*
 * Asks whether to install a driver. The Install button calls onInstall on the listener, and Cancel
 * simply closes. onAttach resolves the listener from the target fragment when there is one, and
 * otherwise from the attaching context.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

public class DialogFragmentInstallDrivers extends DialogFragment {

	/**
	 * Assigned in onAttach and used only by the Install button handler.
	 */
	private InstallDriversListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(requireActivity())
				.setMessage(R.string.ask_install_driver_text)
				.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onInstall();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
		
	}
	
	public interface InstallDriversListener {
		void onInstall();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The target fragment wins over the context whenever both could serve as the listener.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				// This fallback requires the attaching context to implement
				// InstallDriversListener; a failed cast becomes IllegalArgumentException.
				listener = (InstallDriversListener) activity;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(activity.getClass().getName() + "must implement DialogFragmentInstallDrivers.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (InstallDriversListener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentInstallDrivers.Listener");
			}
		}
	}
	
}
