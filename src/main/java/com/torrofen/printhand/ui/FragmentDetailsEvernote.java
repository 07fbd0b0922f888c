package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evernote.client.android.InvalidAuthenticationException;
import com.hammermill.premium.R;

import logging.ErrorLogger;

public class FragmentDetailsEvernote extends FragmentDetails {
	
	HostActivity activity;
	com.evernote.client.android.e_2 evernoteClient;
	
	private boolean loggedIn;
	
	boolean isTablet;
	View rootView;

	EditText searchText;
	View searchButton;
	Button logoutButton;
	Button reloadButton;
	
	FragmentExplorerEvernote explorerFragment;
	
	/**
	 * Static, so the filter survives new instances. It is also saved in the state bundle.
	 */
	public static String filterText = "";
	
	private void setEnabledRecursive(View view, boolean state) {

		view.setEnabled(state);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;

			for (int i = 0; i < vg.getChildCount(); i++) {
				setEnabledRecursive(vg.getChildAt(i), state);
			}
		}
	}
	
	private void updateLoginState() {
		loggedIn = isLoggedIn();
		if (loggedIn) {
			logoutButton.setText(R.string.logout);
		} else {
			// When signed out, every view is disabled except the logout button, which then acts as
			// the sign-in button.
			setEnabledRecursive(rootView, false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
	}
	
	private void setupSearch(int orientation) {
		
		searchButton = rootView.findViewById(R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		
		searchText = (EditText) rootView.findViewById(R.id.item_search_text_h);
		searchText.setText(filterText);
		searchText.setOnEditorActionListener(searchEditorActionListener);
		searchText.setOnKeyListener(searchKeyListener);
		// Focus moves to a placeholder view so the search box does not open the keyboard on
		// layout.
		searchText.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();
		
	}
	
	private boolean isLoggedIn() {
		// The login state is always read from the client and never cached. The loggedIn field only
		// records the last value seen, so U0 can detect a change.
		return evernoteClient.j();
	}
	
	private void showFilterCaption() {
		TextView filterText = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		filterText.setText(FragmentDetailsEvernote.filterText);
		filterText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View D0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isTablet = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_evernote, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isLoggedIn()) {
					try {

						evernoteClient.k(activity);
						updateLoginState();
						applyFilter(null);

					} catch (InvalidAuthenticationException e) {
						ErrorLogger.log(e);
					}
				} else {
					evernoteClient.a(activity, FragmentDetailsEvernote.this);
				}
			}
			
		});
		
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (explorerFragment != null) explorerFragment.reload(true);
			}
			
		});
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// back key
				if (keyCode == 4 && event.getAction() == KeyEvent.ACTION_UP && !explorerFragment.isAtRoot()) {
					return explorerFragment.navigateUp();
				}
				
				return false;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void U0() {
		super.U0();
		// Reloads the list only when the sign-in state changed while the fragment was not resumed,
		// for example after signing in elsewhere.
		if (loggedIn) {
			if (!evernoteClient.j()) {
				updateLoginState();
				applyFilter(null);
			}
		} else {
			if (evernoteClient.j()) {
				updateLoginState();
				applyFilter(null);
			}
		}
	}
	
	@Override
	public void V0(Bundle outState) {
		super.V0(outState);
		outState.putString("cur_files_text_filter", filterText);
	}
	
	@Override
	public void clearDetails() {
		Fragment filesExplorer = u().h0(R.id.files_cloud_storage_list);
		if (filesExplorer != null) {
			if (filesExplorer instanceof FragmentExplorerEvernote) {
				((FragmentExplorerEvernote) filesExplorer).cancelLoading();
			}
			FragmentTransaction transaction = u().m();
			transaction.r(FragmentTransaction.TRANSIT_NONE);
			transaction.n(filesExplorer);
			try {
				transaction.h();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} 
	}
	
	public void setReloadEnabled(boolean enabled) {
		if (reloadButton != null && isLoggedIn()) {
			// Changes the button only while the fragment is attached.
			if (h0()){
				reloadButton.setEnabled(enabled);
			}
		}
	}
	
	public void applyFilter(String text) {
		// A null text keeps the current filter and only rebuilds the explorer. Loading in the old
		// explorer is cancelled before it is replaced.
		if (activity == null || activity.isFinishing()) return;
		if (h0()) {
			if (text != null) filterText = text; 
			
			searchText.setText(filterText);
			
			showFilterCaption();
			
			Fragment fragment = u().h0(R.id.files_cloud_storage_list);
			if (fragment != null && fragment instanceof FragmentExplorerEvernote) {
				((FragmentExplorerEvernote) fragment).cancelLoading();
			}
			
			explorerFragment = FragmentExplorerEvernote.newInstance(isTablet);
			FragmentTransaction transaction = u().m();
			// A new explorer instance always replaces the old one, so each filter change starts a
			// fresh listing.
			transaction.o(R.id.files_cloud_storage_list, explorerFragment);
			transaction.r(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.h();
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = newConfig.orientation;
		
		setupSearch(orientation);
	}
	

	
	@Override
	public void t0(Bundle savedInstanceState) {
		super.t0(savedInstanceState);
		
		activity = (HostActivity) o();
		
		evernoteClient = com.evernote.client.android.e_2.h(activity, "YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET", com.evernote.client.android.e_2.a_2.PRODUCTION);
						
		setupSearch(R().getConfiguration().orientation);
		
		updateLoginState();
		
		// On a fresh start the list is built. On restore the fragment manager has already
		// recreated the explorer, so only the reference is taken back.
		if (savedInstanceState == null) {
			applyFilter(null);
		} else {
			Fragment filesExplorer = u().h0(R.id.files_cloud_storage_list);
			if (filesExplorer != null && filesExplorer instanceof FragmentExplorerEvernote) {
				explorerFragment = (FragmentExplorerEvernote) filesExplorer;
			}
		}
	}
	
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Enter
			
			if (keyCode == 66) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				
				return true;
			}
			
			return false;
		}
	};
	
	private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};
	
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			try {
				View focusedView = b0().findFocus();
				if (focusedView != null) {
					InputMethodManager imm = (InputMethodManager) o().getApplicationContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			
			applyFilter(searchText.getText().toString());
		}
	};
	
	@Override
	public void u0(int requestCode, int resultCode, Intent data) {
		super.u0(requestCode, resultCode, data);
		// returning from the Evernote sign-in
		if (requestCode == 14390 &&
				resultCode == Activity.RESULT_OK) {
			updateLoginState();
			// Deferred by one message so the fragment transaction does not run during the result
			// callback.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					applyFilter(null);
				}
			});
		}
	}

	
	
}
