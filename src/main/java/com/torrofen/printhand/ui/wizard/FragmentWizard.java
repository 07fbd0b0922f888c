/*
 * Base class for wizard steps. create maps a step type to a step fragment and stores the type and
 * optional value in its arguments. inflateLayout builds the shared step frame, which subclasses
 * use in onCreateView through rootView, stepText, nextButton and backButton. The nested handler
 * turns messages into progress, navigation and error updates on the host ActivityWizard, whose
 * reference is set in onCreate.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.hammermill.premium.R;

import com.torrofen.intentapi.Result;

public class FragmentWizard extends Fragment {

	/**
	 * Set in onCreate by casting the host, so every step must be hosted by ActivityWizard; it
	 * stays null until then.
	 */
	protected ActivityWizard activity;
	protected View rootView;
	protected View nextButton;
	protected View backButton;
	protected TextView stepText;
	/**
	 * Created with the fragment; the no-argument Handler constructor binds it to the looper of the
	 * thread that creates it.
	 */
	protected WizardHandler handler = new WizardHandler();

	protected class WizardHandler extends Handler {
		/**
		 * When true, the driver and test-print steps are opened with the value
		 * "NO_DRIVER_SELECTION" instead of none.
		 */
		public boolean noDriverSelection;

		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the host is gone, so they are dropped once the activity is
			// missing or finishing.
			if (activity == null || activity.isFinishing()) return;
			switch (msg.what) {
				case 10:
					activity.hideProgress();
					break;
				case 13:
					activity.showProgress(activity.getResources().getString(R.string.processing));
					break;
				case 12:
					// The percent is read from the message's data bundle; a missing key reads as
					// 0.
					activity.updateProgress(msg.getData().getInt("percent"));
					break;
				case 14:
					activity.showWizard("test_print", !noDriverSelection ? null : "NO_DRIVER_SELECTION");
					activity.hideProgress();
					break;
				case 15:
					activity.hideProgress();

					String errorMessage;
					Object obj = msg.obj;
					// A Result object in obj takes precedence and is shown as is. Only otherwise
					// is the "message" string from the data appended to the generic error text
					// after a blank line.
					if (obj instanceof Result) {
						activity.showResult((Result) obj);
						break;
					}
					errorMessage = activity.getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message");
					activity.showError(errorMessage);
					break;
				case 11:
					activity.showWizard("driver", !noDriverSelection ? null : "NO_DRIVER_SELECTION");
					activity.hideProgress();
					break;
			}
		}
	}

	public View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutID) {
		// Returns null when there is no container, leaving rootView and the button fields
		// unchanged.
		if (container == null) {
			return null;
		}

		// Inflated against the container only for its layout params and not attached, because the
		// fragment manager attaches the returned view.
		rootView = inflater.inflate(layoutID, container, false);
		// The XML root's layout params are overridden so the step fills the container in both
		// directions.
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Each step layout needs these ids, since findViewById returns null for an id it does not
		// find.
		stepText = (TextView) rootView.findViewById(R.id.wizard_step_text);

		nextButton = rootView.findViewById(R.id.next_button);
		backButton = rootView.findViewById(R.id.back_button);

		return rootView;
	}

	/** Leaves the wizard from any step. */
	protected void exitWizard() {
		activity.finish();
	}

	protected void goBack(){
		// Popping needs the fragment to be attached, as getParentFragmentManager throws when it is
		// not.
		if(isAdded()){
			getParentFragmentManager().popBackStack();
		}
	}

	/**
	 * Several types share a class: "wifi" and "smb" both give the Wi-Fi step, and
	 * "wifi_no_printer" and "smb_no_printer" its no-printer step. The type stays in the arguments,
	 * so the step can tell these apart through getType.
	 */
	public static FragmentWizard create(String type, String value) {
		FragmentWizard fragment = null;
		if ("connection".equals(type)) {
			fragment = new FragmentWizardConnection();
		} else if("computer".equals(type)){
			fragment = new FragmentWizardComputer();
		} else if("remote".equals(type)){
			fragment = new FragmentWizardRemote();
		} else if ("wifi".equals(type) || "smb".equals(type)){
			fragment = new FragmentWizardWifi();
		} else if ("wifi_no_printer".equals(type) || "smb_no_printer".equals(type)){
			fragment = new FragmentWizardWifiNoPrinter();
		} else if ("bluetooth".equals(type)){
			fragment = new FragmentWizardBluetooth();
		} else if ("bluetooth_no_printer".equals(type)){
			fragment = new FragmentWizardBluetoothNoPrinter();
		} else if ("wifidirect".equals(type)){
			fragment = new FragmentWizardWiFiDirect();
		} else if ("wifidirect_no_printer".equals(type)){
			fragment = new FragmentWizardWiFiDirectNoPrinter();
		} else if ("usb".equals(type)){
			fragment = new FragmentWizardUSB();
		} else if ("usb_no_printer".equals(type)){
			fragment = new FragmentWizardUSBNoPrinter();
		} else if ("business".equals(type)){
			fragment = new FragmentWizardBusiness();
		} else if ("business_no_printer".equals(type)){
			fragment = new FragmentWizardBusinessNoPrinter();
		} else if ("choose_driver".equals(type)) {
			fragment = new FragmentWizardChooseDriver();
		} else if ("driver".equals(type)){
			fragment = new FragmentWizardDriver();
		} else if ("test_print".equals(type)){
			fragment = new FragmentWizardTestPrint();
		} else if ("print_result".equals(type)){
			fragment = new FragmentWizardPrintResult();
		} else if ("finish".equals(type)){
			fragment = new FragmentWizardFinish();
		} else if ("install_our".equals(type)){
			fragment = new FragmentWizardInstallOur();
		} else if ("wifidirect_enable".equals(type)) {
			fragment = new FragmentWizardWiFiDirectEnable();
		} else if ("google_cloud".equals(type)) {
			fragment = new FragmentWizardGCloud();
		} else if ("google_cloud_acc".equals(type)) {
			fragment = new FragmentWizardGCloudAcc();
		} else if ("google_cloud_no_printer".equals(type)) {
			fragment = new FragmentWizardGCloudNoPrinter();
		}
		// The type is always stored and the value only when given, so getValue returns null for a
		// step shown without one.
		Bundle args = new Bundle();
		args.putString("type", type);
		if (value != null) {
			args.putString("value", value);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public String getType() {
		// Relies on the arguments set by create; a step built any other way has none.
		return getArguments().getString("type");
	}

	public String getValue() {
		return getArguments().getString("value");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cast here in onCreate, so a host other than ActivityWizard throws ClassCastException.
		activity = (ActivityWizard) getActivity();
	}

}
