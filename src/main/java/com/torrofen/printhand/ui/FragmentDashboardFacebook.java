/*
 * Shows a one-entry dashboard ("fb_albums") inside ActivityFacebook, with a login button that
 * requests the "user_photos" permission. A tapped entry opens only while a valid access token
 * exists; otherwise the tap performs a click on the login button. Once logged in, openItem either
 * replaces the details pane in a two-pane layout or starts the details activity. On phones, each
 * rebuildMenu also removes any leftover details fragment.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.facebook.login.widget.LoginButton;
import com.hammermill.premium.R;

import java.util.ArrayList;

import app.ui.DisplayUtils;
import logging.ErrorLogger;

public class FragmentDashboardFacebook extends Fragment {

    // =====================================================================
    // Fields
    // =====================================================================

    private ActivityFacebook activity;
    ArrayList<FilterItemView> menuItems;
    private ViewGroup rootView;
    boolean isTablet;
    boolean detailsVisible;
    String currentType;

    // =====================================================================
    // Fragment lifecycle
    // =====================================================================

    private boolean isLoggedIn() {
        // Logged in means a current access token exists and has not expired.
        com.facebook.AccessToken session = com.facebook.AccessToken.getCurrentAccessToken();
        return session != null && !session.isExpired();
    }

    /**
     * Adds a menu item to the given container
     *
     * @param id
     * @param container
     * @param iconId
     * @param nameId
     */
    private void addMenuItem(String id, ViewGroup container, int iconId, int nameId) {
        // Built without the position argument used by the main dashboard; entries appear in the
        // order they are added.
        FilterItemView filterItemView = new FilterItemView(getActivity(), iconId,
                getResources().getString(nameId), null);
        filterItemView.setTag(id);
        if (!isTablet) {
            filterItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        container.addView(filterItemView);
        menuItems.add(filterItemView);
    }
    /**
     * Inflate layout
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_facebook_dashboard, container,
                false);
        activity = (ActivityFacebook) getActivity();
        isTablet = DisplayUtils.isLargeScreen(activity);


        LoginButton authButton = (LoginButton) rootView.findViewById(R.id.fb_login_button);
        // Set before any tap, so both a direct press and triggerLogin ask for this permission.
        authButton.setPermissions("user_photos");

        // Init UI
        rebuildMenu();

        return rootView;
    }

    private void triggerLogin() {
        LoginButton authButton = (LoginButton) rootView.findViewById(R.id.fb_login_button);
        // Simulates a press on the login button, which starts the same login flow a user press
        // would.
        authButton.performClick();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores the activity reference if it is missing when the fragment resumes.
        if (activity == null) {
            activity = (ActivityFacebook) getActivity();
        }
    }

    /**
     * Store current navigation selection
     *
     * @param outState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onActivityCreated then replaces null with "splash" in two-pane
        // mode.
        outState.putString("curType", currentType);
    }

    // =====================================================================
    // Methods
    // =====================================================================

    /**
     * Reloads available menu items
     */
    public void rebuildMenu() {
        // Starts a new list, and the holder is emptied below, so each rebuild shows exactly one
        // entry.
        menuItems = new ArrayList<FilterItemView>();

        ViewGroup btnHolder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
        btnHolder.removeAllViews();

        addMenuItem("fb_albums", btnHolder, R.drawable.icon_facebook_gallery, R.string.albums);

        // One listener is shared by all entries and reads each entry's tag to get its type.
        View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens details
                openItem((String) v.getTag());
            }
        };

        for (FilterItemView item : menuItems) {
            item.setOnClickListener(itemClickListener);
        }

        // On phones, a details fragment left from an earlier two-pane layout is cleared and
        // removed. A failed removal is only logged.
        if (!isTablet) {
            FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null) {
                try {
                    details.onSelectionCleared();
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.remove(details);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }
    }

    void openItem(String type) {
        // Without a valid token the tap only starts login. The type is not stored, so the user
        // must tap again after logging in.
        if (!isLoggedIn()) {
            triggerLogin();
        } else {
            currentType = type;
            if (detailsVisible) {
                if (currentType != null && !"splash".equals(currentType)) {
                    FilterItemView selected = (FilterItemView) rootView
                            .findViewWithTag(currentType);
                    // The tapped entry is checked and the others are unchecked, keeping one
                    // selection.
                    selected.setChecked(true);
                    for (FilterItemView fiv : menuItems) {
                        if (selected != fiv) {
                            fiv.setChecked(false);
                        }
                    }
                }

                FragmentDetails details = (FragmentDetails) getParentFragmentManager().findFragmentById(R.id.details);
                // The fragment is replaced only when the shown type differs, so repeated taps on
                // "fb_albums" keep the existing details.
                if (details == null || !type.equals(details.getType2())) {
                    if (details != null) {
                        details.onSelectionCleared();
                    }
                    Fragment fragment = FragmentDetails.createForTypeWithTablet(type, isTablet);
                    FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                    ft.replace(R.id.details, fragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.commit();
                }
            } else {
                // Opens details
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityDetails.class);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The menu is rebuilt first. On tablets the check mark is then set again on the entry for
        // currentType, since the rebuilt entries start unchecked.
        rebuildMenu();

        if (isTablet) {
            if (currentType != null && !"splash".equals(currentType)) {
                FilterItemView selected = (FilterItemView) rootView.findViewWithTag(currentType);
                selected.setChecked(true);
                for (FilterItemView fiv : menuItems) {
                    if (selected != fiv) {
                        fiv.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Are we in two-pane layout?
        View switchLayout = getActivity().findViewById(R.id.details);
        detailsVisible = switchLayout != null
                && switchLayout.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            currentType = savedInstanceState.getString("curType");
        }

        // In two-pane mode the type falls back to "splash" when none was saved. No details
        // fragment is opened here; that happens only through openItem when an entry is tapped.
        if (detailsVisible && currentType == null) {
            currentType = "splash";
        }
    }

}
