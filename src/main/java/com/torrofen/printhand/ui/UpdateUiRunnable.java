/*
 * Applies a LoadTask's result on the UI thread: it sets the caption, installs a FileListAdapter
 * over the owner's files, hides the scanning indicator, re-enables reload and reports a fetch
 * failure once.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.hammermill.premium.R;

class UpdateUiRunnable implements Runnable {

	final LoadTask loadTask;
	final Activity activity;

	UpdateUiRunnable(LoadTask loadTask, Activity activity) {
		this.loadTask = loadTask;
		this.activity = activity;
	}

	@Override
	public void run() {
		TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
		if (caption != null) {
			String name = "";
			// The caption joins the stacked folder names with no separator, so "/" followed by
			// "Docs" gives "/Docs".
			for (int i = 0; i < loadTask.owner.folders.size(); i++) {
				name += loadTask.owner.folders.get(i).name;
			}
			caption.setText(name);
		}
		FragmentExplorerGDrive.FileListAdapter fileListAdapter = new FragmentExplorerGDrive.FileListAdapter(loadTask.owner.listener, loadTask.owner.files);
		loadTask.owner.setListAdapter(fileListAdapter);
		loadTask.owner.setScanning(false);

		if (loadTask.details != null) {
			loadTask.details.setReloadEnabled(true);
		}

		if (loadTask.owner.hasError2) {
			loadTask.owner.listener.showError( loadTask.owner.getString(R.string.drive_error) );
			// Clearing the flag keeps the error from showing again after the next load.
			loadTask.owner.hasError2 = false;
		}
	}
}
