/*
 * Shows one wizard screen whose content depends on network connectivity: with a connection it
 * shows a printer list area, and without one it shows an offline message. On resume the screen is
 * drawn from a direct connectivity check, and then a CONNECTIVITY_ACTION receiver is registered.
 * On pause that receiver is unregistered. The receiver compares each fresh check with the cached
 * online flag. Going online is rechecked through delayHandler after 200 ms, going offline redraws
 * at once, and an unchanged state only refreshes the flag. While connected, showOnlineState also
 * replaces the child fragment in R.id.details with a new FragmentPrinterDetails for "business".
 */
package com.torrofen.printhand.ui.wizard;

import app.ui.NetworkUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.hammermill.premium.R;


public class FragmentWizardBusiness extends FragmentWizard {

	/**
	 * Created in each onCreateView and cleared in onDestroyView; onResume registers it and onPause
	 * unregisters it, so those two calls stay paired.
	 */
	protected BroadcastReceiver connectivityReceiver;

	protected View settingsButton;
	protected View dontSeePrinterButton;
	protected TextView onlineStatusText;
	protected TextView wizardText;
	protected View printerListPanel;

	/**
	 * Last connectivity state recorded by showOnlineState or the receiver; the receiver compares
	 * each broadcast against it to detect a transition.
	 */
	boolean online;

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the fragment; only
	 * message 0 is acted on.
	 */
	protected Handler delayHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				this.postDelayed(new Runnable() {
					@Override
					public void run() {
						// skip the update if the activity is gone or the fragment is no longer added
						if(activity != null && !activity.isFinishing() && FragmentWizardBusiness.this.isAdded()) {
							// Connectivity is queried again here instead of reusing the receiver's
							// value, so a network that dropped during the 200 ms shows the offline
							// state.
							showOnlineState(isConnected());
						}
					}
				}, 200);
			}
		}
	};

	private void setConnectivityOffText(boolean connected) {
		onlineStatusText.setText(getResources().getString(R.string.connectivity_service_off));
	}

	private void showOnlineState(boolean connected) {
		// Stored before the views change so the receiver's next comparison already sees this
		// state.
		online = connected;

		stepText.setText("#2.7");
		wizardText.setText(getResources().getString(connected ? R.string.remote_printers_description_text_and_found_printers_ : R.string.no_internet_text));
		setConnectivityOffText(connected);
		// Connected shows the list panel and the don't-see-printer button; disconnected shows the
		// status text and the settings button instead.
		onlineStatusText.setVisibility(connected ? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(connected ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(connected ? View.VISIBLE : View.GONE);
		printerListPanel.setVisibility(connected ? View.VISIBLE : View.GONE);

		// Runs on every connected call, including each resume, so a fresh child fragment replaces
		// whatever R.id.details held before.
		if(connected) {
			Fragment details = (FragmentPrinterDetails) getChildFragmentManager().findFragmentById(R.id.details);
			Fragment business = FragmentPrinterDetails.newInstance("business", true);

			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, business);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business);

		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final boolean newConnected = isConnected();
				// Example: online is false and the broadcast finds a network, so message 0 is sent
				// and the screen updates about 200 ms later; online is true and the network is
				// gone, so the offline state is drawn at once; equal states only resync the flag.
				if (newConnected && !online) {
					delayHandler.sendEmptyMessage(0);
				} else if (!newConnected && online) {
					showOnlineState(newConnected);
				} else {
					online = newConnected;
				}
			}
		};

		settingsButton = rootView.findViewById(R.id.settings_button);
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		printerListPanel = rootView.findViewById(R.id.list_panel);

		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the system wireless settings screen through the standard Settings action.
				activity.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.showWizard("business_no_printer");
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
		// Drops the receiver with the view; onCreateView builds a new one.
		connectivityReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		activity.unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drawn before registering, so the screen matches the current state even when no broadcast
		// arrives.
		showOnlineState(isConnected());
		activity.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public boolean isConnected() {
		// Uses the host activity as the context for the check.
		return NetworkUtils.isNetworkConnected(activity);
	}

}
