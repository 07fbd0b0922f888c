package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.r;

import com.hammermill.premium.R;

/**
 * Hosts the drivers browser fragment and gives it first claim on the back button.
 */
public class ActivityDriversBrowser extends HostActivity {
	private FragmentDriversBrowser driversFragment;

	@Override
	public void onBackPressed() {
		// Back leaves the activity only when the fragment is absent or reports it had nothing to
		// navigate back through.
		if (driversFragment == null || !driversFragment.navigateBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drivers_browser);
		baseFeatureEnabled = false;

		K().i(getResources().getString(R.string.printer_drivers));

		// After recreation the fragment manager restores the fragment, so look it up first; adding
		// another would stack a duplicate in the same container.
		driversFragment = (FragmentDriversBrowser) p().W(R.id.activity_drivers_browser);

		if (driversFragment == null) {
			// The "is_service" extra defaults to false when the launching intent omits it.
			driversFragment = FragmentDriversBrowser.newInstance(false, getIntent().getBooleanExtra("is_service", false), false);
			r fragmentTransaction = p().i();
			fragmentTransaction.b(R.id.activity_drivers_browser, driversFragment);
			fragmentTransaction.h();
		}
	}
}
