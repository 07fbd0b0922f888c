/*
 * Tells the user a generic driver is available and offers to use it. The positive button calls
 * onUseGeneric on the listener, and Cancel only closes. onAttach takes the listener from the
 * target fragment if one is set, and otherwise from the attaching context.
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

public class DialogFragmentGenericDriver extends DialogFragment {

	/**
	 * Resolved in onAttach; the positive button's handler dereferences it.
	 */
	private GenericDriverListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		return new AlertDialog.Builder(requireActivity())
				.setMessage(R.string.generic_driver_found_text)
				.setPositiveButton(R.string.use_generic, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onUseGeneric();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
		
	}
	
	public interface GenericDriverListener {
		void onUseGeneric();
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Preference order: the target fragment first, then the context.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				// With no target set, the attaching context must implement GenericDriverListener,
				// or an IllegalArgumentException is thrown.
				listener = (GenericDriverListener) activity;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(activity.getClass().getName() + "must implement DialogFragmentGenericDriver.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (GenericDriverListener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentGenericDriver.Listener");
			}
		}
	}
	
}
