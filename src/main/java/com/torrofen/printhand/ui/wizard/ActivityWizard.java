package com.torrofen.printhand.ui.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import common.TitleBar;

public class ActivityWizard extends HostActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);

		// The first step is added only on a fresh start; after recreation the restored back stack
		// already holds the current step.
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

	public void showWizard(String type, String value){
		// Once finishing, a fragment transaction here could fail, so the step is dropped.
		if (isFinishing()) {
			return;
		}
		FragmentWizard fragment = FragmentWizard.create(type, value);
		FragmentTransaction tr = w().m();
		tr.o(R.id.fragment_holder, fragment);
		tr.r(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Each step goes on the back stack under its type name, which lets later code pop back to
		// a named step.
		tr.g(type);
		tr.i();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first step is the last entry, so Back from it closes the wizard instead of
			// leaving an empty holder.
			if(w().m0() == 1){
				finish();
			} else {
				w().V0();
			}
			return true;
		}
		return false;
	}
}
