/*
 * Shows the signed-in user's SugarSync top-level places as a clickable list and opens the chosen
 * place's contents. When the fragment is marked authorized, loadPlaces fetches the user XML on a
 * worker thread through loadXml and keeps the known place elements as PlaceEntry objects.
 * showPlaces then builds one tagged view per place on the UI thread, and a click goes through
 * selectPlace. selectPlace either swaps the side details fragment or starts a separate details
 * activity. Fetch failures are recorded in shared error fields and shown once by showError, and
 * the authorized flag lives in the fragment arguments.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import logging.ErrorLogger;

import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentDetailsSugarSyncDashboard extends Fragment {

	/**
	 * These three arrays are parallel, and the position found in placeKeys indexes the other two,
	 * so their orders must stay aligned; for example "webArchive" gives index 2, which maps to
	 * "Web Archive" and icon_ss_web_archive.
	 */
	private static final List<String> placeKeys = Arrays.asList("workspaces", "magicBriefcase", "webArchive", "mobilePhotos", "receivedShares");
	private static final String[] placeNames = {"Devices", "My SugarSync", "Web Archive", "Mobile Photos", "Received Shares"};
	private static final int[] placeIcons = {R.drawable.icon_ss_devices, R.drawable.icon_ss_my_sugarsync, R.drawable.icon_ss_web_archive, R.drawable.icon_ss_mobile_photos, R.drawable.icon_ss_shared_folder};

	View rootView;

	HostActivity activity;
	boolean hasDetailsPane;

	Button authButton;

	/**
	 * places is filled on the worker thread in loadPlaces, while placeViews is appended to on the
	 * UI thread in showPlaces.
	 */
	protected ArrayList<PlaceEntry> places;
	protected ArrayList<FilterItemView> placeViews;

	/**
	 * An empty string means no place is selected; the value is saved in onSaveInstanceState and
	 * restored by loadPlaces.
	 */
	String curPlace = "";

	private final OkHttpClient httpClient = new OkHttpClient();

	/**
	 * These error fields are set by loadXml on the worker thread and are read and reset by
	 * showError on the UI thread.
	 */
	boolean hasError = false;
	int errorResId = 0;
	String errorDetail = null;

	private Document loadXml(String url) {
        // The access token comes from the token store; any failure it records is copied into this
        // fragment's error fields and then cleared in the store, so showError reports it once.
        DialogFragmentSugarSyncAuth.TokenStore tokenStore = new DialogFragmentSugarSyncAuth.TokenStore(activity, httpClient);
        String authHeader = tokenStore.getAccessToken();
        if(tokenStore.failed) {
        	hasError = true;
        	errorResId = tokenStore.errorResId;
        	errorDetail = tokenStore.errorBody;
        	tokenStore.failed = false;
        	tokenStore.errorResId = 0;
        	tokenStore.errorBody = null;
		}
        Response response = null;
        // Without a token no request is made and null is returned, carrying whatever error the
        // token store reported.
        if(authHeader != null) {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url);
                builder.addHeader("Authorization", authHeader);
                builder.get();
                response = httpClient.newCall(builder.build()).execute();

				int responseCode = response.code();
				// Only a 2xx response is parsed. A 4xx maps to http_error and a 5xx to
				// sugarsync_error, each with the HTTP status message as detail, so a 401 shows the
				// http_error text followed by that message.
				if( responseCode >= 200 && responseCode <= 299 ) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// the response comes from the network, so entities are not expanded
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document doc = db.parse( new BufferedInputStream(response.body().byteStream()) );
					return doc;
				} else if( responseCode >= 400 && responseCode <= 499 ) {
					hasError = true;
					errorResId = R.string.http_error;
					errorDetail = response.message();
				} else if( responseCode >= 500 && responseCode <= 599 ) {
					hasError = true;
					errorResId = R.string.sugarsync_error;
					errorDetail = response.message();
				}

            } catch (IOException e) {
                e.printStackTrace();
				hasError = true;
				errorResId = R.string.authorization_failed_or_network_error;
				errorDetail = null;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLogger.log("","",e);
            } finally {
				// The finally block runs after a successful parse has fully consumed the body, so
				// closing the response here does not cut the document short.
				if (response != null)
					response.close();
			}

        }
		return null;
	}

	/**
	 * The check-state update is posted to the UI thread because this method is also called from
	 * the worker thread in loadPlaces.
	 */
	void selectPlace(String link, boolean load) {
		curPlace = link;
		if( hasDetailsPane ) {
			activity.runOnUiThread( new Runnable() {
				public void run() {
					// An empty link leaves the current check marks unchanged.
					if( link != null && !link.equals("") ) {
						FilterItemView selectedView = (FilterItemView) rootView.findViewWithTag(link);
						for(FilterItemView view : placeViews) {
							view.setChecked( selectedView == view );
						}
					}
				}
			});
			Fragment details = getParentFragmentManager().findFragmentById(R.id.sugarsync_details2);
			// The details pane is replaced only when it is missing, of another type, or showing
			// another link, or when the link is empty, so clicking the place already shown keeps
			// its fragment. An empty link always installs a blank details fragment, as after
			// sign-out.
			if( details == null || !(details instanceof FragmentDetailsSugarSyncDetails) || !link.equals( ((FragmentDetailsSugarSyncDetails) details).getLink() ) || link.equals("") ) {
				details = FragmentDetailsSugarSyncDetails.newInstance(link, true, load);
				FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		        transaction.replace(R.id.sugarsync_details2, details);
		        transaction.setTransition(0);
		        transaction.commit();
			}
		} else if( load ) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivitySugarSyncDetails.class);
			intent.putExtra("link", link);
			FilterItemView view = (FilterItemView) rootView.findViewWithTag(link);
			if( view != null ) {
				intent.putExtra("place", view.getText());
			}
			startActivity(intent);
		}
	}

	private View.OnClickListener placeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			selectPlace( (String) v.getTag(), true );
		}

	};

	/**
	 * Receives results from the auth dialog: 0 marks unauthorized, 1 marks authorized and loads
	 * places, and 2 reports a failure. For 2, an arg1 of 0 means obj is the message text;
	 * otherwise arg1 is a string resource and any obj is appended after a blank line.
	 */
	private Handler authHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle args = getArguments();
			switch (msg.what) {
			case 0:
				args.putBoolean("authorized", false);
				break;

			case 1:
				args.putBoolean("authorized", true);
                authButton.setText(R.string.logout);
				activity.hideProgress();
				loadPlaces(args);
				break;

			case 2:
				args.putBoolean("authorized", false);
				activity.hideProgress();
				if( msg.arg1 == 0 ) {
					activity.showMessage( (String) msg.obj );
				} else {
					if( msg.obj == null ) {
						activity.showMessage( getString(msg.arg1) );
					} else {
						activity.showMessage( getString(msg.arg1) + "\n\n" + msg.obj);
					}
				}
				break;

			default:
				break;
			}

		}

	};

	/**
	 * Runs the network request off the UI thread. The place list is fetched only once and reused
	 * while places is non-empty.
	 */
	private void loadPlaces(final Bundle args) {
		activity.showProgress( getResources().getString(R.string.processing) );
		Thread thread = new Thread() {
			public void run() {
				// The list is fetched only while it is empty, so a failed or empty fetch is
				// retried on the next call.
				if( places == null || places.isEmpty() ) {
					places = new ArrayList<PlaceEntry>();
					placeViews = new ArrayList<FilterItemView>();
					Document doc = loadXml("https://api.sugarsync.com/user");
					if( doc != null ) {
						Element e = doc.getDocumentElement();
						NodeList nl = e.getChildNodes();
						for (int i = 0; i < nl.getLength(); i++) {
							Node node = nl.item(i);
							// Text-less elements and non-element nodes are skipped, and the link
							// is the text of the element's first child.
							if (node.getNodeType() != Node.ELEMENT_NODE || node.getFirstChild() == null) {
								continue;
							}
							String key = node.getNodeName();
							String link = node.getFirstChild().getNodeValue();
							int index = placeKeys.indexOf(key);
							// Unknown element names are ignored, and places keep the order in
							// which they appear in the XML rather than the order of placeKeys.
							if (index >= 0) {
								PlaceEntry place = new PlaceEntry(index, placeNames[index], link);
								places.add(place);
							}
						}
					}
				}

				if( rootView != null ) {
					showPlaces();
				}

				if( args != null ) {
					// Bundle.getString returns null when "curPlace" is absent, as in the plain
					// arguments passed by authHandler, and that case resets the selection to
					// empty.
					curPlace = args.getString("curPlace");
					if( curPlace == null || places.size() == 0 ) {
						curPlace = "";
					}
				}

				if( hasDetailsPane && rootView != null ) {
					selectPlace(curPlace, !"".equals(curPlace));
				}

				// showError always runs because it also hides the progress indicator that
				// loadPlaces showed.
				showError();
			}
		};
		thread.start();
	}

	/**
	 * index points into placeIcons and placeNames, and link is the URL used as both the view tag
	 * and the details link.
	 */
	private class PlaceEntry {
		public int index;
		public String name;
		public String link;

		public PlaceEntry(int index, String name, String link) {
			this.index = index;
			this.name = name;
			this.link = link;
		}
	}

	private void showPlaces() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.places_holder);
				layout.removeAllViews();
				for(PlaceEntry place : places) {
					try {
						String name = place.name;
						FilterItemView placeView = new FilterItemView(getActivity(), placeIcons[place.index], name, "printer_dashboard");
						// The link tag is what selectPlace uses with findViewWithTag to find this
						// view again.
						placeView.setTag(place.link);
						layout.addView(placeView);
						placeViews.add(placeView);
						placeView.setOnClickListener(placeClickListener);
					} catch (Exception e) {
						e.printStackTrace();
						ErrorLogger.log("","",e);
					}
				}
			}
		});
	}

	private boolean isAuthorized() {
		// The flag is kept in the arguments bundle, which the auth handler and sign-out both
		// update.
		return getArguments().getBoolean("authorized");
	}

	public static FragmentDetailsSugarSyncDashboard newInstance(boolean authorized) {
		FragmentDetailsSugarSyncDashboard fragment = new FragmentDetailsSugarSyncDashboard();
		Bundle args = new Bundle();
		args.putBoolean("authorized", authorized);
		fragment.setArguments(args);
        return fragment;
    }

	private void showError() {
		try {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							activity.hideProgress();
							// The error fields are reset after display, so each recorded error is
							// shown only once.
							if( hasError ) {
								if( errorDetail == null ) {
									activity.showMessage( getString(errorResId) );
								} else {
									activity.showMessage( getString(errorResId) + "\n\n" + errorDetail);
								}
								hasError = false;
								errorResId = 0;
								errorDetail = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
							ErrorLogger.log("","",e);
						}
					}
				});
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLogger.log("","",e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadPlaces reads this key back when it receives savedInstanceState.
		outState.putString("curPlace", curPlace);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        activity = (HostActivity) getActivity();

		// A visible R.id.details view in the host activity marks the two-pane layout, in which
		// places open in the side details pane.
		View detailsPane = activity.findViewById(R.id.details);
		hasDetailsPane = ( detailsPane != null && detailsPane.getVisibility() == View.VISIBLE );

		// authButton is already set here because onCreateView runs before onActivityCreated.
		if( isAuthorized() ) {
            authButton.setText(R.string.logout);
			loadPlaces(savedInstanceState);
		} else {
			authButton.setText(R.string.sign_in);
			// While unauthorized, an empty selection puts a blank details fragment into the
			// two-pane layout and does nothing on a single pane.
			selectPlace("", false);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 super.onCreateView(inflater, container, savedInstanceState);
         rootView = inflater.inflate(R.layout.fragment_details_sugarsync_dashboard, container, false);

         authButton = (Button) rootView.findViewById(R.id.button_sugarsync_log);
         authButton.setOnClickListener(new View.OnClickListener() {

 			public void onClick(View v) {
 			    try {
                     // Signing out clears the flag, the shown places and the selection, then
                     // removes the stored SugarSync tokens and expiration from the "CLOUD"
                     // preferences.
                     if (isAuthorized()) {
                         Bundle args = getArguments();
                         args.putBoolean("authorized", false);
                         authButton.setText(R.string.sign_in);
                         LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.places_holder);
                         layout.removeAllViews();
                         selectPlace("", false);
                         SharedPreferences sp = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
                         SharedPreferences.Editor editor = sp.edit();
                         editor.remove("SugarSyncRefreshToken");
                         editor.remove("SugarSyncAccessToken");
                         editor.remove("SugarSyncExpiration");
                         editor.apply();
                     } else {
                         // Signing in opens the auth dialog, which reports its result to
                         // authHandler.
                         DialogFragmentSugarSyncAuth dialog = new DialogFragmentSugarSyncAuth();
                         dialog.setHandler(authHandler);
                         dialog.show(getParentFragmentManager(), "DialogFragmentSugarSyncAuth");
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                     ErrorLogger.log("","",e);
                 }
 			}
         });
         return rootView;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // TODO здесь пересоздаем view - это кошерно?
        if( rootView != null && isAuthorized() ) {
        	showPlaces();
        }
    }

}
