/*
 * Shows one gallery image, chosen by the image_id extra, in a zoomable view with print buttons
 * that open the image preview. The image loads through ImageManager, whose callback scales the
 * bitmap and hands it to a Handler; the Handler builds the view and adds it to the holder.
 * Portrait and landscape each have their own toolbar, switched by orientation.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.torrofen.printhand.ui.widget.ZoomableImageView;
import com.hammermill.premium.R;

import imaging.ImageManager;

public class ActivityImage extends HostActivity {
    int imageId;
    FrameLayout imageHolder;
    boolean landscape;
    /**
     * The print buttons on both toolbars share this listener, which passes the image as a data URI
     * and as image_id, with source gallery and type image.
     */
    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(ActivityImage.this, ActivityPreviewImages.class);
            intent.setData(ImageManager.getImageUri(ActivityImage.this.imageId));
            intent.putExtra("source", "gallery");
            intent.putExtra("type", "image");
            intent.putExtra("image_id", ActivityImage.this.imageId);
            ActivityImage.this.startActivity(intent);
        }
    };
    /**
     * The Handler is created with the activity on the main thread, so the view is built there even
     * if the load callback runs elsewhere; each message adds a new view on top of the holder's
     * children.
     */
    private Handler previewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ZoomableImageView pictureView = new ZoomableImageView(ActivityImage.this);
            pictureView.setImageBitmap((Bitmap) msg.obj);
            pictureView.setMaxZoom(4.0f);
            ActivityImage.this.imageHolder.addView(pictureView);
        }
    };

    private void updateToolbar(int orientation) {
        // Orientation 2 is landscape, where the vertical toolbar shows and the horizontal one is
        // GONE; any other value shows the horizontal one.
        this.landscape = orientation == 2;
        View vToolbar = findViewById(R.id.image_toolbar_v);
        View hToolbar = findViewById(R.id.image_toolbar_h);
        if (this.landscape) {
            vToolbar.setVisibility(0);
            hToolbar.setVisibility(8);
            return;
        }
        vToolbar.setVisibility(8);
        hToolbar.setVisibility(0);
    }

    private void showPreview(Bitmap bitmap) {
        Message msg = this.previewHandler.obtainMessage();
        msg.obj = ImageManager.scaleBitmap(bitmap, 1000, false);
        this.previewHandler.sendMessage(msg);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbar(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imageview);
        // A missing extra gives image id 0.
        this.imageId = getIntent().getIntExtra("image_id", 0);
        this.imageHolder = (FrameLayout) findViewById(R.id.image_holder);
        ImageManager.get(this).loadImage(this.imageId, this, new ImageManager.LoadCallback() {
            @Override
            public void onLoaded(ImageManager.ImageEntry entry) {
                ActivityImage.this.showPreview(entry.bitmap);
            }
        });
        findViewById(R.id.button_print_v).setOnClickListener(this.printClickListener);
        findViewById(R.id.button_print_h).setOnClickListener(this.printClickListener);
        updateToolbar(getResources().getConfiguration().orientation);
        getTitleBar().setTitle(getResources().getString(R.string.preview));
    }
}
