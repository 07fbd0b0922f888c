/*
 * Hosts the drivers browser fragment in its own activity and offers a launcher that opens it for a
 * given printer. The printer goes in, and the chosen driver comes out, through static fields of
 * ActivityPrinter rather than through the intent. createIntent fills
 * ActivityPrinter.selectedPrinter before the launch, and parseResult reads
 * ActivityPrinter.selectedConfig after it.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;

import com.hammermill.premium.R;

public class ActivityDriversBrowser extends HostActivity {
	private FragmentDriversBrowser driversFragment;

	/**
	 * Opens the browser for the printer; the browser sets up the driver the user picks for it and
	 * ends with result 1. The callback gets that driver, or null when the browser was left
	 * without one.
	 */
	public static ActivityResultLauncher<Printer> registerDriverPicker(Fragment fragment, ActivityResultCallback<PrinterDriverInfo> callback) {
		return fragment.registerForActivityResult(new ActivityResultContract<Printer, PrinterDriverInfo>() {
			@Override
			public Intent createIntent(Context context, Printer printer) {
				ActivityPrinter.selectedPrinter = printer;
				return new Intent(context, ActivityDriversBrowser.class);
			}

			@Override
			public PrinterDriverInfo parseResult(int resultCode, Intent intent) {
				// Any result code other than 1, a cancel included, yields null even if
				// selectedConfig still holds a driver from an earlier pick.
				return resultCode == 1 ? ActivityPrinter.selectedConfig : null;
			}
		}, callback);
	}

	@Override
	public void onBackPressed() {
		// Back goes to the fragment first. The activity closes only when there is no fragment or
		// the fragment has no earlier level to return to.
		if (driversFragment == null || !driversFragment.navigateBack()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drivers_browser);
		baseFeatureEnabled = false;

		getTitleBar().setTitle(getResources().getString(R.string.printer_drivers));

		// After a configuration change the fragment manager restores the fragment itself, so it is
		// looked up first to avoid adding a second copy.
		driversFragment = (FragmentDriversBrowser) getSupportFragmentManager().findFragmentById(R.id.activity_drivers_browser);

		if (driversFragment == null) {
			// The is_service extra is false unless the launching intent sets it, and the launcher
			// above never sets it.
			driversFragment = FragmentDriversBrowser.newInstance(false, getIntent().getBooleanExtra("is_service", false), false);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.add(R.id.activity_drivers_browser, driversFragment);
			fragmentTransaction.commit();
		}
	}
}
