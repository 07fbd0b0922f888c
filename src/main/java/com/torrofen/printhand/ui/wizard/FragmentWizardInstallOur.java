/*
 * Recommends installing separate software, with the download location from resources inserted into
 * the text. On next it restarts the flow on the Wi-Fi path. It pops the back stack through
 * "connection", stores "WIFI" as the connection setting, and shows the "wifi" step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.hammermill.premium.R;

public class FragmentWizardInstallOur extends FragmentWizard {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_install_our);

        final TextView wizardText = (TextView)rootView.findViewById(R.id.wizard_text);
        // getString fills the recommendation template with the separate website_download string
        // resource.
        wizardText.setText(getString(R.string.install_our_software_recommend_text, getString(R.string.website_download)));
        
        stepText.setText("#4.6");
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The inclusive pop removes the "connection" entry and every step above it,
                // including this one, before the setting is saved and the Wi-Fi step is shown.
                getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                activity.saveSetting("connection", "WIFI");
                activity.showWizard("wifi");
            }
        });
        
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return rootView;
    }

}
