/*
 * Handles cloud events for Box files. When a download finishes or a file is opened, it starts a
 * task stack with the main screen at the bottom and, when a CloudData is given, a viewer chosen by
 * MIME type on top, so Back from the viewer leads to the main screen. Both handlers build the same
 * stack, and upload-start and download-start events do nothing.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDFProxy;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import cloud.CloudData;
import cloud.CloudReceiver;

public class BoxReceiver extends CloudReceiver {

	@Override
	public void onUploadStarted(Context context, CloudData dataObject) {
	}

	@Override
	public void onDownloadStarted(Context context, CloudData dataObject) {
	}

	@Override
	public void onDownloadFinished(Context context, CloudData dataObject) {
		// The main screen is added first so it sits under the viewer; with null data, only the
		// main screen is started.
		Intent notification = new Intent(context, ActivityMain.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(notification);

		Intent backToCenter = new Intent();
		// NEW_TASK lets the stack start from a non-activity Context such as the one a receiver
		// gets.
		backToCenter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backToCenter.setAction(Intent.ACTION_VIEW);

		if (dataObject != null) {
			String type = dataObject.getMimeType();
			// The checks run in order. "image/png" goes to the image preview and "text/html" to
			// the details screen. "application/pdf", matched in any letter case, goes to the PDF
			// proxy. Anything else, for example "text/plain", goes to the generic file preview.
			if (type.startsWith("image/")) {
				backToCenter.setClass(context, ActivityPreviewImages.class);
			} else if (type.startsWith("text/html")) {
				backToCenter.setClass(context, ActivityDetails.class);
			} else if (type.equalsIgnoreCase("application/pdf")) {
				backToCenter.setClass(context, ActivityPreviewFilesPDFProxy.class);
			} else {
				backToCenter.setClass(context, ActivityPreviewFiles.class);
			}
			// The whole CloudData travels as an intent extra, which putExtra allows only for
			// Parcelable or Serializable values; "box" marks where it came from.
			backToCenter.putExtra("type", "box");
			backToCenter.putExtra("doc_type", "");
			backToCenter.putExtra("doc_title", dataObject.getTitle());
			backToCenter.putExtra("one_cloud_data", dataObject);

			stackBuilder.addNextIntent(backToCenter);
		}

		stackBuilder.startActivities();
	}

	@Override
	public void onOpenFile(Context context, CloudData dataObject) {
		// Builds the same stack as onDownloadFinished, with identical MIME routing and extras.
		Intent notification = new Intent(context, ActivityMain.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(notification);

		Intent backToCenter = new Intent();
		backToCenter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		backToCenter.setAction(Intent.ACTION_VIEW);

		if (dataObject != null) {
			String type = dataObject.getMimeType();

			if (type.startsWith("image/")) {
				backToCenter.setClass(context, ActivityPreviewImages.class);
			} else if (type.startsWith("text/html")) {
				backToCenter.setClass(context, ActivityDetails.class);
			} else if (type.equalsIgnoreCase("application/pdf")) {
				backToCenter.setClass(context, ActivityPreviewFilesPDFProxy.class);
			} else {
				backToCenter.setClass(context, ActivityPreviewFiles.class);
			}
			backToCenter.putExtra("type", "box");
			backToCenter.putExtra("doc_type", "");
			backToCenter.putExtra("doc_title", dataObject.getTitle());
			backToCenter.putExtra("one_cloud_data", dataObject);

			stackBuilder.addNextIntent(backToCenter);
		}

		stackBuilder.startActivities();
	}



}
