/*
 * Shows a Google Drive file browser with a type filter, a text search box, a sign-in or logout
 * button and a child explorer fragment in files_cloud_storage_list. The tokens live in the private
 * "CLOUD" preferences. They are moved there from the default preferences when the activity is
 * created, and whether a token is present decides if the whole view tree is enabled. applyFilter
 * is the central path: it updates the filter state, refreshes the toolbar and captions, and
 * replaces the explorer with a new FragmentExplorerGDrive built from the filter mode and tokens.
 * onCreateView must run before onActivityCreated, which sets activity, preferences and the search
 * views that applyFilter and the buttons rely on.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;

import util.GoogleAuth;
import logging.ErrorLogger;

public class FragmentDetailsGDrive extends FragmentDetails {

    View rootView;
    HostActivity activity;
    /**
     * Reloaded from preferences by each hasAccessToken call, and set by a sign-in result or
     * saveAccessToken; passed to each new explorer.
     */
    public String accessToken;
    private String refreshToken;

    private SharedPreferences preferences;

    /**
     * Holds one item per entry of filterNames, each tagged with its index so applyFilter can check
     * the one equal to currentFilterIndex.
     */
    ArrayList<FilterItemView> filterItems;

    private String[] filterNames;

    /**
     * Static, so every instance shares it; it indexes filterNames, and 0 counts as no type filter
     * in computeFilterMode.
     */
    public static int currentFilterIndex = 0;
    public static String currentTextFilter = "";

    /**
     * Set from isTablet() and handed to every explorer created by applyFilter.
     */
    boolean canSignIn;
    boolean isLandscape;

    Button logoutButton;
    Button reloadButton;
    View searchButton;
    EditText searchEditText;
    /**
     * Holds the last state drawn; onResume compares it with the stored token to decide whether to
     * switch views.
     */
    private boolean loggedIn;
    FragmentExplorerGDrive explorerFragment;

    /**
     * Consumes Enter on both down and up so the field never gets it, but clicks search only on up,
     * so one press runs one search.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Hides the soft keyboard from whichever view has focus, and logs any failure so the search
     * still runs. It then keeps the type filter (-1) and sets the text filter to the box content;
     * an empty box clears the text filter.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View curFocus = getView().findFocus();
                if (curFocus != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(curFocus.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            applyFilter(-1, searchEditText.getText().toString());
        }
    };

    // Moves the Google Drive tokens from the default preferences into the cloud preferences.
    private void migrateTokens() {
        SharedPreferences oldPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String oldAccessToken = oldPreferences.getString("google_drive_access_token", null);
        String oldRefreshToken = oldPreferences.getString("google_drive_refresh_token", null);
        // Moves the pair only when both tokens exist; a lone token stays in the default
        // preferences.
        if (oldAccessToken != null && oldRefreshToken != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("google_drive_access_token", oldAccessToken);
            editor.putString("google_drive_refresh_token", oldRefreshToken);
            // commit writes synchronously, so the new copies are stored before the old keys are
            // removed.
            editor.commit();
            oldPreferences.edit().remove("google_drive_refresh_token").remove("google_drive_access_token").commit();
        }
    }

    /**
     * Recurses through every descendant; showSignedOut relies on this to disable everything before
     * re-enabling the one sign-in button.
     */
    private void setViewTreeEnabled(View view, boolean isEnabled) {
        view.setEnabled(isEnabled);
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setViewTreeEnabled(vg.getChildAt(i), isEnabled);
            }
        }
    }

    // 1 when a type or text filter is set, 0 otherwise.
    private int computeFilterMode() {
        // Example: index 0 with text "" gives 0, index 2 with any text gives 1, and index 0 with
        // text "abc" gives 1.
        if (currentFilterIndex != 0) {
            return 1;
        } else if (currentTextFilter.length() != 0) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Called from onActivityCreated and onConfigurationChanged. Both toolbars exist in the layout;
     * searchButton and searchEditText are rebound to the copy for the current orientation, so
     * listeners and text land on the visible one.
     */
    private void updateToolbarLayout(int orientation) {
        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);

        isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            toolbarVertical.setVisibility(View.VISIBLE);
            toolbarHorizontal.setVisibility(View.GONE);
        } else {
            toolbarVertical.setVisibility(View.GONE);
            toolbarHorizontal.setVisibility(View.VISIBLE);
        }
        searchButton =
            rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchEditText =
            (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v
                : R.id.item_search_text_h);
        searchEditText.setText(currentTextFilter);
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.setOnKeyListener(keyListener);
        // Focus moves to tmp_focus so the search field is not left focused after the rebind.
        searchEditText.clearFocus();
        rootView.findViewById(R.id.tmp_focus).requestFocus();
    }

    /**
     * Refreshes both token fields as a side effect, but the result depends only on the access
     * token.
     */
    private boolean hasAccessToken() {
        accessToken = preferences.getString("google_drive_access_token", null);
        refreshToken = preferences.getString("google_drive_refresh_token", null);
        return (accessToken != null);
    }

    private void updateCaptions(int filterMode) {
        TextView textFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        textFilterCaption.setText(currentTextFilter);
        TextView typeFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
        typeFilterCaption.setText(filterNames[currentFilterIndex]);

        // Mode 1 shows both captions even when only one filter is set; the type caption shows the
        // name at currentFilterIndex, which for index 0 is the first entry of filterNames.
        if (filterMode == 1) {
            typeFilterCaption.setVisibility(View.VISIBLE);
            textFilterCaption.setVisibility(View.VISIBLE);
        } else {
            typeFilterCaption.setVisibility(View.GONE);
            textFilterCaption.setVisibility(View.GONE);
        }
    }

    /**
     * Disables the whole tree, then re-enables only logoutButton, which now starts sign-in; the
     * outcome arrives in onActivityResult.
     */
    private void showSignedOut() {
        loggedIn = false;
        setViewTreeEnabled(rootView, false);
        logoutButton.setEnabled(true);
        logoutButton.setText(R.string.sign_in_with_google);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAuth.startSignIn(FragmentDetailsGDrive.this, "https://www.googleapis.com/auth/drive.readonly");
            }
        });
    }

    /**
     * Logout clears both fields and both stored keys, then applyFilter(-1, null) rebuilds the
     * explorer with null tokens. doUpdateFiles is false when onActivityCreated restores from saved
     * state and the existing explorer is reused.
     */
    private void showSignedIn(boolean doUpdateFiles) {
        loggedIn = true;
        setViewTreeEnabled(rootView, true);
        logoutButton.setText(R.string.logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignedOut();
                refreshToken = null;
                accessToken = null;
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("google_drive_refresh_token");
                editor.remove("google_drive_access_token");
                editor.commit();
                applyFilter(-1, null);
            }
        });
        if (doUpdateFiles) {
            applyFilter(-1, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        canSignIn = isTablet();

        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
        // -1 for width and height is MATCH_PARENT.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);
        // Both toolbars start hidden. updateToolbarLayout, called from onActivityCreated, shows the one that
        // matches the orientation.
        toolbarVertical.setVisibility(View.GONE);
        toolbarHorizontal.setVisibility(View.GONE);

        logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        logoutButton.setBackgroundResource(R.drawable.btn_google_signin_light);
        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (explorerFragment != null) {
                    explorerFragment.reload(true);
                }
            }
        });
        View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        filterItems = new ArrayList<FilterItemView>();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 4, 10, 4);
        // Each item's tag is its index, so a tap sets that type filter and keeps the text filter
        // (null).
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                applyFilter((Integer) v.getTag(), null);
            }

        };
        filterNames = getResources().getStringArray(R.array.file_filters);
        LinearLayout popup = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);

        for (int i = 0; i < filterNames.length; i++) {
            FilterItemView item = new FilterItemView(inflater.getContext(), 0, filterNames[i],
                    "files_device");
            item.setLayoutParams(layoutParams);
            popup.addView(item);
            filterItems.add(item);
            item.setTag(i);
            item.setOnClickListener(listener);
        }

        // Restores the shared filter state, then checks the matching item and labels the filter
        // button with its name.
        if (savedInstanceState != null) {
            currentFilterIndex = savedInstanceState.getInt("cur_files_filter");
            currentTextFilter = savedInstanceState.getString("cur_files_text_filter");
            ((FilterItemView) popup.findViewWithTag(currentFilterIndex)).setChecked(true);
            ((TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text))
                .setText(filterNames[currentFilterIndex]);
        }

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On back release, a FragmentExplorerDeviceGDrive that is not at its root handles
                // the step itself; otherwise false lets the host handle back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (explorerFragment instanceof FragmentExplorerDeviceGDrive
                            && !((FragmentExplorerDeviceGDrive) explorerFragment).isAtRoot()) {
                        return ((FragmentExplorerDeviceGDrive) explorerFragment).handleBack();
                    }
                }
                return false;
            }

        });

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-syncs with the stored token on resume: a token removed while signed in switches to
        // signed out, and a token that appeared while signed out switches to signed in; both
        // rebuild the explorer.
        if (loggedIn) {
            if (!hasAccessToken()) {
                showSignedOut();
                applyFilter(-1, null);
            }
        } else if (hasAccessToken()) {
            showSignedIn(true);
            applyFilter(-1, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("access_token", accessToken);
        outState.putString("refresh_token", refreshToken);
        outState.putInt("cur_files_filter", currentFilterIndex);
        outState.putString("cur_files_text_filter", currentTextFilter);
    }

    @Override
    public void onSelectionCleared() {
        Fragment checkFrag = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (checkFrag != null) {
            // Any download is cancelled before the explorer is removed; a failing commit is logged
            // instead of thrown.
            if (checkFrag instanceof FragmentExplorerGDrive) {
                ((FragmentExplorerGDrive) checkFrag).cancelDownload();
            }
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(0);
            ft.remove(checkFrag);
            try {
                ft.commit();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbarLayout(newConfig.orientation);
    }

    public void setReloadEnabled(boolean isEnabled) {
        // Does nothing when the view is gone or the fragment is not in the state isAdded() checks, since
        // the explorer may call this at any time.
        if (reloadButton != null && isAdded()) {
            reloadButton.setEnabled(isEnabled);
        }
    }

    public void applyFilter(int filterIndex, String textFilter) {
        // Skips all work when the host is finishing or isAdded() fails, so no transaction is committed on
        // a dead fragment.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        // A negative index keeps the current type filter and a null text keeps the current text
        // filter, so applyFilter(-1, null) only rebuilds the explorer.
        if (filterIndex >= 0) {
            currentFilterIndex = filterIndex;
        }
        if (textFilter != null) {
            currentTextFilter = textFilter;
        }
        searchEditText.setText(currentTextFilter);

        View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        ((TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text))
            .setText(filterNames[currentFilterIndex]);
        for (FilterItemView item : filterItems) {
            item.setChecked(((Integer) item.getTag()) == currentFilterIndex);
        }

        int filterMode = computeFilterMode();
        updateCaptions(filterMode);

        // The old explorer's download is cancelled before it is replaced.
        Fragment checkFrag = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (checkFrag instanceof FragmentExplorerGDrive) {
            ((FragmentExplorerGDrive) checkFrag).cancelDownload();
        }

        // A fresh explorer is built on every call from the filter mode and current tokens, so the
        // previous one's state is not carried over.
        explorerFragment = FragmentExplorerGDrive.newInstance(filterMode, accessToken, refreshToken, canSignIn);
        FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        fm.replace(R.id.files_cloud_storage_list, explorerFragment);
        fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fm.commit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // activity and the search views must be set before anything below, since the sign-in views
        // and applyFilter use them.
        activity = (HostActivity) getActivity();
        updateToolbarLayout(getResources().getConfiguration().orientation);

        preferences = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        // Migration runs before hasAccessToken so tokens moved from the default preferences count
        // as signed in.
        migrateTokens();
        if (hasAccessToken()) {
            showSignedIn(savedInstanceState == null);
        } else {
            showSignedOut();
        }

        // After recreation the child manager restores the explorer, so it is picked up here
        // instead of being rebuilt.
        if (savedInstanceState != null) {
            Fragment checkFrag = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (checkFrag != null && checkFrag instanceof FragmentExplorerGDrive) {
                explorerFragment = (FragmentExplorerGDrive) checkFrag;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When handleResult returns true, progress is shown; the callback stores both tokens with
        // apply, hides progress and switches to the signed-in state, which rebuilds the explorer.
        if (GoogleAuth.handleResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> result) {
                if (result != null) {
                    accessToken = result.first;
                    refreshToken = result.second;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("google_drive_refresh_token", refreshToken);
                    editor.putString("google_drive_access_token", accessToken);
                    editor.apply();
                    activity.hideProgress();
                    showSignedIn(true);
                }
            }

        })) {
            activity.showProgress();
        }
    }

    /**
     * Updates only the access token; the stored refresh token is left as it is.
     */
    public void saveAccessToken(String accessToken) {
        this.accessToken = accessToken;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("google_drive_access_token", this.accessToken);
        editor.apply();
    }

    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_filter);
        // The dialog's item index matches the filterNames index, so it is passed directly as the
        // type filter.
        builder.setItems(filterNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                applyFilter(item, null);
            }
        });
        builder.show();
    }

}
