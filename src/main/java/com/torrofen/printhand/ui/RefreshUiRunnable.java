/*
 * Applies a finished refresh on the UI thread. It shows currentDirName in the caption, wraps
 * fileList in a new ExplorerAdapter, hides the progress indicator and re-enables reload, then
 * shows and clears any pending error.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.ui.widget.ExplorerAdapter;
import com.hammermill.premium.R;

class RefreshUiRunnable implements Runnable {
    final ListRefreshThread thread;
    final Activity activity;

    RefreshUiRunnable(ListRefreshThread thread, Activity activity) {
        this.thread = thread;
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView directoryName = (TextView) activity.findViewById(R.id.files_caption_device);
        if (directoryName != null) {
            directoryName.setText(thread.owner.currentDirName);
        }

        thread.owner.listAdapter = new ExplorerAdapter(thread.owner.host, thread.owner.fileList);
        thread.owner.setListAdapter(thread.owner.listAdapter);

        // A forced refresh starts from the top; the saved state applies only to the restored list
        // it was saved with.
        if (!thread.force && (thread.owner.listState != null)) {
            thread.owner.listView.onRestoreInstanceState(thread.owner.listState);
        }

        thread.owner.showProgress(false);

        if (thread.details != null) {
            thread.details.setReloadEnabled(true);
        }

        if (thread.owner.pendingError) {
            thread.owner.host.showError(thread.owner.getString(thread.owner.errorResId));
            thread.owner.pendingError = false;
        }
    }
}
