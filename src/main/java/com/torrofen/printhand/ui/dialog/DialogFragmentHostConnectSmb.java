/*
 * Collects an SMB host's domain, path, login and password and hands them to the target fragment
 * once the domain and path pass a check. onCreateDialog builds the form with a positive button
 * that has no handler. onStart then installs that button's click handler, so an invalid entry
 * shows a toast and keeps the dialog open. Only accepted input reaches
 * HostConnectSmbListener.onConnect, which is followed by dismiss.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

import java.util.regex.Pattern;

public class DialogFragmentHostConnectSmb extends DialogFragment {

	/**
	 * The four fields are captured in onCreateDialog and read by the click handler installed in
	 * onStart.
	 */
	private EditText domainEdit;
	private EditText pathEdit;
	private EditText loginEdit;
	private EditText passwordEdit;
	
	private HostConnectSmbListener listener;
	/**
	 * Allows only ASCII letters, digits, hyphens and dots: "print-srv.local" passes while
	 * "srv/share" or "a b" fails. The pattern also matches an empty string, which is why emptiness
	 * is tested separately.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("^[-.a-zA-Z0-9]*$");
	
	@Override
	public void onStart() {
		super.onStart();
	    // super.onStart has shown the dialog by this point, so its buttons exist and can be
	    // fetched.
	    AlertDialog d = (AlertDialog) getDialog();
	    if (d != null) {
	        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
	        // Setting a View listener on the button itself replaces AlertDialog's click handling,
	        // which would otherwise close the dialog, so invalid input keeps the form open.
	        positiveButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
					String domain = domainEdit.getText().toString();
					String path = pathEdit.getText().toString();
		            String login = loginEdit.getText().toString();
		            String password = passwordEdit.getText().toString();
		            // Login and password are not checked and may be empty.
		            if (domain.equals("") || path.equals("")
		            	|| !HOST_PATTERN.matcher(path).matches()
		            	|| !HOST_PATTERN.matcher(domain).matches()) {
		            	Toast.makeText(requireActivity(), R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
		            } else {
		        		listener.onConnect(domain, path, login, password);
		        		dismiss();
		            }
				}
        	});
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);
		domainEdit = (EditText) view.findViewById(R.id.printer_domain);
		pathEdit = (EditText) view.findViewById(R.id.printer_path);
		loginEdit = (EditText) view.findViewById(R.id.edit_login);
		passwordEdit = (EditText) view.findViewById(R.id.edit_password);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(requireActivity());
		// The positive button gets a null listener here; its real behaviour is added in onStart.
		adb
				.setView(view)
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(getResources().getString(R.string.cancel), null);

		// create dialog box
		return adb.create();
	}
	
	public interface HostConnectSmbListener {
		void onConnect(String domain, String path, String login, String password);
	}
	
	@Override
	public void onAttach(Context activity) {		
		super.onAttach(activity);
		// Only a target fragment can be the listener, and a missing target is an error.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}
		try {
			listener = (HostConnectSmbListener) fragment;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentHostConnectSmb.Listener");
		}
	}
	
}
