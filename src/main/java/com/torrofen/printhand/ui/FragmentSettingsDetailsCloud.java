/*
 * Builds one sign-in toggle button for each cloud service that the app config enables, and keeps
 * each button's enabled and authorised state in step with that service's sign-in flow. onCreate
 * reads the config and creates the storage helpers and the Facebook login callback, and
 * onActivityCreated then builds the buttons, which need those helpers. A click is routed by the
 * button's tag to a toggle method that either signs out at once or starts a sign-in and disables
 * the button. onActivityResult, onResume and the Facebook callback later re-enable the button and
 * set its authorised state. Google Drive tokens live in the "CLOUD" shared preferences.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.widget.CloudServiceButton;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cloud.CloudStorageHelper;
import config.AppConfig;
import logging.ErrorLogger;
import util.GoogleAuth;

public class FragmentSettingsDetailsCloud extends FragmentSettingsDetails {

	/**
	 * The only read permission asked for when toggleFacebook starts a Facebook login.
	 */
	private static final List<String> facebookReadPermissions = Arrays.asList("user_photos");

	private HostActivity activity;
	private AppConfig appConfig;
	private View rootView;
	private ViewGroup buttonHolder;
	private SharedPreferences preferences;
	private ArrayList<CloudServiceButton> cloudButtons;
	private CallbackManager facebookCallbackManager;
	/**
	 * Each helper is created in onCreate only when its service is enabled, and stays null
	 * otherwise; every use sits behind the same config check, directly or because its button
	 * exists only then.
	 */
	private CloudStorageHelper dropboxHelper, skydriveHelper, boxHelper;
	private EvernoteSession evernoteSession;

	/**
	 * The tag strings here must match those given to addCloudButton; an unknown tag does nothing.
	 * The flag is the button's own shown state, which the Facebook, Google Docs and Evernote
	 * toggles use, while the storage toggle asks its helper instead.
	 */
	private CloudServiceButton.OnAuthClickListener authClickListener = new CloudServiceButton.OnAuthClickListener() {
		@Override
		public void onAuthClick(String tag, boolean isAuthorised) {
			if ("facebook".equals(tag)) {
				toggleFacebook(tag, isAuthorised);
			} else if ("google_docs".equals(tag)) {
				toggleGoogleDocs(tag, isAuthorised);
			} else if ("box".equals(tag)) {
				toggleCloudStorage(boxHelper, tag);
			} else if ("dropbox".equals(tag)) {
				toggleCloudStorage(dropboxHelper, tag);
			} else if ("skydrive".equals(tag)) {
				toggleCloudStorage(skydriveHelper, tag);
			} else if ("evernote".equals(tag)) {
				toggleEvernote(tag, isAuthorised);
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (HostActivity)getActivity();
		// Mode 0 is Context.MODE_PRIVATE; buildCloudButtons reads the Google Drive tokens from
		// this file.
		preferences = activity.getSharedPreferences("CLOUD", 0);
		// Needs rootView from onCreateView and the helpers from onCreate, both of which the
		// fragment lifecycle runs earlier.
		buildCloudButtons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_settings_details_cloud, container, false);
		return rootView;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The toggles disable a button while a sign-in runs, so each enabled service re-enables
		// its button here. The same result goes to every enabled service in turn; nothing filters
		// by request code at this level.
		if (appConfig.isEvernoteEnabled()) {
			((CloudServiceButton)buttonHolder.findViewWithTag("evernote")).setButtonEnabled(true);
			// Evernote is marked authorised only for its own OAuth request code with RESULT_OK;
			// any other result leaves the shown state unchanged.
			if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {
				((CloudServiceButton)buttonHolder.findViewWithTag("evernote")).setAuthorised(true);
			}
		}

		if (appConfig.isDropboxEnabled()) {
			// The helper handles the result before isLoggedIn is read, so the button reflects any
			// sign-in this result completed.
			dropboxHelper.onActivityResult(requestCode, resultCode, data);
			((CloudServiceButton)buttonHolder.findViewWithTag("dropbox")).setButtonEnabled(true);
			if (dropboxHelper.isLoggedIn()) {
				((CloudServiceButton)buttonHolder.findViewWithTag("dropbox")).setAuthorised(true);
			}
		}

		if (appConfig.isSkydriveEnabled()) {
			skydriveHelper.onActivityResult(requestCode, resultCode, data);
			((CloudServiceButton)buttonHolder.findViewWithTag("skydrive")).setButtonEnabled(true);
			if (skydriveHelper.isLoggedIn()) {
				((CloudServiceButton)buttonHolder.findViewWithTag("skydrive")).setAuthorised(true);
			}
		}

		if (appConfig.isBoxEnabled()) {
			boxHelper.onActivityResult(requestCode, resultCode, data);
			((CloudServiceButton)buttonHolder.findViewWithTag("box")).setButtonEnabled(true);
			if (boxHelper.isLoggedIn()) {
				((CloudServiceButton)buttonHolder.findViewWithTag("box")).setAuthorised(true);
			}
		}

		if (appConfig.isFacebookEnabled()) {
			// The Facebook outcome reaches the callback registered in onCreate, which updates the
			// button there.
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

		if (appConfig.isGoogleDocsEnabled()) {
			// With non-null tokens the callback stores both and marks the button authorised. When
			// handleResult returns true the activity is recreated, which rebuilds these buttons
			// from the stored tokens.
			if (GoogleAuth.handleResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
				@Override
				public void onResult(Pair<String, String> tokens) {
					if (tokens != null) {
						String accessToken = tokens.first;
						String refreshToken = tokens.second;

						SharedPreferences.Editor editor = preferences.edit();
						// buildCloudButtons counts Google Docs as authorised only when both of
						// these keys hold a value.
						editor.putString("google_drive_refresh_token", refreshToken);
						editor.putString("google_drive_access_token", accessToken);
						editor.apply();

						activity.onOptionsChanged();

						((CloudServiceButton)buttonHolder.findViewWithTag("google_docs")).setAuthorised(true);
					}
				}
			})) {
				activity.recreate();
			}
		}
	}

	/**
	 * Dropbox, Box and OneDrive sign in through the app's own pickers, which return no result to
	 * onActivityResult; coming back, their buttons are enabled again and show whether a sign-in
	 * happened.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Before onActivityCreated has built the buttons there is nothing to refresh.
		if (buttonHolder == null) {
			return;
		}
		if (appConfig.isBoxEnabled()) {
			refreshCloudStorageButton(boxHelper, "box");
		}
		if (appConfig.isDropboxEnabled()) {
			refreshCloudStorageButton(dropboxHelper, "dropbox");
		}
		if (appConfig.isSkydriveEnabled()) {
			refreshCloudStorageButton(skydriveHelper, "skydrive");
		}
	}

	/**
	 * A button missing from the holder is skipped. Otherwise it is re-enabled and its authorised
	 * state is taken from the helper, not from the button.
	 */
	private void refreshCloudStorageButton(CloudStorageHelper cloudStorageHelper, String tag) {
		CloudServiceButton button = (CloudServiceButton) buttonHolder.findViewWithTag(tag);
		if (button != null) {
			button.setButtonEnabled(true);
			button.setAuthorised(cloudStorageHelper.isLoggedIn());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read here because the helper creation below, buildCloudButtons and every callback depend
		// on this config.
		appConfig = ((App)requireContext().getApplicationContext()).getConfig();

		if (appConfig.isDropboxEnabled()) {
			dropboxHelper = CloudStorageHelper.create("dropbox", getContext().getApplicationContext());
		}

		if (appConfig.isSkydriveEnabled()) {
			skydriveHelper = CloudStorageHelper.create("onedrive", getContext().getApplicationContext());
		}

		if (appConfig.isBoxEnabled()) {
			boxHelper = CloudStorageHelper.create("box", getContext().getApplicationContext());
		}

		if (appConfig.isFacebookEnabled()) {
			facebookCallbackManager = CallbackManager.Factory.create();
			// onSuccess marks the button authorised and re-enables it, while onCancel and onError
			// only re-enable it. Each callback finds the button by tag, so it relies on
			// buildCloudButtons having run.
			LoginManager.getInstance().registerCallback(facebookCallbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							((CloudServiceButton)buttonHolder.findViewWithTag("facebook")).setAuthorised(true);
							((CloudServiceButton)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
						}

						@Override
						public void onCancel() {

							((CloudServiceButton)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
						}

						@Override
						public void onError(FacebookException error) {
							ErrorLogger.log(error);
							((CloudServiceButton)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
						}
					});
		}
	}

	/**
	 * The view tag is what every findViewWithTag lookup in this class uses; the list is used
	 * afterwards to attach the click listener.
	 */
	private void addCloudButton(String tag, ViewGroup parent, boolean isAuthorized) {
		CloudServiceButton view = new CloudServiceButton(activity, tag, isAuthorized);
		view.setTag(tag);
		parent.addView(view);
		cloudButtons.add(view);
	}

	/**
	 * Clearing the holder keeps a rebuild from duplicating buttons. Display order follows the
	 * checks below: google_docs, facebook, box, dropbox, skydrive, evernote.
	 */
	private void buildCloudButtons() {
		cloudButtons = new ArrayList<>();
		buttonHolder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
		buttonHolder.removeAllViews();

		if (appConfig.isGoogleDocsEnabled()) {
			boolean isAuthorized = preferences.getString("google_drive_refresh_token", null) != null &&
					preferences.getString("google_drive_access_token", null) != null;
			addCloudButton("google_docs", buttonHolder, isAuthorized);
		}

		if (appConfig.isFacebookEnabled()) {
			// Facebook counts as authorised only while a current access token exists and has not
			// expired.
			boolean isAuthorized = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
			addCloudButton("facebook", buttonHolder, isAuthorized);
		}

		if (appConfig.isBoxEnabled()) {
			addCloudButton("box", buttonHolder, boxHelper.isLoggedIn());
		}

		if (appConfig.isDropboxEnabled()) {
			addCloudButton("dropbox", buttonHolder, dropboxHelper.isLoggedIn());
		}

		if (appConfig.isSkydriveEnabled()) {
			addCloudButton("skydrive", buttonHolder, skydriveHelper.isLoggedIn());
		}

		if (appConfig.isEvernoteEnabled()) {
			// The session is fetched only here, so toggleEvernote relies on the buttons having
			// been built first.
			evernoteSession = EvernoteSession.getInstance(
					activity,
					"YOUR_EVERNOTE_CONSUMER_KEY",
					"YOUR_EVERNOTE_CONSUMER_SECRET",
					EvernoteSession.EvernoteService.PRODUCTION);
			addCloudButton("evernote", buttonHolder, evernoteSession.isLoggedIn());
		}

		// Runs after all buttons exist, so each one gets the same routing listener.
		for (CloudServiceButton serviceButton: cloudButtons) {
			serviceButton.setOnAuthClickListener(authClickListener);
		}
	}


	/**
	 * Signing out clears the authorised state at once; if logOut throws
	 * InvalidAuthenticationException, the error is logged, its message is shown when non-null, and
	 * the authorised state is left as it was. Signing in hands the fragment to authenticate and
	 * disables the button until onActivityResult re-enables it.
	 */
	private void toggleEvernote(String tag, boolean isAuthorised) {
		if (isAuthorised) {
			try {
				((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(true);
				evernoteSession.logOut(activity);
				((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(false);
				((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setAuthorised(false);
			} catch (InvalidAuthenticationException e) {
				ErrorLogger.log(e);
				String errorString = e.getMessage();
				if (errorString != null) {
					activity.showMessage(errorString);
				}
			}
		} else {
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(true);
			evernoteSession.authenticate(activity, FragmentSettingsDetailsCloud.this);
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(false);
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}

	/**
	 * The helper's own login state decides between signing out and signing in. After login starts,
	 * the button stays disabled until onActivityResult or onResume re-enables it.
	 */
	private void toggleCloudStorage(CloudStorageHelper cloudStorageHelper,
									String tag) {
		if (cloudStorageHelper.isLoggedIn()) {
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(true);
			cloudStorageHelper.logout();
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(false);
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(true);
			cloudStorageHelper.login(FragmentSettingsDetailsCloud.this);
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setScanning(false);
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}

	/**
	 * Logging out is immediate. Logging in disables the button until one of the callbacks
	 * registered in onCreate re-enables it.
	 */
	private void toggleFacebook(String tag, boolean isAuthorised) {
		if (isAuthorised) {
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(true);
			LoginManager.getInstance().logOut();
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(false);
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(true);
			LoginManager.getInstance().logInWithReadPermissions(this, facebookReadPermissions);
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setScanning(false);
			((CloudServiceButton) buttonHolder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}

	/**
	 * Signing out removes both tokens with commit, which writes before returning. Signing in
	 * starts the GoogleAuth flow with a read-only Drive scope, and its tokens arrive in
	 * onActivityResult; the button is not disabled meanwhile.
	 */
	private void toggleGoogleDocs(String tag, boolean isAuthorised) {
		if (isAuthorised) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("google_drive_refresh_token");
			editor.remove("google_drive_access_token");
			editor.commit();
			((CloudServiceButton)buttonHolder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			GoogleAuth.startSignIn(FragmentSettingsDetailsCloud.this, "https://www.googleapis.com/auth/drive.readonly");
		}
	}

}
