/*
 * Shows SugarSync details as a child dashboard in one of two forms, authorized or unauthorized,
 * chosen by whether a refresh token is stored in the CLOUD preferences. When the activity is
 * created, tokens are first moved over from the older sugarsync preferences file. It then opens
 * the auth dialog if there is no refresh token, or puts an authorized dashboard in place if there
 * is one. The dialog reports back through the handler, whose message code picks the dashboard and
 * any message to show. onResume swaps the dashboard when it no longer matches the stored token,
 * and onSelectionCleared removes the child fragments.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import logging.ErrorLogger;

import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.hammermill.premium.R;

public class FragmentDetailsSugarSync extends FragmentDetails {

	/**
	 * Set in onActivityCreated, and the handler uses it, so handler messages must not arrive
	 * before then.
	 */
	HostActivity activity;
	/**
	 * The CLOUD preferences, also set in onActivityCreated, and read by hasRefreshToken.
	 */
	SharedPreferences preferences;
	/**
	 * Receives results from the auth dialog. what 0 shows the unauthorized dashboard, 1 shows the
	 * authorized one and hides progress, and 2 shows the unauthorized one, hides progress and
	 * shows a message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			androidx.fragment.app.Fragment newDetails = null;

			switch (msg.what) {

				case 0:
					newDetails = FragmentDetailsSugarSyncDashboard.newInstance(false);
					break;

				case 1:
					newDetails = FragmentDetailsSugarSyncDashboard.newInstance(true);
					activity.hideProgress();
					break;

				case 2:
					newDetails = FragmentDetailsSugarSyncDashboard.newInstance(false);
					activity.hideProgress();

					// An arg1 of 0 means obj is already the message text. Any other arg1 is read
					// as a string resource id, and obj, when present, is appended after a blank
					// line: a resource id plus obj "timeout" shows the resource text, two
					// newlines, then timeout.
					switch (msg.arg1) {

						case 0:
							activity.showMessage((String) msg.obj);
							break;

						default:
							if (msg.obj == null) {
								activity.showMessage(getString(msg.arg1));
							} else {
								activity.showMessage(getString(msg.arg1) + "\n\n" + msg.obj);
							}

					}

					break;
			}

			// Puts the chosen dashboard in the container with no transition animation.
			FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(0);
			fragmentTransaction.replace(R.id.sugarsync_dashboard2, newDetails);
			fragmentTransaction.commit();
		};
	};

	/**
	 * Migrates tokens from the legacy SugarSync-specific shared preferences file
	 * ("sugarsync") to the new generic file ("CLOUD").
	 */
	private void migrateLegacyTokens() {
		SharedPreferences legacy = activity.getSharedPreferences("sugarsync", HostActivity.MODE_PRIVATE);
		String accessToken = legacy.getString("SugarSyncAccessToken", null);
		String refreshToken = legacy.getString("SugarSyncRefreshToken", null);
		long accessTokenExpiration = legacy.getLong("SugarSyncExpiration", 0);

		// Tokens move only when all three legacy values exist and the expiration is non-zero;
		// otherwise nothing is copied and the legacy file is left as it is.
		if (accessToken != null && refreshToken != null && accessTokenExpiration != 0) {
			// Copy to new location
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("SugarSyncRefreshToken", refreshToken);
			editor.putString("SugarSyncAccessToken", accessToken);
			editor.putLong("SugarSyncExpiration", accessTokenExpiration);
			// The new copy is written before the legacy keys are cleared. apply updates the
			// in-memory preferences at once, so hasRefreshToken sees the copied token right away.
			editor.apply();

			// Clear old location
			SharedPreferences.Editor legacyEditor = legacy.edit();
			legacyEditor.remove("SugarSyncRefreshToken");
			legacyEditor.remove("SugarSyncAccessToken");
			legacyEditor.remove("SugarSyncExpiration");
			legacyEditor.apply();
		}

	}


	/**
	 * Only the presence of the refresh token counts; the access token and expiration are not
	 * checked.
	 */
	private boolean hasRefreshToken(){
		return preferences.getString("SugarSyncRefreshToken", null) != null;
	}

	@Override
	public void onResume() {
		super.onResume();

		androidx.fragment.app.Fragment fragment = getChildFragmentManager().findFragmentById(
				R.id.sugarsync_dashboard2);
		if(fragment != null && fragment instanceof FragmentDetailsSugarSyncDashboard){
			Bundle bundle = fragment.getArguments();
			// The dashboard's authorized argument records which form it was created in, so it can
			// be compared with the current token state.
			boolean authorized = bundle.getBoolean("authorized");
			if(!authorized && hasRefreshToken()){
				//refresh token is available but the dashboard is unauthorized, have to refresh
				//view
				FragmentDetailsSugarSyncDashboard newFragment = FragmentDetailsSugarSyncDashboard.newInstance(true);
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(0);
				fragmentTransaction.replace(R.id.sugarsync_dashboard2, newFragment);
				fragmentTransaction.commit();
			} else if(authorized && !hasRefreshToken()){
				//refresh token is gone, show the unauthorized dashboard
				FragmentDetailsSugarSyncDashboard newFragment = FragmentDetailsSugarSyncDashboard.newInstance(false);
				FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
				fragmentTransaction.setTransition(0);
				fragmentTransaction.replace(R.id.sugarsync_dashboard2, newFragment);
				fragmentTransaction.commit();
			}
		}
	}

	@Override
	public void onSelectionCleared() {
		// The layout counts as two-panel when the activity's details view exists and is visible.
		boolean twoPanel = false;
		View details = getActivity().findViewById(R.id.details);
		if (details != null && details.getVisibility() == View.VISIBLE) {
			twoPanel = true;
		}

		if (twoPanel) {
			androidx.fragment.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (fragment != null) {
				FragmentTransaction fragmentTransaction = getChildFragmentManager()
						.beginTransaction();
				fragmentTransaction.setTransition(0);
				fragmentTransaction.remove(fragment);
				// Commit failures are logged and ignored so the remaining fragments are still
				// removed.
				try {
					fragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log("", "", e);
				}
			}

			androidx.fragment.app.Fragment explorer = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (explorer != null) {
				// A SugarSync explorer is told to stop loading before it is removed.
				if (explorer instanceof FragmentExplorerSugarSync) {
					((FragmentExplorerSugarSync) explorer).cancelLoading();
				}
				FragmentTransaction fragmentTransaction = getChildFragmentManager()
						.beginTransaction();
				fragmentTransaction.setTransition(0);
				fragmentTransaction.remove(explorer);
				try {
					fragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
					ErrorLogger.log("", "", e);
				}
			}
		}

		// The dashboard is removed in both the single-panel and two-panel layouts.
		androidx.fragment.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (fragment != null) {
			FragmentTransaction fragmentTransaction = getChildFragmentManager()
					.beginTransaction();
			fragmentTransaction.setTransition(0);
			fragmentTransaction.remove(fragment);
			try {
				fragmentTransaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLogger.log("", "", e);
			}
		}
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = (HostActivity) getActivity();
		preferences = activity.getSharedPreferences("CLOUD", HostActivity.MODE_PRIVATE);
		// Migration must run before the token check below, so that a token stored only in the
		// legacy file still counts.
		migrateLegacyTokens();

		DialogFragmentSugarSyncAuth authFragment;
		// On a fresh start with no refresh token, a dialog already shown under the same tag is
		// reused instead of opening a second one, and either way it gets this fragment's handler.
		if (savedInstanceState == null) {
			if (!hasRefreshToken()) {
				authFragment = (DialogFragmentSugarSyncAuth) getParentFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
				if(authFragment == null) {
					authFragment = new DialogFragmentSugarSyncAuth();
					authFragment.setHandler(handler);
					authFragment.show(getParentFragmentManager(), "DialogFragmentSugarSyncAuth");
				} else {
					authFragment.setHandler(handler);
				}
			} else {
				androidx.fragment.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
				// With a refresh token, an authorized dashboard is added unless a dashboard
				// already fills the container.
				if (fragment == null || !(fragment instanceof FragmentDetailsSugarSyncDashboard)) {
					FragmentDetailsSugarSyncDashboard newFragment = FragmentDetailsSugarSyncDashboard.newInstance(true);
					FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
					fragmentTransaction.setTransition(0);
					fragmentTransaction.replace(R.id.sugarsync_dashboard2, newFragment);
					fragmentTransaction.commit();
				}
			}
		} else {
			// After recreation a restored dialog, if any, is given this instance's handler so that
			// its results reach the current fragment.
			authFragment = (DialogFragmentSugarSyncAuth) getParentFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
			if (authFragment != null) {
				authFragment.setHandler(handler);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Returns no view when there is no container to attach it to.
		if (container == null) {
			return null;
		}

		View v = inflater.inflate(R.layout.fragment_details_sugarsync, container, false);
		// FILL_PARENT makes the view fill its container in both directions.
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		return v;

	}

}
