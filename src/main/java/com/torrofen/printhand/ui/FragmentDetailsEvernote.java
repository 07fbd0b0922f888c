/*
 * Shows a searchable Evernote browser panel whose listing lives in a child explorer fragment.
 * onActivityCreated gets the Evernote session, wires up the search field and applies the login
 * state. On a fresh start, applyFilter builds the first explorer; after a restore, the existing
 * child is only re-linked. The search button, the keyboard Enter key and the IME search action all
 * lead to applyFilter, which stores the text in the static filterText and swaps in a new explorer.
 * Signing in or out, whether through the button, a returning sign-in result or a change noticed in
 * onResume, calls updateLoginState and then applyFilter(null) to rebuild the listing.
 */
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
	
	/**
	 * Set in onActivityCreated; applyFilter does nothing while it is still null.
	 */
	HostActivity activity;
	com.evernote.client.android.EvernoteSession evernoteClient;
	
	/**
	 * Login state as of the last updateLoginState call; onResume compares it with the session to
	 * notice sign-ins or sign-outs made elsewhere.
	 */
	private boolean loggedIn;
	
	boolean isTablet;
	View rootView;

	EditText searchText;
	View searchButton;
	Button logoutButton;
	Button reloadButton;
	
	FragmentExplorerEvernote explorerFragment;
	
	/**
	 * Static, so the filter survives this fragment being recreated and is shared by all instances;
	 * applyFilter(null) reuses it.
	 */
	public static String filterText = "";
	
	/**
	 * Enables or disables the view and then, depth first, every descendant, because changing a
	 * parent alone leaves its children as they were.
	 */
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
			setEnabledRecursive(rootView, true);
			logoutButton.setText(R.string.logout);
		} else {
			// When signed out, the whole panel is disabled, then the login button alone is
			// re-enabled so it can act as the sign-in button.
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
		// Moving focus to a separate placeholder view keeps the search field from holding focus
		// after setup.
		searchText.clearFocus();
		rootView.findViewById(R.id.tmp_focus).requestFocus();
		
	}
	
	private boolean isLoggedIn() {
		// The login state is always read from the client and never cached. The loggedIn field only
		// records the last value seen, so onResume can detect a change.
		return evernoteClient.isLoggedIn();
	}
	
	private void showFilterCaption() {
		TextView filterText = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		filterText.setText(FragmentDetailsEvernote.filterText);
		filterText.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isTablet = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_evernote, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same button signs out when a session exists and starts authentication
				// otherwise; updateLoginState keeps its label in step.
				if (isLoggedIn()) {
					try {

						evernoteClient.logOut(activity);
						updateLoginState();
						// Rebuilding the explorer after sign-out drops the listing fetched under
						// the old session.
						applyFilter(null);

					} catch (InvalidAuthenticationException e) {
						ErrorLogger.log(e);
					}
				} else {
					evernoteClient.authenticate(activity, FragmentDetailsEvernote.this);
				}
			}
			
		});
		
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (explorerFragment != null) explorerFragment.refreshListing(true);
			}
			
		});
		
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// back key
				if (keyCode == 4 && event.getAction() == KeyEvent.ACTION_UP && !explorerFragment.isAtRoot()) {
					return explorerFragment.goToRoot();
				}
				
				return false;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Acts only when the session state differs from the cached one, so a plain resume does not
		// rebuild the explorer.
		if (loggedIn) {
			if (!evernoteClient.isLoggedIn()) {
				updateLoginState();
				applyFilter(null);
			}
		} else {
			if (evernoteClient.isLoggedIn()) {
				updateLoginState();
				applyFilter(null);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cur_files_text_filter", filterText);
	}
	
	@Override
	public void onSelectionCleared() {
		// Cancels the child explorer's loading and removes it; a commit failure, such as one after
		// the state has been saved, is logged instead of propagating.
		Fragment filesExplorer = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (filesExplorer != null) {
			if (filesExplorer instanceof FragmentExplorerEvernote) {
				((FragmentExplorerEvernote) filesExplorer).cancelLoading();
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.remove(filesExplorer);
			try {
				transaction.commit();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} 
	}
	
	public void setReloadEnabled(boolean enabled) {
		// While signed out, reload stays as updateLoginState left it, and the button is touched
		// only while the fragment is attached.
		if (reloadButton != null && isLoggedIn()) {
			if (isAdded()){
				reloadButton.setEnabled(enabled);
			}
		}
	}
	
	public void applyFilter(String text) {
		// Does nothing before onActivityCreated, while the activity is finishing, or when
		// detached; a null text reapplies the stored filter.
		if (activity == null || activity.isFinishing()) return;
		if (isAdded()) {
			if (text != null) filterText = text; 
			
			searchText.setText(filterText);
			
			showFilterCaption();
			
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			// The outgoing explorer's loading is cancelled before it is replaced, so it stops
			// working on a listing that will not be shown.
			if (fragment != null && fragment instanceof FragmentExplorerEvernote) {
				((FragmentExplorerEvernote) fragment).cancelLoading();
			}
			
			// A fresh explorer is created on every call rather than reused, so each filter change
			// starts a new listing.
			explorerFragment = FragmentExplorerEvernote.newInstance(isTablet);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.files_cloud_storage_list, explorerFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		int orientation = newConfig.orientation;
		
		setupSearch(orientation);
	}
	

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = (HostActivity) getActivity();
		
		evernoteClient = com.evernote.client.android.EvernoteSession.getInstance(activity, "YOUR_EVERNOTE_CONSUMER_KEY", "YOUR_EVERNOTE_CONSUMER_SECRET", com.evernote.client.android.EvernoteSession.EvernoteService.PRODUCTION);
						
		setupSearch(getResources().getConfiguration().orientation);
		
		updateLoginState();
		
		// With saved state, the child explorer is already restored, so only the reference is
		// recovered instead of adding a second one.
		if (savedInstanceState == null) {
			applyFilter(null);
		} else {
			Fragment filesExplorer = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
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
				// Enter is consumed on both key down and key up, but the search fires only on
				// release, so one key press gives one search.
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
				// Hiding the soft keyboard is best effort; any failure is logged and the filter is
				// still applied.
				View focusedView = getView().findFocus();
				if (focusedView != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// returning from the Evernote sign-in
		if (requestCode == 14390 &&
				resultCode == Activity.RESULT_OK) {
			updateLoginState();
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
					applyFilter(null);
				}
			});
		}
	}

	
	
}
