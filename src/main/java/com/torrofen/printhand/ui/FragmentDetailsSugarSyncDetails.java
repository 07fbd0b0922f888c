/*
 * A fragment that holds a file-type filter and a text search above a child explorer fragment,
 * which it rebuilds for each filter change. Views are inflated and the filter items are built in
 * onCreateView. The toolbar is then bound, and the first load started, in onActivityCreated.
 * Clicks, the dialog and search keys all funnel into applyFilter, which updates the controls and
 * captions and then swaps in a new explorer created with the current link. The filter type and
 * text are static, so every instance shares them, and they are saved and restored with the
 * instance state.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class FragmentDetailsSugarSyncDetails extends Fragment {
    /**
     * Display names of the file filters, loaded from a resource array in onCreateView; filterType
     * is used as an index into it, as is each item's tag and each dialog choice.
     */
    private String[] filterNames;
    /**
     * Static, so the chosen index and the text below are shared by every instance of this fragment
     * and outlive any one of them.
     */
    public static int filterType = 0;
    public static String filterText = "";
    FragmentExplorerSugarSync explorerFragment;
    Button reloadButton;
    ArrayList<FilterItemView> filterViews;
    HostActivity hostActivity;
    View rootView;
    boolean isTablet;
    boolean useVerticalToolbar;
    View searchButton;
    EditText searchText;

    /**
     * Consumes both the down and up events of Enter but clicks search only on the up event, so one
     * key press runs one search.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Treats the keyboard's search action the same as tapping the search button.
     */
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

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hiding the keyboard is wrapped so that any exception is only printed and the filter
            // below is still applied.
            try {
                View focus = getView().findFocus();
                if (focus != null) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Passing -1 leaves the type filter unchanged and replaces only the text.
            applyFilter(-1, searchText.getText().toString());
        }
    };

    /**
     * Recurses through the whole tree, so every nested control is enabled or disabled along with
     * its parent.
     */
    private void setViewsEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setViewsEnabled(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    // 1 when a type or text filter is active, otherwise 0
    private int getFilterMode() {
        if (filterType != 0) {
            return 1;
        } else if (filterText.length() == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    private void updateToolbar(int orientation) {
        View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
        // Landscape selects the vertical toolbar; every other orientation uses the horizontal one.
        useVerticalToolbar = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (useVerticalToolbar) {
            toolbarV.setVisibility(View.VISIBLE);
            toolbarH.setVisibility(View.GONE);
        } else {
            toolbarV.setVisibility(View.GONE);
            toolbarH.setVisibility(View.VISIBLE);
        }
        // searchButton and searchText are rebound to the visible toolbar's pair, so the key and
        // editor listeners always click the button that is showing.
        searchButton = rootView.findViewById(useVerticalToolbar ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchText = (EditText) rootView.findViewById(useVerticalToolbar ? R.id.item_search_text_v : R.id.item_search_text_h);
        // The shared filter text is copied into the newly chosen field, which keeps it in step
        // after a rotation.
        searchText.setText(filterText);
        searchText.setOnEditorActionListener(editorActionListener);
        searchText.setOnKeyListener(keyListener);
        searchText.clearFocus();
        // Focus is parked on a separate view so the search field does not take focus and raise the
        // keyboard when the toolbar is rebuilt.
        rootView.findViewById(R.id.tmp_focus).requestFocus();
        // Enables or disables the entire layout, not just the search controls, according to the
        // "enabled" argument.
        setViewsEnabled(rootView, isSearchEnabled());
    }

    private boolean isSearchEnabled() {
        return getArguments().getBoolean("enabled");
    }

    private boolean isTabletArgument() {
        return getArguments().getBoolean("is_tablet");
    }

    /**
     * Stores link, tablet flag and search flag in the arguments bundle, which the getters read
     * back; creating the fragment without this leaves those getters without a bundle.
     */
    public static FragmentDetailsSugarSyncDetails newInstance(String link, boolean isTablet, boolean isSearchEnabled) {
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putBoolean("is_tablet", isTablet);
        args.putBoolean("enabled", isSearchEnabled);
        FragmentDetailsSugarSyncDetails f = new FragmentDetailsSugarSyncDetails();
        f.setArguments(args);
        return f;
    }

    /**
     * Both captions are always filled but are shown only in mode 1, that is when a type or text
     * filter is active.
     */
    private void updateCaption(int mode) {
        TextView filterCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        filterCaption.setText(filterText);
        TextView filterTypeCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
        filterTypeCaption.setText(filterNames[filterType]);
        if (mode == 1) {
            filterTypeCaption.setVisibility(View.VISIBLE);
            filterCaption.setVisibility(View.VISIBLE);
        } else {
            filterTypeCaption.setVisibility(View.GONE);
            filterCaption.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys are read back in onCreateView when the view is rebuilt.
        outState.putInt("cur_files_filter", filterType);
        outState.putString("cur_files_text_filter", filterText);
    }

    public String getLink() {
        return getArguments().getString("link");
    }

    /**
     * Does nothing before the view exists or while the fragment is not attached.
     */
    public void setReloadEnabled(boolean enabled) {
        if (reloadButton != null) {
            if (!isAdded()) {
                return;
            } else {
                reloadButton.setEnabled(enabled);
            }
        }
    }

    /**
     * A negative filter keeps the current type and a null text keeps the current text; for
     * example, applyFilter(-1, "abc") with type 2 keeps 2, sets the text to "abc", and mode
     * becomes 1. The whole update is skipped once the host is finishing or the fragment is
     * detached.
     */
    public void applyFilter(int filter, String newFilterText) {
        if (hostActivity != null && !hostActivity.isFinishing() && isAdded()) {
            if (filter >= 0) {
                filterType = filter;
            }
            if (newFilterText != null) {
                filterText = newFilterText;
            }
            searchText.setText(filterText);
            TextView filterLabel = (TextView) rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text);
            filterLabel.setText(filterNames[filterType]);
            for (FilterItemView filterOptionView : filterViews) {
                // Exactly one item is checked: the one whose tag equals the new index.
                filterOptionView.setChecked(((Integer) filterOptionView.getTag()) == filterType);
            }
            int mode = getFilterMode();
            updateCaption(mode);
            // The previous explorer's loading is cancelled before it is replaced, so its work does
            // not keep running after a new one takes over.
            Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (f != null && f instanceof FragmentExplorerSugarSync) {
                ((FragmentExplorerSugarSync) f).cancelLoading();
            }
            // A new explorer is built on every call, even if neither the type nor the text
            // changed.
            explorerFragment = FragmentExplorerSugarSync.newInstance(mode, getLink(), isTablet);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.files_cloud_storage_list, explorerFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setTitle(R.string.choose_filter);
        builder.setItems(filterNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog's position matches the index in filterNames, so it is applied
                // directly as the type; null keeps the text.
                applyFilter(which, null);
            }
        }).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a HostActivity.
        hostActivity = (HostActivity) getActivity();
        if (rootView != null) {
            updateToolbar(getResources().getConfiguration().orientation);
            // On a fresh start the first load is triggered only when search is enabled; after a
            // restore, the child fragment manager has already restored the explorer, so it is only
            // picked up again here.
            if (savedInstanceState == null) {
                if (isSearchEnabled()) {
                    applyFilter(-1, null);
                }
            } else {
                Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
                if (f != null && (f instanceof FragmentExplorerSugarSync)) {
                    explorerFragment = (FragmentExplorerSugarSync) f;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isTablet = isTabletArgument();
        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
        // The root is forced to fill its parent on both axes.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
        // Both toolbars start hidden; updateToolbar later shows the one that matches the
        // orientation.
        toolbarV.setVisibility(View.GONE);
        toolbarH.setVisibility(View.GONE);
        Button logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        logoutButton.setVisibility(View.GONE);
        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (explorerFragment != null) {
                    explorerFragment.loadContents(true);
                }
            }
        });
        View filter = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });
        filterViews = new ArrayList<FilterItemView>();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 4, 10, 4);
        View.OnClickListener filterClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFilter((Integer) v.getTag(), null);
            }
        };
        filterNames = getResources().getStringArray(R.array.file_filters);
        LinearLayout filterHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
        // Builds one item per filter name, tagged with its index, which applyFilter compares
        // against filterType to set the checks.
        for (int i = 0; i < filterNames.length; i++) {
            FilterItemView view = new FilterItemView(inflater.getContext(), 0, filterNames[i], "files_device");
            view.setLayoutParams(params);
            filterHolder.addView(view);
            filterViews.add(view);
            view.setTag(i);
            view.setOnClickListener(filterClickListener);
        }
        // Restores the shared filter state. The type is boxed to an Integer, so findViewWithTag
        // matches the item whose tag is that index.
        if (savedInstanceState != null) {
            filterType = savedInstanceState.getInt("cur_files_filter");
            filterText = savedInstanceState.getString("cur_files_text_filter");
            ((FilterItemView) filterHolder.findViewWithTag(filterType)).setChecked(true);
            ((TextView) filter.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[filterType]);
        }
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes Back only when it is released and the explorer is the device subtype,
                // is not at its root, and successfully navigates up; otherwise Back falls through
                // to the normal handling.
                return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && (explorerFragment instanceof FragmentExplorerDeviceSugarSync) && !((FragmentExplorerDeviceSugarSync) explorerFragment).isAtRoot() && ((FragmentExplorerDeviceSugarSync) explorerFragment).navigateUp();
            }
        });
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebinds the search controls and toolbar to the new orientation without recreating the
        // fragment.
        updateToolbar(newConfig.orientation);
    }
}
