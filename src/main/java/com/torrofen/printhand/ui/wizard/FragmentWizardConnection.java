/*
 * Shows the first wizard step, where the user picks how the printer is connected, and sends them
 * to the matching next step. In onCreateView the layout is inflated and back is made to finish the
 * activity. Then onActivityCreated finds the radio buttons, hides those AppConfig does not
 * support, wires the next button, and pre-checks Wi-Fi when the value is "WIFI". Bluetooth and
 * Wi-Fi Direct first store connectionType and go through checkPermissionsAndConnect. That method
 * advances only when the required runtime permissions are held; otherwise
 * onRequestPermissionsResult advances once they are granted.
 */
package com.torrofen.printhand.ui.wizard;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import util.PermissionHelper;

import config.AppConfig;

public class FragmentWizardConnection extends FragmentWizard {
	
	/**
	 * Set just before checkPermissionsAndConnect and read again in onRequestPermissionsResult,
	 * carrying the choice across the permission dialog; null until Bluetooth or Wi-Fi Direct is
	 * chosen.
	 */
	private String connectionType;

	private void checkPermissionsAndConnect() {
		// Location is the default requirement; on Android 12 (API level S) and later, Bluetooth
		// needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT instead, while Wi-Fi Direct keeps location on
		// every version.
		String[] perms = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
		if(connectionType.equals("bluetooth") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			perms = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
		}
		if (PermissionHelper.hasPermissions(requireContext(), perms)) {
			activity.showWizard(connectionType);
		} else {
			// Fragment.requestPermissions delivers the answer to this fragment's
			// onRequestPermissionsResult with the same request code.
			requestPermissions(perms, 34556);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);

		stepText.setText("#1");
		
		// Back button must quit wizard
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return rootView;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Re-checks the permissions instead of reading grantResults; if any was denied, nothing
		// happens and the user stays on this step.
		if (requestCode == 34556 && PermissionHelper.hasPermissions(requireContext(), permissions)) {
			activity.showWizard(connectionType);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so rootView is already inflated when the buttons are looked up.
		super.onActivityCreated(savedInstanceState);
		
		final RadioButton wifiButton = (RadioButton)rootView.findViewById(R.id.wifi);
		final RadioButton bluetoothButton = (RadioButton)rootView.findViewById(R.id.bluetooth);
		final RadioButton wifidirectButton = (RadioButton)rootView.findViewById(R.id.wifidirect);
		final RadioButton usbButton = (RadioButton)rootView.findViewById(R.id.with_cable);
		final RadioButton printServerButton = (RadioButton)rootView.findViewById(R.id.print_server);
		final RadioButton viaUsbButton = (RadioButton)rootView.findViewById(R.id.via_usb);
		final RadioButton somewhereElseButton = (RadioButton)rootView.findViewById(R.id.somewhere_else);

		final AppConfig appConfig = ((App)requireContext().getApplicationContext()).getAppConfig();
		wifiButton.setVisibility(appConfig.isMacSupported() ? View.VISIBLE : View.GONE);
		bluetoothButton.setVisibility(appConfig.isBluetoothSupported() ? View.VISIBLE : View.GONE);
		wifidirectButton.setVisibility(appConfig.isWifiDirectSupported() ? View.VISIBLE : View.GONE);
		usbButton.setVisibility(appConfig.isMacSupported() || appConfig.isWindowsSupported() ? View.VISIBLE : View.GONE);
		printServerButton.setVisibility(appConfig.isMacSupported() ? View.VISIBLE : View.GONE);
		viaUsbButton.setVisibility(appConfig.isUsbSupported() ? View.VISIBLE : View.GONE);
		somewhereElseButton.setVisibility(appConfig.isRemoteAvailable() ? View.VISIBLE : View.GONE);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wi-Fi and print server share the "wifi" step; the cable option goes to
				// "computer", where the host OS is chosen.
				if (wifiButton.isChecked() || printServerButton.isChecked()) {
					activity.showWizard("wifi");
				} else if (bluetoothButton.isChecked()) {
					connectionType = "bluetooth";
					checkPermissionsAndConnect();
				} else if (wifidirectButton.isChecked()) {
					connectionType = "wifidirect";
					checkPermissionsAndConnect();
				} else if (usbButton.isChecked()) {
					activity.showWizard("computer");
				} else if (viaUsbButton.isChecked()) {
					activity.showWizard("usb");
				} else if (somewhereElseButton.isChecked()) {
					activity.showWizard("remote");
				} else {
					Toast.makeText(activity, R.string.choose_printer_connection_capabilities, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// A "WIFI" value pre-selects Wi-Fi; FragmentWizardInstallOur saves "WIFI" under the
		// "connection" key before it shows the Wi-Fi step.
		if ("WIFI".equals(getValue())) {
			wifiButton.setChecked(true);
		}
	}
}
