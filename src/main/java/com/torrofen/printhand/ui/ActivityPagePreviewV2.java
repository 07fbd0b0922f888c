/*
 * Shows one page of the preview full screen. The controller is taken from the intent, attached to
 * this activity and a main-thread handler, and the page is drawn once its document is ready.
 * Drawing runs on a worker thread behind a progress dialog, and the picture is handed to the
 * zoomable view on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.graphics.Picture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.torrofen.printhand.print.preview.PageController;
import com.torrofen.printhand.ui.widget.ZoomableImageView;
import com.hammermill.premium.R;

import logging.ErrorLogger;

/**
 * One page of the V2 preview full screen and zoomable: the page ("page_num" extra) of the preview's
 * controller ("controller" extra), drawn at twice the screen's size.
 */
public class ActivityPagePreviewV2 extends HostActivity {

	private ZoomableImageView pictureView;
	private PageController controller;
	private int pageNum;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change such as a rotation, the zoom starts over.
		pictureView.resetZoom();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_page_preview);
		FrameLayout pageHolder = (FrameLayout) findViewById(R.id.image_holder);
		pictureView = new ZoomableImageView(this);
		pictureView.setMaxZoom(4.0f);
		pageHolder.addView(pictureView, 0);

		pageNum = getIntent().getIntExtra("page_num", 0);
		controller = getIntent().getParcelableExtra("controller");
		// The controller taken from the intent must be attached to this screen and given a handler
		// before it is used.
		controller.setActivity(this);
		// The page is drawn once the controller's document is open (message 3, ready).
		controller.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 3 && !isFinishing()) {
					drawPage();
				}
			}
		});
		// If the document is already open, the page is drawn now. Otherwise initialize(false)
		// opens it, and message 3 on the handler triggers drawPage.
		if (controller.isReady()) {
			drawPage();
		} else {
			controller.initialize(false);
		}
	}

	private void drawPage() {
		showProgress();
		new Thread() {
			@Override
			public void run() {
				Picture picture = null;
				try {
					// Any failure here, including a null page, is reported and leaves picture
					// null, so the view is given null.
					picture = controller.getPage(pageNum, true).getPicture();
				} catch (Exception e) {
					ErrorLogger.report(e);
				}
				final Picture page = picture;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						// The activity may be closing by the time rendering ends. Then the picture
						// is not set, but the progress dialog is still hidden.
						if (!isFinishing()) {
							pictureView.setPicture(page);
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// The controller's document stays with the preview screen that opened this one.
		pictureView.setPicture(null);
		super.onDestroy();
	}
}
