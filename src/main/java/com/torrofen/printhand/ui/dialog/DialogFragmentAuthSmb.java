/*
 * Shows a credentials dialog with login and password fields and reports the outcome to a target
 * fragment. onAttach turns the target fragment into the listener before the dialog is built. The
 * OK button passes the typed strings to the listener, and Cancel reports a cancellation.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

public class DialogFragmentAuthSmb extends DialogFragment {

	/**
	 * Set once in onAttach from the target fragment. Both button handlers dereference it, so they
	 * rely on onAttach having succeeded.
	 */
	private AuthSmbListener listener;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        // Inflated without a parent because the AlertDialog hosts the view itself; the OK handler
        // looks up both fields in this same view.
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_authorization, null);
		AlertDialog.Builder adb = new AlertDialog.Builder(requireActivity());
		// setCancelable(false) stops back presses and outside taps from closing the dialog, so the
		// user leaves through one of the two buttons, and each of them calls the listener.
		adb
				.setTitle(R.string.password_for_computer_or_domain_required)
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {			
						EditText login_edit = (EditText) view.findViewById(R.id.login_edit);
						EditText password_edit = (EditText) view.findViewById(R.id.password_edit);
						// Empty fields produce empty strings, which are passed on without any
						// check.
						String login = login_edit.getText().toString();
						String password = password_edit.getText().toString();
						listener.onCredentials(login, password);
					}
				})
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onCancel();
					}
				})
				.create();

		// create dialog box
		return adb.create();
	}
	
	public interface AuthSmbListener {
		void onCredentials(String login, String password);
		void onCancel();
	}
	
	@Override
	public void onAttach(Context activity) {		
		super.onAttach(activity);
		// Only a target fragment is accepted as the listener; the hosting activity is never
		// consulted, and a missing target is an error.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}
		try {
			// A target that does not implement AuthSmbListener fails the cast, which is rethrown
			// as IllegalArgumentException naming its class.
			listener = (AuthSmbListener) fragment;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentAuthSmb.Listener");
		}
	}
	
}
