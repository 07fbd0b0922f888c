/*
 * Handles the print buttons of the gallery details screen: it shows the host activity's
 * "processing" progress, then starts a PrintThread that reads the marks off the main thread.
 */
package com.torrofen.printhand.ui;

import android.view.View;

import com.hammermill.premium.R;

class PrintClickListener implements View.OnClickListener {
    final FragmentDetailsGalleryDetails details;

    PrintClickListener(FragmentDetailsGalleryDetails owner) {
        details = owner;
    }

    @Override
    public void onClick(View view) {
        ((HostActivity)details.getActivity()).showProgress(details.getResources().getString(R.string.processing));
        new PrintThread(this).start();
    }
}
