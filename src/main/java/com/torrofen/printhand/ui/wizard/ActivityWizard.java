/*
 * Hosts the printer setup wizard, where each step is a FragmentWizard shown by showWizard.
 * showWizard replaces the current step and pushes it on the back stack under its type name, so a
 * step can later pop back to a named step. saveSetting stores a value that the next showing of
 * that step picks up once. The back key walks back through the steps and finishes the activity
 * from the first one.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

public class ActivityWizard extends HostActivity {

	/**
	 * Values are kept per step type and consumed, since showWizard removes a value when it uses
	 * it.
	 */
	private final java.util.Map<String, String> stepValues = new java.util.HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		// Only on first creation, because a recreated activity gets its steps back from the
		// fragment manager.
		if (savedInstanceState == null){
			showWizard("connection");
		}

		TitleBar actionBar = getTitleBar();
		Resources res = getResources();
		actionBar.setTitle(res.getString(R.string.printer_setup_wizard));
	}

	public void showWizard(String type){
		showWizard(type, null);
	}

	/**
	 * Keeps a value for the step named {@code type}: it is handed to that step the next time it is
	 * shown without a value of its own (e.g. "connection" opening with Wi-Fi preselected).
	 */
	public void saveSetting(String type, String value) {
		stepValues.put(type, value);
	}

	public void showWizard(String type, String value){
		// Nothing is committed once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		if (value == null) {
			// An explicit value wins. A saved value is used only when the caller gives none, and
			// taking it removes it, so it applies to a single showing.
			value = stepValues.remove(type);
		}
		FragmentWizard fragment = FragmentWizard.create(type, value);
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.replace(R.id.fragment_holder, fragment);
		tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The back-stack entry is named after the step type, which lets a step pop back to another
		// by name, as the Bluetooth no-printer step does with "connection".
		tr.addToBackStack(type);
		tr.commit();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With one entry left the first step is showing, and popping it would undo its replace
			// and leave the holder empty, so the wizard finishes instead.
			if(getSupportFragmentManager().getBackStackEntryCount() == 1){
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
			// The back key's up event is consumed in both cases; other keys are left unhandled.
			return true;
		}
		return false;
	}
}
