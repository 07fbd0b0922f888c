/*
 * Works out a driver for the printer stored in ActivityPrinter.selectedPrinter and connects it,
 * asking the user only when the choice is not automatic. onCreate asks the printers manager for
 * driver info, then writes ActivityPrinter.selectedDriver and selectedConfig. It then either
 * connects at once or posts 0 or 1 to driverSearchHandler, whose dialogs read those same static
 * fields. Connection progress comes back through installCallback into setupHandler. That handler
 * drives the progress UI, offers a driver install, shows results, and on success broadcasts
 * "printer_setup" and finishes.
 */
package com.torrofen.printhand.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.ui.DisplayUtils;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.DriverInfoBase;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentDriversBrowser;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.hammermill.premium.R;

import java.util.LinkedHashMap;
import java.util.List;

import util.PrinterProgressCallback;

/**
 * Sets up a driver for the printer selected in {@link ActivityPrinter} and sends the
 * "printer_setup" broadcast once the printer is ready.
 */
public class ActivitySetupPrinterFromService extends HostActivity {

	/**
	 * Wraps setupHandler and is passed to every connectPrinter call here, so it must be set in
	 * onCreate before any of them can run.
	 */
	private PrinterProgressCallback installCallback;


	// Receives the progress messages posted by the DriverInstaller
	private Handler setupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Messages can still arrive after finish() has been called, and skipping them keeps
			// dialogs and progress changes off an activity that is closing.
			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
				case 10:
					hideProgress();
					break;
				// Confirming repeats connectPrinter with the same three selections, but with the
				// flag true instead of false; cancelling closes the activity.
				case 11:
					new InstallDriverDialogBuilder(
							ActivitySetupPrinterFromService.this,
							getString(R.string.ask_install_driver_text),
							R.string.install,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									showProgress(getString(R.string.processing));
									((App) getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, true, installCallback);
								}
							}, 0)
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											finish();
										}
									})
							.setCancelable(false)
							.show();
					// The dialog now waits for the user, so the spinner is removed; confirming
					// shows it again.
					hideProgress();
					break;
				case 12:
					// Bundle.getInt returns 0 when the sender put no "percent" value.
					updateProgress(msg.getData().getInt("percent"));
					break;
				case 13:
					showProgress(getString(R.string.processing));
					break;
				case 14:
					// Without a current printer the message is ignored, so the activity stays open
					// and any progress indicator stays visible.
					if (((App) getApplicationContext()).getPrintersManager().getCurrentPrinter() != null) {
						Intent printService = new Intent("printer_setup");
						sendBroadcast(printService);

						hideProgress();
						finish();
					}
					break;
				case 15:
					hideProgress();
					// For code 15 the sender must put a Result in obj, otherwise this cast
					// throws.
					Result result = (Result) msg.obj;
					showResult(result);
					break;
			}

		}
	};


	/**
	 * Receives the outcome of the driver lookup in onCreate: 0 when the first driver found is
	 * generic and the config asks for confirmation, 1 when no driver exists for the chosen
	 * transport.
	 */
	private Handler driverSearchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
				// Three choices: use the generic driver (connect with the flag false), cancel
				// (finish), or pick a driver by hand.
				case 0:
					new InstallDriverDialogBuilder(
							ActivitySetupPrinterFromService.this,
							getString(R.string.generic_driver_found_text),
							R.string.use_generic,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									((App) getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, installCallback);
								}
							}, 0)
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											finish();
										}
									})
							.setNeutralButton(getString(R.string.select_manually),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											showDriverBrowser();
											dialog.cancel();
										}
									})
							.setCancelable(false)
							.show();
					hideProgress();
					break;
				// With no driver found, the only ways forward are manual selection or cancelling.
				case 1:
					new InstallDriverDialogBuilder(
							ActivitySetupPrinterFromService.this,
							getString(R.string.driver_not_found_text),
							R.string.select_manually,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showDriverBrowser();
									dialog.cancel();
								}
							}, 0)
							.setNegativeButton(
									R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											finish();
										}
									})
							.setCancelable(false)
							.show();
					hideProgress();
					break;
			}

		}
	};

	/**
	 * Large screens show the browser as a dialog fragment over this activity; other screens start
	 * ActivityDriversBrowser with "is_service" set to true.
	 */
	public void showDriverBrowser() {
		if (DisplayUtils.isLargeScreen(this)) {
			FragmentDriversBrowser.newInstance(false, true, false).show(getSupportFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent().setClass(this, ActivityDriversBrowser.class);
			intent.putExtra("is_service", true);
			startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		installCallback = new PrinterProgressCallback(setupHandler);
		// With no selected printer nothing is looked up or connected, and the activity just stays
		// open.
		if (ActivityPrinter.selectedPrinter != null) {
			((App) getApplicationContext()).getPrintersManager().getDriverInfo(ActivityPrinter.selectedPrinter, new PrintersListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> drivers) {
					List<PrinterGroup> handles = ActivityPrinter.selectedPrinter.getTransportTypes();
					// A printer with no transport types gets no driver, no dialog and no
					// connection attempt.
					if (handles != null && handles.size() > 0) {
						// The first transport type becomes selectedDriver and is also the key used
						// to look up candidate drivers in the returned map.
						ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0);
						List<PrinterDriverInfo> found = drivers.get(ActivityPrinter.selectedDriver);
						if (found != null && found.size() > 0) {
							// The first driver listed for that transport is taken as the config;
							// its rank decides whether the user is asked first.
							ActivityPrinter.selectedConfig = drivers.get(ActivityPrinter.selectedDriver).get(0);
							// In this code, rank 2 (a generic match) is the driver type that triggers the
							// generic-driver confirmation.
							if (((DriverInfoBase) ActivityPrinter.selectedConfig).getRank() == 2 && ((App) getApplication()).getConfig().askBeforeGenericDriver()) {
								driverSearchHandler.sendEmptyMessage(0);
							} else {
								((App) getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, installCallback);
							}
						} else {
							driverSearchHandler.sendEmptyMessage(1);
						}
					}

				}
			});

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Makes the window visible each time the activity starts.
		setVisible(true);
	}

}
