/*
 * Shows buttons for the advanced-settings categories and opens the chosen category. A chosen
 * category opens in a details container when the activity shows a visible details pane, and
 * otherwise in a separate activity. categoryButtons links each category id to its button in both
 * directions: buttonsare added under their id, and the shared click listener maps a clicked button
 * back to its id. onCreateView only inflates rootView. onActivityCreated then builds the buttons,
 * picks the saved category or the first one present, and selects it when a pane is visible.
 * selectedCategory survives recreation through the saved instance state.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import androidx.collection.SparseArrayCompat;
import config.AppConfig;
import logging.ErrorLogger;

public class FragmentSettingsDetailsAdvancedDashboard extends Fragment {
    /**
     * These ids are the keys of categoryButtons and the category values passed to the details
     * fragment or activity.
     */
    public static int generalCategoryId = 0;
    public static int protocolCategoryId = 1;
    public static int renderingCategoryId = 2;

    /**
     * A SparseArrayCompat keeps its keys in ascending order, so index 0 always holds the lowest
     * category id present.
     */
    private final SparseArrayCompat<FilterItemView> categoryButtons = new SparseArrayCompat<FilterItemView>();

    private int selectedCategory = 0;

    /**
     * A single listener, created in the constructor, is shared by every category button.
     */
    private final View.OnClickListener clickListener;

    private View rootView;
    private boolean hasDetailsPane;

    public FragmentSettingsDetailsAdvancedDashboard() {
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // maps the clicked button back to its category id
                selectCategory(categoryButtons.keyAt(categoryButtons.indexOfValue((FilterItemView) view)));
            }
        };
    }

    /**
     * Icon id 0 is passed. Any exception while creating or adding the button is logged, and that
     * category is left out of categoryButtons.
     */
    private void addCategory(LinearLayout categoryHolder, int index, int titleRes) {
        try {
            FilterItemView button = new FilterItemView(getActivity(), 0, getString(titleRes), "printer_dashboard");
            button.setOnClickListener(clickListener);
            categoryHolder.addView(button);
            categoryButtons.put(index, button);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The flag is stored as an argument so isSystemPrintService can read it back after recreation.
     */
    public static FragmentSettingsDetailsAdvancedDashboard newInstance(boolean isSystemPrintService) {
        FragmentSettingsDetailsAdvancedDashboard fragment = new FragmentSettingsDetailsAdvancedDashboard();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_system_print_service", isSystemPrintService);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Both the map and the views are cleared, so a rebuild does not keep stale buttons. For
     * example, with general disabled, protocol enabled and the flag false, the buttons are
     * protocol (1) and rendering (2).
     */
    private void buildCategories() {
        LinearLayout categoryHolder = (LinearLayout) rootView.findViewById(R.id.categories_holder);
        categoryButtons.clear();
        categoryHolder.removeAllViews();
        AppConfig appConf = ((App) requireContext().getApplicationContext()).getConfig();
        if (appConf.isGeneralSettingsEnabled()) {
            addCategory(categoryHolder, generalCategoryId, R.string.general);
        }
        if (appConf.isProtocolSettingsEnabled()) {
            addCategory(categoryHolder, protocolCategoryId, R.string.protocol);
        }
        if (!isSystemPrintService()) {
            addCategory(categoryHolder, renderingCategoryId, R.string.rendering);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) return null;
        rootView = inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard,
                container, false);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Restored in onActivityCreated to reopen the same category.
        bundle.putInt("selCat", selectedCategory);
    }

    public boolean isSystemPrintService() {
        // Returns true when the argument is absent, which hides the rendering category.
        return getArguments().getBoolean("is_system_print_service", true);
    }

    /**
     * With a pane, only the button whose key equals category is checked. The details fragment is
     * replaced only if the container is empty or shows another category. Without a pane, each call
     * launches the details activity. Both paths record selectedCategory.
     */
    void selectCategory(int category) {
        if (hasDetailsPane) {
            for (int position = 0; position < categoryButtons.size(); position++) {
                FilterItemView button = categoryButtons.valueAt(position);
                button.setChecked(
                        categoryButtons.keyAt(position) == category);
            }
            FragmentSettingsDetailsAdvancedDetails detailsFragment =
                    (FragmentSettingsDetailsAdvancedDetails)getParentFragmentManager().findFragmentById(R.id.advanced_settings_details2);

            if (detailsFragment == null || (detailsFragment.getCategory() != category)) {
                detailsFragment =
                        FragmentSettingsDetailsAdvancedDetails.newInstance(category, isSystemPrintService());
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.advanced_settings_details2, detailsFragment);
                ft.setTransition(4099);
                ft.commit();
            }
        } else {
            ActivitySettingsAdvancedDetails.launch(getActivity(), category, isSystemPrintService());
        }
        selectedCategory = category;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Buttons are rebuilt unchecked, and the selection is not reapplied here.
        if (rootView != null) buildCategories();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Like the outer dashboard, this checks the activity's details pane, not the advanced
        // details container.
        View detailsPane = getActivity().findViewById(R.id.details);
        hasDetailsPane = detailsPane != null && detailsPane.getVisibility() == View.VISIBLE;

        if (rootView != null) buildCategories();

        if (savedInstanceState != null) {
            selectedCategory = savedInstanceState.getInt("selCat");
        } else {
            // On first creation the lowest enabled id is chosen. For example, with general
            // disabled and protocol enabled, this picks 1.
            selectedCategory = categoryButtons.keyAt(0);
        }

        // Without a pane, nothing is opened automatically, so no details activity starts just
        // because the dashboard appeared.
        if (hasDetailsPane) {
            if (rootView != null) selectCategory(selectedCategory);
        }
    }
}
