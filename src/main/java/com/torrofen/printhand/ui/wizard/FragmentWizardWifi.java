/*
 * Shows the Wi-Fi or Windows-shared (smb) printing step of the wizard. While Wi-Fi is not enabled,
 * it asks the user to turn it on and shows a status line. Once Wi-Fi is enabled, or the user taps
 * the link in the text, it shows a printer list fragment instead. onResume draws the current state
 * and registers a receiver for Wi-Fi state broadcasts, and onPause unregisters it and drops
 * pending handler messages. When the receiver sees Wi-Fi come up, it hands off to
 * WifiStateHandler, which polls until a connection exists and then calls showWifiState. wifiState
 * holds the last state seen and is shared by the receiver, the link and that polling.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.FragmentPrinterDetails;
import com.hammermill.premium.R;

import util.DateFormatter;

public class FragmentWizardWifi extends FragmentWizard {

	/**
	 * Its polling ends in showWifiState on this fragment; onPause removes its pending messages.
	 */
	protected Handler		handler2 = new WifiStateHandler(this);

	protected BroadcastReceiver	wifiReceiver;
	protected boolean		isSmb;
	protected String[]		statusTexts;
	protected TextView		statusText;
	protected View			dontSeePrinterButton;
	protected View			listPanel;
	protected TextView		wizardText;
	/**
	 * Set only by the link in the instructions, and never reset here, so after a tap the list
	 * stays visible whatever the Wi-Fi state.
	 */
	protected boolean		linkClicked;
	protected int			wifiState;

	/**
	 * Redraws the whole step from one state value. Example: WIFI_STATE_DISABLED with no link tap
	 * gives showList false, so the enable-Wi-Fi text with its link and the status line are shown,
	 * and the list and button are hidden.
	 */
	final void showWifiState(int state) {
		wifiState = state;
		boolean showList = linkClicked || state == WifiManager.WIFI_STATE_ENABLED;

		stepText.setText(isSmb ? "#2.4" : "#2.1");
		Resources r = getResources();

		// Both modes use the same ask-enable text while the list is hidden; only the list texts
		// differ.
		int resId = isSmb ? (showList ? R.string.printer_needs_connect_to_windows_computer_and_shared_text : R.string.ask_enable_wifi_and_note) : (showList ? R.string.wifi_printer_needs_same_network_text_and_detected_wifi_printers_ : R.string.ask_enable_wifi_and_note);
		CharSequence text = r.getString(resId);

		if (!showList) {
			MovementMethod movementMethod = wizardText.getMovementMethod();
			// ClickableSpan receives taps only with a link movement method, so it is installed
			// once and kept afterwards.
			if (movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
			   wizardText.setMovementMethod(LinkMovementMethod.getInstance());

			// the part marked with "***" becomes a link that shows the printer list anyway
			text = DateFormatter.applyMarkup(text, "***", new ForegroundColorSpan(0xFF4444FF), new UnderlineSpan(), new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					linkClicked = true;
					// Redraws with the stored state; because linkClicked is now true, showList
					// becomes true.
					showWifiState(wifiState);
				}
			});
		}
		wizardText.setText(text, TextView.BufferType.SPANNABLE);
		setStatusText(state);

		statusText.setVisibility(showList ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(showList ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(showList ? View.VISIBLE : View.GONE);

		// Each call with showList true builds a new details fragment and replaces the one in
		// R.id.details, for example on every resume while Wi-Fi is on.
		if (showList) {
			FragmentPrinterDetails fragment = FragmentPrinterDetails.newInstance(isSmb ? "smb" : "wifi", true);
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.details, fragment);
			ft.setTransition(4099);
			ft.commit();
		}
	}

	private void setStatusText(int state) {
		// The array is indexed directly by the WifiManager state constant, so wifi_statuses needs
		// an entry at every state value that can arrive here.
		statusText.setText(statusTexts[state]);
	}

	private int getWifiState2() {
		// Reports the adapter state only, not whether a network is connected; WifiStateRunnable
		// checks the connection separately.
		WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wm.getWifiState();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);

		statusTexts = getResources().getStringArray(R.array.wifi_statuses);
		// The type given to this wizard step selects smb or Wi-Fi for the title, step number,
		// texts, list type and the no-printer step.
		isSmb = "smb".equals(getType());
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		statusText = (TextView) rootView.findViewById(R.id.wizard_wifi_status_text);
		TextView title = (TextView) rootView.findViewById(R.id.wizard_step_title);
		title.setText(isSmb ? R.string.windows_printing : R.string.wifi_printing);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);

		dontSeePrinterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// These step names are the ones FragmentWizardWifiNoPrinter checks in order to
				// choose its own mode.
				activity.showWizard(isSmb ? "smb_no_printer" : "wifi_no_printer");
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		wifiReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The state is read again from WifiManager rather than from the intent, and is
				// compared with wifiState, the last state drawn or seen.
				int state = getWifiState2();
				// Wi-Fi just came up: wait for the connection before showing the list
				if (state == WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLED)
					handler2.sendEmptyMessage(0);
				else if (state != WifiManager.WIFI_STATE_ENABLED && wifiState == WifiManager.WIFI_STATE_ENABLED)
					showWifiState(state);
				else {
					// No crossing of the enabled boundary, for example DISABLING to DISABLED, so
					// only the status line and the stored state change.
					setStatusText(state);
					wifiState = state;
				}
			}
		};
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onCreateView builds a new receiver when the view is created again.
		wifiReceiver = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver that onResume registers, so the two must stay paired.
		activity.unregisterReceiver(wifiReceiver);
		// onResume redraws from the current Wi-Fi state, so pending polls are not needed.
		handler2.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Drawn before registering, so the receiver's first comparison is against the state just
		// shown.
		showWifiState(getWifiState2());
		activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}

}
