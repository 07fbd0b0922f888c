package com.torrofen.printhand.ui.wizard;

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

import util.DateFormatter;
import util.TestPagePreview;

import printing.ContextType;
import printing.DriverInfo;
import printing.JobProgressListener;
import printing.PagePreview;
import printing.Printer;

import devices.PrinterDevice;

import logging.ErrorLogger;

/**
 * Wizard step offering a test print or a skip straight to the finish step.
 */
public class FragmentWizardTestPrint extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);

		stepNumberText.setText("#4.3");
		
		final RadioButton skipButton = (RadioButton) rootView.findViewById(R.id.skip);
		final RadioButton printTestButton = (RadioButton) rootView.findViewById(R.id.print_test);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (skipButton.isChecked()) {
					wizardActivity.showWizard("finish");
				} else if (printTestButton.isChecked()) {
					startTestPrint();
				} else {
					Toast.makeText(wizardActivity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goBack();
			}
		});
		
		// Options fragment is replaced into the options container with the images context, so it
		// matches what the test page prints.
		FragmentTransaction ft = L().m();
        ft.o(R.id.options, FragmentOptions.newInstance("wizard", null, ContextType.IMAGES));
        ft.r(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.i();
        
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Printer printer = ((App) D1().getApplicationContext()).getPrinterManager().getCurrentPrinter();
		if (printer == null) return;
		
		// Wi-Fi Direct printer: connect first, ask to enable Wi-Fi Direct if it is off
		if (printer.getType() == 12) {
			
			wizardActivity.showProgress();
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					boolean disabled = false;
					try {
						((PrinterDevice) printer).connect();
					} catch (Exception e) {
						if ("wifi p2p disabled".equals(e.getMessage())) {
							disabled = true;
						} else {
							ErrorLogger.log(e);
						}
					}
					
					// Runs on the worker thread, not via runOnUiThread like the step change below.
					wizardActivity.hideProgress();
					
					if (disabled) {
						wizardActivity.runOnUiThread(new Runnable() {
							public void run() {
								wizardActivity.showWizard("wifidirect_enable");
							}
						});
					}
				}
			}).start();
		}
	}
	
	private void startTestPrint() {
		Printer printer = ((App) D1().getApplicationContext()).getPrinterManager().getCurrentPrinter();

		if (printer == null) return;
		// Stops before printing when a required Wi-Fi or Bluetooth link is missing; the dialog it
		// shows is the only feedback.
		if (!checkConnectionRequirements(printer.getType())) return;
		
		// Single-page job: one test page preview, printed once.
		Vector<PagePreview> testPreview = new Vector<PagePreview>(1);
		testPreview.add(new TestPagePreview(D1()));
		printer.print(testPreview, 1, printListener);
	}
	
	private boolean checkConnectionRequirements(int connectionType) {
		// Printer types 0, 9 and 10 need a Wi-Fi connection when the Wi-Fi check is enabled
		if (((connectionType == 9) || (connectionType == 0) || (connectionType == 10)) &&
				(!DateFormatter.isWifiConnected(wizardActivity) && ((App) D1().getApplicationContext()).getSettings().isWifiCheckEnabled())) {
			new AlertDialog.Builder(wizardActivity).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
			return false;
		} else if (connectionType == 1) {
			// getDefaultAdapter returns null on a device with no Bluetooth, which would throw on
			// the next line.
			BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!btAdapter.isEnabled()) {
				new AlertDialog.Builder(wizardActivity).setMessage(R.string.bluetooth_required).setPositiveButton(R.string.ok, null).show();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Progress callbacks can come from the print job's thread, so each is forwarded as a message
	 * to the handler rather than touching the UI directly.
	 */
	private JobProgressListener printListener = new JobProgressListener() {
		
		@Override
		public void start() {
			messageHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void onFinish(DriverInfo di, int i, int j) {
			messageHandler.sendEmptyMessage(2);
		}
		
		@Override
		public void onJobStateOff() {
			messageHandler.sendEmptyMessage(5);
		}
		
		@Override
		public void onJobStateOn() {
			messageHandler.sendEmptyMessage(4);
		}
		
		@Override
		public boolean isCancelled() {
			// The test job cannot be cancelled from this step.
			return false;
		}
		
		@Override
		public void onPageProgress(int pageNumber, int percent) {
			try {
				Message msg = messageHandler.obtainMessage();
				Bundle data = new Bundle();
				// Callbacks give zero-based page numbers; the UI shows them one-based, e.g. index
				// 0 becomes page 1.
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
		public void onPageStarted(int pageIndex) {
			Message msg = messageHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("pageNum", pageIndex + 1);
			msg.setData(data);
			msg.what = 6;
			messageHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Message codes: 0 hide progress, 1 start, 2 finished, 3 page progress, 4 job on, 5 job off, 6
	 * page started.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				wizardActivity.hideProgress();
				break;
			case 1:
				wizardActivity.showProgressMessage(R().getString(R.string.processing));
				break;
			case 2:
				
				wizardActivity.hideProgress();
				// Hands this step's value on to the print result step.
				wizardActivity.showWizard("print_result", getValue());
				
                break;
			case 3:
				wizardActivity.updatePageProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
				break;
				
			case 4:
				wizardActivity.setJobState(true);
				break;
			case 5:
				wizardActivity.setJobState(false);
				break;
			case 6:
				wizardActivity.updatePage(msg.getData().getInt("pageNum"));
			}
		}
	};
	
}
