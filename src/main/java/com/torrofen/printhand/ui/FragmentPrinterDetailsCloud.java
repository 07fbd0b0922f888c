/*
 * Lists the cloud printers found for a chosen account or a stored refresh token, and connects to
 * one when it is tapped. Discovery runs through the app's printers manager with a
 * CloudPrinterLoader listener, which turns each callback into a numbered Message for this
 * fragment's Handler: 0 brings a found list, 1 resets the list, 2 ends discovery, 3 reports a
 * failure, 4 carries an auth intent, 5 reruns discovery with the refresh token and 6 connects the
 * selected printer. onCreateView must run first because it picks the refresh button;
 * onActivityCreated then reads preferences, wires the buttons and loads the list once contacts
 * permission is granted. The tapped printer, its transport and its driver are shared through
 * static fields on ActivityPrinter.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import logging.ErrorLogger;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.CloudSearchListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.PrinterGroup;
import com.torrofen.printservice.PrintersListener;
import com.torrofen.printservice.core.Printer;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.dialog.InstallDriverDialogBuilder;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.GoogleAuthHelper;
import com.torrofen.printhand.util.ScreenUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import util.PermissionHelper;
import util.PrinterProgressCallback;

public class FragmentPrinterDetailsCloud extends FragmentPrinterDetails {
	private View rootView;
	private SharedPreferences preferences;
	private Button refreshButton;
	private Button accountsButton;
	private String accountName;
	private String refreshToken;
	private Bundle savedState;
	private boolean authFailed = false;
	private boolean cloudEnabled;

	/**
	 * Created on the first discovery and reused afterwards, so its last found list can seed a new
	 * adapter without running discovery again.
	 */
	private CloudPrinterLoader printerLoader;


	/**
	 * Forwards each discovery callback to the handler as a Message whose what code tells the
	 * handler which step it is; its only own state is the latest found list.
	 */
	public class CloudPrinterLoader implements CloudSearchListener {
		
		private Handler handler;
		/**
		 * Replaced as a whole on each onPrintersFound, and cleared on sign-out and when the cloud
		 * setting changes.
		 */
		private List<Printer> printers = new ArrayList<Printer>();
		
		public CloudPrinterLoader(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onStart() {
			handler.sendEmptyMessage(1);
		}		

		@Override
		public String onChallenge(String accountName) {
			// Fetches the token for the given account from GoogleAuthHelper and returns it;
			// requireContext throws if the fragment is detached.
			return GoogleAuthHelper.getToken(accountName, requireContext());
		}

		@Override
		public void onPrintersFound(List<PrinterBase> found) {
			// Builds a fresh list and casts each entry to Printer, so any found entry that is not
			// a Printer raises ClassCastException here.
			List<Printer> printers = new ArrayList<Printer>();
			for (PrinterBase printer : found) {
				printers.add((Printer) printer);
			}
			this.printers = printers;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = printers;
			handler.sendMessage(msg);
		}

		@Override
		public void onFinish(Result result) {
			// Only Result.OK counts as success and becomes message 2; any other result travels in
			// message 3 so it can be shown.
			if (result == Result.OK) {
				handler.sendEmptyMessage(2);
			} else {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onAuthIntent(Intent i) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = i;
			handler.sendMessage(msg);
		}

		public List<Printer> getPrinters() {
			return printers;
		}

		/**
		 * Lets refreshPrinters point an existing loader at this fragment's current handler before
		 * reusing it.
		 */
		public void setHandler(Handler handler) {
			this.handler = handler;
		}
		
	};
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
	 * the loader's messages are handled on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					try {
						// The loaded list is appended after clearing the selection; printers
						// itself is not emptied here.
						clearPrinters();
						printers.addAll((List<Printer>) msg.obj);
						adapter.notifyDataSetChanged();
						if (wizardMode) {
							// In wizard mode the list is redrawn again 100 ms later, after it has
							// taken the new data.
							postDelayed(new Runnable() {
								
								@Override
								public void run() {
									ScreenUtils.refreshList((ListView) rootView.findViewById(android.R.id.list));									
								}
							}, 100L);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				case 1:
					try {
						clearPrinters();
						adapter.notifyDataSetChanged();
						if (wizardMode) {
							postDelayed(new Runnable() {
								
								@Override
								public void run() {
									ScreenUtils.refreshList((ListView) rootView.findViewById(android.R.id.list));									
								}
							}, 100L);
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				case 2:
					try {
						activity.hideProgress();
						
						// The no-printers dialog appears only after discovery ends with Result.OK
						// and the list is empty.
						if (printers.size() == 0) {
							showNoPrintersDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				case 3:
					try {
						activity.showResult((Result) msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				case 4:
					try {
						// authFailed flips on every auth intent: the first intent opens the
						// consent screen and sets it true, the next one reports
						// ERROR_CLOUD_AUTHORIZATION_FAILED and sets it false again.
						if (!authFailed) {
							startActivity((Intent) msg.obj);
							activity.hideProgress();
						}
						else {
							Result result = Result.DISCOVER_ERROR;
							result.setError(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
							activity.showResult(result);
						}
						authFailed = !authFailed;						
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				case 5:
					// Sent once new tokens are stored, so discovery runs with the refresh token
					// field.
					refreshPrinters(true, refreshToken);
					break;
				case 6:
					try {
						activity.showProgress(getResources().getString(com.hammermill.premium.R.string.processing));
						((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, callback);
						
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log(e);
					}
					break;
				default:
					break;
			}
		}
	};	
	
    @Override
    protected void onListItemLongClick(int position) {
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Preferences and the cloud flag are read again on each call, because onResume calls this method
		// again when the cloud setting changes.
		activity = (HostActivity) getActivity();
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		accountName = preferences.getString("GoogleCloudAccount", null);
		refreshToken = preferences.getString("cloudprint_refresh_token", null);
		// cloudEnabled picks the mode: in account mode refresh discovers by account name,
		// otherwise refresh needs a stored refresh token.
		cloudEnabled = ScreenUtils.canUseSystemAccounts(activity, true);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (cloudEnabled) {
					refreshPrinters(true, null);
				}
				else {
					// In token mode the refresh button does nothing while no refresh token is
					// stored.
					if (hasRefreshToken()) {						
						refreshPrinters(true, refreshToken);
					}
				}				
			}
		});
		accountsButton = (Button) rootView.findViewById(com.hammermill.premium.R.id.button_accounts);
		if (cloudEnabled) {
			refreshButton.setEnabled(true);
			
			
			accountsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		            pickAccount();
				}
			});
		}
		else {
			if (hasRefreshToken()) {
				showSignOutButton();
			}
			else {
				showSignInButton();
			}
		}
		// callback is created here so that the later connect in message 6 can report through
		// messageHandler.
		callback = new PrinterProgressCallback(messageHandler);
		savedState = savedInstanceState;
		if (PermissionHelper.hasPermissions(requireContext(), Manifest.permission.READ_CONTACTS)) {
			loadPrinterList();
		}
		else {
			// The request code 34556 is matched in onRequestPermissionsResult, which calls
			// loadPrinterList once permission is granted.
			requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}, 34556);
		}
	}

	private void loadPrinterList() {
		// With a saved state the list and the adapter are not rebuilt here.
		if (savedState == null) {
			printers = new ArrayList<>();
			if (printerLoader != null) {
				printers.addAll(printerLoader.getPrinters());
			}
			adapter = new PrinterListAdapter(activity, printers);
			// force is wizardMode, so outside the wizard an existing loader is not rerun and its
			// cached list is shown; without a loader discovery always starts.
			refreshPrinters(wizardMode, refreshToken);
			listView.setAdapter(adapter);
		}
	}
	
	private boolean hasRefreshToken() {
		// The preference is read again only while the field is null.
		if (refreshToken == null) {
			refreshToken = preferences.getString("cloudprint_refresh_token", null);
		}
		return refreshToken != null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// handleResult returns true when it has taken the result; progress is then hidden.
		if (GoogleAuthHelper.handleResult(requestCode, data, activity, new GoogleAuthHelper.GoogleAuthCallback()	{
			
			@Override
			public void onTokens(Pair<String, String> tokens) {
				if (tokens != null) {
					
					showSignOutButton();
					// The second element of the token pair is kept as the refresh token and saved
					// before discovery is queued.
					refreshToken = tokens.second;
					SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("cloudprint_refresh_token", refreshToken);
                    editor.apply();
                    handler.sendEmptyMessage(5);
				}							
			}
		})) {
			activity.hideProgress();
			return;
		}
	}	
	
	/**
	 * The refreshToken parameter hides the field. Example: with no account and a null token,
	 * account mode opens the account picker and token mode does nothing; otherwise discovery
	 * starts when no loader exists yet, or when force is true.
	 */
	private void refreshPrinters(boolean force, String refreshToken) {		
		if (isAdded()) {
			if (accountName == null && refreshToken == null) {
				if (cloudEnabled) {
					pickAccount();
				}
			}
			else {
				if (printerLoader == null) {
					printerLoader = new CloudPrinterLoader(handler);
					activity.showProgress(getResources().getString(com.hammermill.premium.R.string.processing));
					((App) requireContext().getApplicationContext()).getPrintersManager().discoverCloud(accountName, refreshToken, printerLoader);
				}
				else if (force) {
					printerLoader.setHandler(handler);
					activity.showProgress(getResources().getString(com.hammermill.premium.R.string.processing));
					((App) requireContext().getApplicationContext()).getPrintersManager().discoverCloud(accountName, refreshToken, printerLoader);
				}
				// In account mode the accounts button shows the current account name.
				if (cloudEnabled && accountName != null) {
					accountsButton.setText(accountName);
				}				
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a container no view is returned, so onActivityCreated would fail on the missing buttons.
		if (container == null) {
			// no container to attach to, so there is no view to create
			return null;
		}
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		rootView = (View) inflater.inflate(com.hammermill.premium.R.layout.fragment_printer_details_cloud, container, false);
		listView = (ListView) rootView.findViewById(android.R.id.list);
		
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        // Wizard mode uses the bottom refresh button and the account panel; otherwise the top
        // refresh button is used.
        wizardMode = isWizard();
		if (wizardMode) {
			refreshButton = (Button) rootView.findViewById(com.hammermill.premium.R.id.button_refresh_bottom);			
			rootView.findViewById(com.hammermill.premium.R.id.text_account_panel).setVisibility(View.VISIBLE);
			((TextView) rootView.findViewById(com.hammermill.premium.R.id.text_account)).setText(accountName);
			rootView.findViewById(com.hammermill.premium.R.id.top_panel).setVisibility(View.GONE);
			rootView.findViewById(com.hammermill.premium.R.id.bottom_panel).setVisibility(View.VISIBLE);
		}
		else {
			refreshButton = (Button) rootView.findViewById(com.hammermill.premium.R.id.button_refresh);
		}
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// If system-account availability changed since setup, the cached list is cleared and setup
		// reruns with a null state, so loadPrinterList rebuilds everything.
		if (cloudEnabled != ScreenUtils.canUseSystemAccounts(activity, false)) {
			if (printerLoader != null) {
				printerLoader.printers.clear();
			}
			onActivityCreated(null);
		}
		else {
			if (authFailed) {
				// After a failed authorization the fragment retries discovery by account name
				// only.
				refreshPrinters(true, null);
			}
		}
	}

	private void showSignInButton() {
		// Refresh stays disabled until sign-in yields a token.
		refreshButton.setEnabled(false);
		accountsButton.setText(com.hammermill.premium.R.string.sign_in);
		accountsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GoogleAuthHelper.signIn(FragmentPrinterDetailsCloud.this, "https://www.googleapis.com/auth/cloudprint");
			}
		});
	}	
	
	private void showSignOutButton() {
		refreshButton.setEnabled(true);
		accountsButton.setText(com.hammermill.premium.R.string.logout);
		accountsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignInButton();
				clearPrinters();
				// The cleared list is the one the adapter also shows only if refilled from it.
				if (printerLoader != null) {
					printerLoader.printers.clear();
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				SharedPreferences.Editor editor = preferences.edit();
                editor.remove("cloudprint_refresh_token");
                editor.apply();
			}
		});
	}	
	
	private void pickAccount() {
		GoogleAuthHelper.chooseAccount(this, new GoogleAuthHelper.AccountCallback()		{

			@Override
			public void onAccountSelected(String acc) {
				// Choosing the same account again is ignored; a new account is saved and
				// discovered with no refresh token.
				if (!acc.equals(accountName)) {
					accountName = acc;
					SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("GoogleCloudAccount", accountName);
                    editor.apply();
					refreshPrinters(true, null);
				}
			}
		});
	}	
	
	private void showNoPrintersDialog() {
		// Shown only in single-pane mode and only while isResumed() is true.
		if (!isWizard() && isResumed()) {
			InstallDriverDialogBuilder confirmDialog = new InstallDriverDialogBuilder(activity, getResources().getString(com.hammermill.premium.R.string.no_printers_were_found) + "\n\n"
					+ getResources().getString(com.hammermill.premium.R.string.no_cloud_printers_text), com.hammermill.premium.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}, 0);
			confirmDialog.show();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// contacts permission request
			case 34556:
				// The grant is checked again through PermissionHelper rather than read from
				// grantResults.
				if (PermissionHelper.hasPermissions(requireContext(), permissions)) {
					// All required permissions granted, continue
					loadPrinterList();
				}
				else {
					// Permission was denied or request was cancelled
					showPermissionRequest(permissions, com.hammermill.premium.R.string.contacts_access_required_to_choose_account);
				}
				break;
			default:
				break;
		}
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes printers directly, so the adapter must show that same list.
		final Printer printer = printers.get(position);
		ActivityPrinter.selectedPrinter = printers.get(position);

		((App) requireContext().getApplicationContext()).getPrintersManager().getDriverInfo(printer, new PrintersListener() {

			@Override
			public void onFinish(LinkedHashMap<PrinterGroup, List<PrinterDriverInfo>> printerDriverInfos) {
				// Always uses the printer's first transport and the first driver for it; with no
				// driver for it, the user is asked to choose one.
				List<PrinterDriverInfo> infos = printerDriverInfos.get(ActivityPrinter.selectedDriver = ActivityPrinter.selectedPrinter.getTransportTypes().get(0));
				if (infos == null || infos.isEmpty()) {
					// This uses the superclass's handler, not the one in this class, where message
					// 1 would reset the list.
					FragmentPrinterDetailsCloud.super.handler.sendEmptyMessage(1);
					return;
				}
				ActivityPrinter.selectedConfig = infos.get(0);

				// Message 6 in this class's handler starts the connect with the chosen transport
				// and driver.
				handler.sendEmptyMessage(6);
			}

			@Override
			public void onStart() {

			}
		});
		adapter.notifyDataSetChanged();
	}

}
