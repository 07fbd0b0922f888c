/*
 * Shows the default details screen for source types without a dedicated fragment: it inflates
 * fragment_details and either fills the slogan text or hides it, depending on the app
 * configuration.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

import util.DateFormatter;

public class FragmentDetailsBase extends FragmentDetails {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A null container means the fragment has no place in the layout, so no view is inflated
        // and null is returned.
        if (container == null) {
            return null;
        }

        View v = inflater.inflate(R.layout.fragment_details, container, false);
        TextView textSlogan = (TextView)v.findViewById(R.id.text_slogan);
        if (((App)requireActivity().getApplication()).getAppConfig().isSloganEnabled()) {
            textSlogan.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            // The formatted slogan, which embeds the app name, is passed with the "[b]" marker and
            // a bold StyleSpan to DateFormatter.applyMarkup, and the result is set as spannable
            // text.
            textSlogan.setText(DateFormatter.applyMarkup(textSlogan.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
        }
        else {
            // GONE also removes the slogan's space from the layout.
            textSlogan.setVisibility(View.GONE);
        }

        return v;
    }
}
