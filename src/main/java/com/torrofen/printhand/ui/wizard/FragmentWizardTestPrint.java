/*
 * Wizard step where the user either skips to "finish" or prints one test page on the current
 * printer. On resume, a Wi-Fi Direct printer is connected on a background thread, and a disabled
 * peer-to-peer radio sends the user to "wifidirect_enable". A test print must first pass
 * checkConnectionRequirements. The printer then reports through printListener, which only posts
 * numbered messages to messageHandler; the handler drives the activity's progress display and, on
 * finish, opens "print_result".
 */
package com.torrofen.printhand.ui.wizard;

import app.ui.NetworkUtils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.FragmentOptions;
import com.hammermill.premium.R;

import java.util.Vector;

import util.TestPagePreview;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.core.Printer;

import com.torrofen.printservice.core.transport.WiFiDirectTransport;
import com.torrofen.printservice.core.transporttype.TransportType;

import logging.ErrorLogger;

public class FragmentWizardTestPrint extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);

		stepText.setText("#4.3");
		
		final RadioButton skipButton = (RadioButton) rootView.findViewById(R.id.skip);
		final RadioButton printTestButton = (RadioButton) rootView.findViewById(R.id.print_test);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (skipButton.isChecked()) {
					activity.showWizard("finish");
				} else if (printTestButton.isChecked()) {
					startTestPrint();
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		// The options panel goes through the parent fragment manager and is replaced on every
		// onCreateView, so returning to this step gives a fresh FragmentOptions for the "wizard"
		// context with ContextType.IMAGES.
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.replace(R.id.options, FragmentOptions.newInstance("wizard", null, ContextType.IMAGES));
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
        
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Printer printer = (Printer) ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();
		if (printer == null) return;
		
		// Wi-Fi Direct printer: connect first, ask to enable Wi-Fi Direct if it is off
		if (printer.getType() == 12) {
			
			activity.showProgress();
			
			// The connection attempt runs on its own thread so onResume returns at once;
			// navigation is posted back with runOnUiThread because fragment changes belong on the
			// UI thread.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					boolean disabled = false;
					try {
						((WiFiDirectTransport) ((TransportType) printer.getTransportTypes().get(0)).getTransport()).connectTo(printer);
					} catch (Exception e) {
						// Only an exception whose message is exactly "wifi p2p disabled" leads to
						// the enable step; any other failure is logged and the user stays here.
						if ("wifi p2p disabled".equals(e.getMessage())) {
							disabled = true;
						} else {
							ErrorLogger.log(e);
						}
					}
					
					activity.hideProgress();
					
					if (disabled) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								activity.showWizard("wifidirect_enable");
							}
						});
					}
				}
			}).start();
		}
	}
	
	private void startTestPrint() {
		Printer printer = (Printer) ((App) requireContext().getApplicationContext()).getPrintersManager().getCurrentPrinter();

		if (printer == null) return;
		if (!checkConnectionRequirements(printer.getType())) return;
		
		// The job holds a single TestPagePreview page, and the page list is sized for it.
		Vector<PageRenderer> testPreview = new Vector<PageRenderer>(1);
		testPreview.add(new TestPagePreview(requireContext()));
		printer.print(getString(R.string.test_page_header), testPreview, 1, printListener);
	}
	
	/**
	 * Returns false after showing an alert when the printer type's connection is unavailable, and
	 * true otherwise. For example, type 9 with Wi-Fi off and the Wi-Fi check enabled gives false,
	 * but gives true with the check disabled; type 1 fails only when Bluetooth is off, and every
	 * other type passes.
	 */
	private boolean checkConnectionRequirements(int connectionType) {
		// Printer types 0, 9 and 10 need a Wi-Fi connection when the Wi-Fi check is enabled
		if (((connectionType == 9) || (connectionType == 0) || (connectionType == 10)) &&
				(!NetworkUtils.isWifiConnected(activity) && ((App) requireContext().getApplicationContext()).getAppConfig().isWifiCheckEnabled())) {
			new AlertDialog.Builder(activity).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
			return false;
		} else if (connectionType == 1) {
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!btAdapter.isEnabled()) {
				new AlertDialog.Builder(activity).setMessage(R.string.bluetooth_required).setPositiveButton(R.string.ok, null).show();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Print job callbacks never touch the activity directly; each becomes a message for
	 * messageHandler, so the activity is updated only from the handler's thread. isCancelled
	 * always returns false, so the job is never cancelled from this screen.
	 */
	private JobMonitor printListener = new JobMonitor() {
		
		@Override
		public void start() {
			messageHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void finish(Result di, int i, int j) {
			messageHandler.sendEmptyMessage(2);
		}
		
		@Override
		public void finishSending() {
			messageHandler.sendEmptyMessage(5);
		}
		
		@Override
		public void startSending() {
			messageHandler.sendEmptyMessage(4);
		}
		
		@Override
		public boolean isCancelled() {
			return false;
		}
		
		@Override
		public void setPageProgress(int pageNumber, int percent) {
			try {
				Message msg = messageHandler.obtainMessage();
				Bundle data = new Bundle();
				// Page indexes arrive zero-based and are shown one-based, so index 0 reports page
				// 1.
				data.putInt("pageNum", pageNumber + 1);
				data.putInt("percent", percent);
				msg.setData(data);
				msg.what = 3;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		@Override
		public void startPage(int pageIndex) {
			Message msg = messageHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("pageNum", pageIndex + 1);
			msg.setData(data);
			msg.what = 6;
			messageHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Built with the no-argument constructor, the handler runs on the Looper of the thread that
	 * creates the fragment. Codes: 1 start, 2 finish, 3 page progress, 4 and 5 sending started and
	 * finished, 6 new page.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				activity.hideProgress();
				break;
			case 1:
				activity.showProgress(getResources().getString(R.string.processing));
				break;
			case 2:
				
				activity.hideProgress();
				activity.showWizard("print_result", getValue());
				
                break;
			case 3:
				activity.updatePageProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
				break;
				
			case 4:
				activity.setJobState(true);
				break;
			case 5:
				activity.setJobState(false);
				break;
			case 6:
				activity.updatePage(msg.getData().getInt("pageNum"));
			}
		}
	};
	
}
