/*
 * Tells the user no driver was found and offers manual selection. The positive button calls
 * onSelectManually on the listener, while Cancel only closes. onAttach chooses the listener: the
 * target fragment if one was set, otherwise the attaching context, which must then implement
 * DriverNotFoundListener.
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

public class DialogFragmentDriverNotFound extends DialogFragment {

	/**
	 * Resolved in onAttach before onCreateDialog's button handler can use it.
	 */
	private DriverNotFoundListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(requireActivity())
				.setMessage(R.string.driver_not_found_text)
				.setPositiveButton(R.string.select_manually, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onSelectManually();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
		
	}
	
	public interface DriverNotFoundListener {
		void onSelectManually();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// A target fragment, when set, takes precedence over the attaching context.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				// Falls back to the context given to onAttach; if the cast fails, the error is
				// rethrown as IllegalArgumentException.
				listener = (DriverNotFoundListener) activity;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(activity.getClass().getName() + "must implement DialogFragmentDriverNotFound.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (DriverNotFoundListener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentDriverNotFound.Listener");
			}
		}
	}
	
}
