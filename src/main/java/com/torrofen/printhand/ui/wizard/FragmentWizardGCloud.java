/*
 * Wizard step that shows Google Cloud printers when the device is online, and a prompt to open
 * wireless settings when it is not. onResume checks connectivity, applies it through
 * updateOnlineState and registers a connectivity receiver, which onPause unregisters. The receiver
 * compares each broadcast with lastOnlineState. Going offline is shown at once, while going online
 * is applied through refreshHandler after a 200 ms delay and a fresh check. When online,
 * updateOnlineState swaps in a new cloud printer details child fragment.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import app.ui.NetworkUtils;
import com.hammermill.premium.R;

public class FragmentWizardGCloud extends FragmentWizard {

	protected View settingsButton;
	protected View noPrinterButton;
	protected TextView onlineStatusText;
	protected TextView wizardText;
	protected View listPanel;

	protected BroadcastReceiver connectivityReceiver;

	/**
	 * The state last applied or recorded; the receiver compares against it to react only to real
	 * transitions.
	 */
	boolean lastOnlineState;

	protected Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// Connectivity is read again after 200 ms rather than trusted from the broadcast,
				// and the guard skips the update if the fragment is detached or the activity is
				// closing.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						if (activity != null
								&& !activity.isFinishing() && isAdded()) {
							boolean online = isConnected();
							updateOnlineState(online);
						}

					}
				}, 200);
			}
		}

	};


	private void updateOnlineState(boolean online) {
		lastOnlineState = online;

		stepText.setText("#2.5.2");
		wizardText.setText(getResources().getString(online ? R.string.google_cloud_description_text_and_found_printers_ : R.string.no_internet_text));
		showServiceOff(online);
		// Offline shows the status text and settings button; online shows the printer list and the
		// no-printer button instead.
		onlineStatusText.setVisibility(online ? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(online ? View.GONE : View.VISIBLE);
		noPrinterButton.setVisibility(online ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(online ? View.VISIBLE : View.GONE);
		if (online) {
			FragmentPrinterDetails pd = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			// Each online update, including every onResume while online, replaces the details pane
			// with a new "cloud" fragment.
			FragmentPrinterDetails details = FragmentPrinterDetails.newInstance("cloud", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			// fade transition
			ft.setTransition(4099);
			ft.commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// This unregisters the receiver that was registered in onResume, so every registration is
		// matched by one unregistration.
		activity.unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean online = isConnected();
		updateOnlineState(online);
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public boolean isConnected() {
		return NetworkUtils.isNetworkConnected(activity);
	}

	private void showServiceOff(boolean online) {
		String out = getResources().getString(R.string.connectivity_service_off);
		onlineStatusText.setText(out);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);

		connectivityReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				boolean online = isConnected();
				// Offline to online goes through the delayed refresh, and lastOnlineState is only
				// updated when that refresh runs.
				if (online && !lastOnlineState) {
					refreshHandler.sendEmptyMessage(0);
					return;
				}
				// Online to offline is applied immediately.
				if (!online && lastOnlineState) {
					updateOnlineState(online);
					return;
				}
				// No transition, so only the recorded state is refreshed.
				lastOnlineState = online;

			}
		};

		settingsButton = rootView.findViewById(R.id.settings_button);
		noPrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);

		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		noPrinterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.showWizard("google_cloud_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});


		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The receiver is dropped with the view; onCreateView builds a new one before the next
		// onResume registers it.
		connectivityReceiver = null;
	}


}
