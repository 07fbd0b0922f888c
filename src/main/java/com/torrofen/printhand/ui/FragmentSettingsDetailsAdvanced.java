/*
 * Detail page for the advanced section. It inflates a container layout and, on first creation,
 * places the advanced category dashboard inside it as a child fragment, passing along the
 * system-print-service flag.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.hammermill.premium.R;

public class FragmentSettingsDetailsAdvanced extends FragmentSettingsDetails {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container to attach to, no view is created.
        if (container == null) return null;
        View rootView =
                inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
        // -1 is MATCH_PARENT, so the root fills its parent in both directions.
        rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));

        // After recreation the child fragment manager restores the dashboard itself, so it is only
        // added when there is no saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(0);
            ft.replace(R.id.advanced_settings_dashboard2,
                    FragmentSettingsDetailsAdvancedDashboard.newInstance(isSystemPrintService()));
            ft.commit();
        }

        return rootView;
    }
}
