/*
 * Wizard step for Bluetooth printers that shows the adapter state and, while Bluetooth is on,
 * embeds FragmentPrinterDetails for "bluetooth". refreshState reads the adapter state and sets the
 * texts, visibility and child fragment. It runs on each resume and whenever a state-change
 * broadcast crosses into or out of STATE_ON. The receiver is created with the view, registered in
 * onResume and unregistered in onPause. A switch to on is acted on only after a 200 ms delay.
 */
package com.torrofen.printhand.ui.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.hammermill.premium.R;

public class FragmentWizardBluetooth extends FragmentWizard {
	protected TextView wizardText;
	protected TextView statusText;
	protected View listPanel;
	protected View dontSeePrinterButton;
	/**
	 * Last adapter state this step acted on; each broadcast is compared against it to spot a
	 * switch into or out of STATE_ON.
	 */
	protected int bluetoothState;
	BluetoothAdapter adapter;

	/**
	 * Maps each adapter state, plus ERROR, to the status message that updateStatusText shows.
	 */
	protected static SparseIntArray STATE_MESSAGES = new SparseIntArray(5);
	static {
		STATE_MESSAGES.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_is_enabled);
		STATE_MESSAGES.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_is_disabled);
		STATE_MESSAGES.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_is_currently_being_enabled_please_wait);
		STATE_MESSAGES.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_is_currently_being_disabled);
		STATE_MESSAGES.put(BluetoothAdapter.ERROR, R.string.bluetooth_is_in_unknown_state);
	}

	protected BroadcastReceiver stateReceiver;
	/**
	 * Message 0 waits 200 ms, then refreshes only if the host is still alive and this fragment is
	 * still attached.
	 */
	protected Handler delayedHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				// The refresh is posted 200 ms later rather than run at once; by then the fragment
				// may be gone, hence the checks below.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if(activity != null && ! activity.isFinishing()){
							if(isAdded()){
								refreshState();
							}
						}
					}
				}, 200);
			}
		}
	};

	private void updateStatusText(int state) {
		statusText.setText(activity.getString(STATE_MESSAGES.get(state)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);

		adapter = BluetoothAdapter.getDefaultAdapter();

		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		statusText = (TextView) rootView.findViewById(R.id.wizard_bluetooth_status_text);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);

		// Opens the no-printer help step, which is pushed on the back stack like any other step.
		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showWizard("bluetooth_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		stateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A switch to on goes through the delayed refresh, a switch away from on refreshes
				// at once, and any other change only updates the status text. For example, OFF to
				// TURNING_ON takes the third branch and stores TURNING_ON. The following ON then
				// takes the first branch.
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())){
					// A missing extra counts as ERROR.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					if (state == BluetoothAdapter.STATE_ON && bluetoothState != BluetoothAdapter.STATE_ON) {
						// bluetoothState is left as is until the delayed refreshState reads the
						// adapter again.
						delayedHandler.sendEmptyMessage(0);
					} else if (state != BluetoothAdapter.STATE_ON && bluetoothState == BluetoothAdapter.STATE_ON) {
						refreshState();
					} else {
						updateStatusText(state);
						bluetoothState = state;
					}
				}
			}
		};

		return rootView;
	}

	private void refreshState() {
		BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
		// Stored so the receiver can compare the next broadcast against it.
		bluetoothState = defaultAdapter.getState();
		boolean isOn = bluetoothState == BluetoothAdapter.STATE_ON;
		stepText.setText("#2.2");

		wizardText.setText(getResources().getString(
				isOn ? R.string.printer_needs_connect_by_bluetooth_and_detected_printers_
				: R.string.bluetooth_disabled));
		updateStatusText(bluetoothState);
		// When on, the status line is hidden and the list and the "don't see my printer" button
		// are shown; when off, the reverse.
		statusText.setVisibility(isOn ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(isOn ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(isOn ? View.VISIBLE : View.GONE);
		if(isOn){
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.details);
			// A details fragment of another class is left in place. Otherwise a new
			// FragmentPrinterDetails for "bluetooth" replaces any existing one on every refresh
			// while on.
			if(fragment == null || fragment instanceof FragmentPrinterDetails){
				fragment = FragmentPrinterDetails.newInstance("bluetooth", true);
				FragmentTransaction tr = getChildFragmentManager().beginTransaction();
				tr.replace(R.id.details, fragment);
				tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				tr.commit();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared only when the view is destroyed; the next onCreateView makes a new receiver before onResume
		// registers it.
		stateReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each unregister matches the registration in onResume, so the receiver is only live while
		// resumed.
		activity.unregisterReceiver(stateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing before registering shows the current state at once and sets bluetoothState,
		// so the first broadcast is compared against a fresh value.
		refreshState();
		activity.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

}
