/*
 * Shows a full-screen, title-less zoomable page picture taken from
 * PreviewActivityBase.previewPicture, and resets zoom on configuration changes.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.torrofen.printhand.ui.widget.ZoomableImageView;
import com.hammermill.premium.R;

public class ActivityPagePreview extends HostActivity {
    ZoomableImageView pictureView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.pictureView.resetZoom();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1024 is FLAG_FULLSCREEN and feature 1 is no title; the feature request must come before
        // setContentView.
        getWindow().setFlags(1024, 1024);
        requestWindowFeature(1);
        setContentView(R.layout.activity_page_preview);
        FrameLayout pageHolder = (FrameLayout) findViewById(R.id.image_holder);
        this.pictureView = new ZoomableImageView(this);
        this.pictureView.setPicture(PreviewActivityBase.previewPicture);
        // The static slot is cleared once the picture is handed over, so it does not hold the
        // picture past this screen; onDestroy also clears the picture from the view.
        PreviewActivityBase.previewPicture = null;
        this.pictureView.setMaxZoom(4.0f);
        pageHolder.addView(this.pictureView, 0);
    }

    @Override
    protected void onDestroy() {
        this.pictureView.setPicture(null);
        super.onDestroy();
    }
}
