/*
 * Shows one navigation button for each enabled settings section and opens the section that is
 * tapped. A tap opens the about screen as its own activity. Any other section opens in the
 * activity's details pane when that pane is visible, and otherwise in a separate details activity.
 * onCreateView builds the buttons. onActivityCreated then decides whether a visible pane exists,
 * and on first creation opens the printers section in it. currentType holds the open section and
 * is shared by openType, the highlight restore after a configuration change and the saved instance
 * state. hasDetailsPane is only set in onActivityCreated, so until then openType behaves as if
 * there were no pane.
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

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.ui.widget.FilterItemView;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ui.DisplayUtils;
import config.AppConfig;

public class FragmentSettingsDashboard extends Fragment {
    private ActivitySettings activity;
    private boolean hasDetailsPane;
    private boolean isTablet;
    private ViewGroup buttonHolder;
    private String currentType;
    private ArrayList<FilterItemView> navButtons;
    /**
     * Maps each section key to its title string. The same keys serve as button tags, so every type
     * passed to addButton needs an entry here.
     */
    public static final Map<String, Integer> titleResIds = new HashMap<>();
    static {
        titleResIds.put("printers", R.string.manage_printers);
        titleResIds.put("menu", R.string.menu_customize);
        titleResIds.put("cloud", R.string.cloud_services);
        titleResIds.put("buttonsList", R.string.libraries);
        titleResIds.put("dialog", R.string.dialogs);
        titleResIds.put("advanced", R.string.advanced);
        titleResIds.put("about", R.string.about);
    }

    /**
     * Checks the button whose tag equals type and unchecks every other button. A null type, such
     * as an unset currentType, leaves all buttons unchanged.
     */
    private void highlightType(String type) {
        if (type != null) {
            FilterItemView pressedButton = (FilterItemView) buttonHolder.findViewWithTag(type);
            pressedButton.setChecked(true);

            for (FilterItemView button : navButtons) {
                if (pressedButton != button) button.setChecked(false);
            }
        }
    }

    private void addButton(String type, ViewGroup parent, int iconId) {
        FilterItemView button = new FilterItemView(activity, iconId, getString(titleResIds.get(type)), "settings");
        // The tag carries the section key back to onButtonClick and highlightType.
        button.setTag(type);

        // On screens that are not large, each button gets weight 1 so the buttons share the
        // holder's space equally. On large screens the buttons keep their default layout params.
        if (!isTablet) {
            LinearLayout.LayoutParams paramsWrapT10 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f);

            button.setLayoutParams(paramsWrapT10);
        }

        parent.addView(button);
        navButtons.add(button);
    }

    private void onButtonClick(View view) {
        final String type = (String) view.getTag();
        openType(type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        buttonHolder =
                (ViewGroup) inflater.inflate(R.layout.fragment_settings_dashboard, container, false);

        activity = (ActivitySettings) getActivity();
        isTablet = DisplayUtils.isLargeScreen(activity);

        buildButtons();

        return buttonHolder;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the open type so onActivityCreated can restore the highlight without reopening the details.
        bundle.putString("curType", currentType);
    }

    /**
     * Rebuilds the buttons from scratch by clearing both the list and the holder, so repeated
     * calls do not duplicate buttons. Printers, advanced and about are always added. Menu, cloud
     * and dialogs are left out whenever the activity runs as the system print service.
     */
    public void buildButtons() {
        navButtons = new ArrayList<FilterItemView>();
        // This local variable shadows the field: the field is the inflated root, and this is the
        // inner btn_holder inside it.
        ViewGroup buttonHolder = (ViewGroup) this.buttonHolder.findViewById(R.id.btn_holder);
        buttonHolder.removeAllViews();

        AppConfig appConf = ((App) requireContext().getApplicationContext()).getConfig();

        addButton("printers", buttonHolder, R.drawable.ic_settings_printers);
        if (!activity.systemPrintService && appConf.isMenuSettingsEnabled())
            addButton("menu", buttonHolder, R.drawable.ic_settings_menu);
        if (appConf.isLibrariesSettingsEnabled()) addButton("buttonsList", buttonHolder, R.drawable.ic_settings_libraries);
        // The cloud section needs at least one cloud service to be enabled.
        if (!activity.systemPrintService &&
            (appConf.isGoogleDocsEnabled() || appConf.isFacebookEnabled() || appConf.isBoxEnabled() || appConf.isDropboxEnabled() || appConf.isSkydriveEnabled() || appConf.isEvernoteEnabled())) {
            addButton("cloud", buttonHolder, R.drawable.ic_settings_default);
        }
        if (!activity.systemPrintService && appConf.isDialogsSettingsEnabled()) {
            addButton("dialog", buttonHolder, R.drawable.ic_settings_switches);
        }
        addButton("advanced", buttonHolder, R.drawable.ic_settings_print_options);
        addButton("about", buttonHolder, R.drawable.ic_settings_about);

        // Listeners are attached once every button exists. Each one routes through the tag to
        // openType.
        for (View v : navButtons) {
            v.setOnClickListener(view -> onButtonClick(view));
        }
    }

    void openType(String type) {
        // About only starts its own activity, so currentType and the highlight stay on the
        // previous section.
        if (type.equals("about")) {
            activity.startActivity(new Intent(activity, ActivityAbout.class));
        } else {
            currentType = type;

            if (hasDetailsPane) {
                highlightType(type);

                Fragment detailsFragment = getParentFragmentManager().findFragmentById(R.id.details);
                String detailsType;
                // A pane holding anything other than FragmentSettingsDetails counts as "printers".
                // So opening printers over such a non-null fragment does not replace it.
                if (detailsFragment instanceof FragmentSettingsDetails) {
                    detailsType = ((FragmentSettingsDetails) detailsFragment).getType();
                } else {
                    detailsType = "printers";
                }

                // The fragment is replaced only when the pane is empty or shows another section.
                // Tapping the section already shown therefore keeps the existing fragment.
                if (detailsFragment == null || (!detailsType.equals(currentType))) {
                    detailsFragment =
                            FragmentSettingsDetails.createForType(currentType, activity.systemPrintService);
                    getParentFragmentManager().beginTransaction()
                            .replace(R.id.details, detailsFragment)
                            .setTransition(4099)
                            .commit();
                }
            } else {
                // Without a pane, each tap launches a new details activity and no button is
                // highlighted.
                ActivitySettingsDetails.launch(activity, type, activity.systemPrintService);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The buttons are recreated unchecked, so on large screens the open section is highlighted
        // again.
        buildButtons();

        if (isTablet) highlightType(currentType);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View detailsPane = activity.findViewById(R.id.details);
        // The pane is looked up in the activity's layout. A pane that exists but is not visible
        // counts as absent.
        hasDetailsPane = detailsPane != null && detailsPane.getVisibility() == View.VISIBLE;

        if (hasDetailsPane) {
            // On first creation the printers section opens. On restore, the saved key is used only
            // to highlight its button.
            if (savedInstanceState == null) {
                openType("printers");
            } else {
                currentType = savedInstanceState.getString("curType");
                highlightType(currentType);
            }
        }
    }
}
