/*
 * Background step of a refresh. When forced and signed in, it loads entries for currentDir and
 * prepends a ".." row below the root, then posts RefreshUiRunnable on the UI thread. Unforced runs
 * skip loading and only redraw the current list.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.hammermill.premium.R;

import util.FileEntry;
import logging.ErrorLogger;

class ListRefreshThread extends FragmentExplorerEvernote.CancelableThread {
    final boolean force;

    final FragmentExplorerEvernote owner;
    final FragmentDetailsEvernote details;

    ListRefreshThread(FragmentExplorerEvernote owner, boolean force, FragmentDetailsEvernote details) {
        // CancelableThread is an inner class, so its constructor needs the enclosing fragment as
        // qualifier.
        owner.super();
        this.owner = owner;
        this.force = force;
        this.details = details;
    }

    @Override
    public void run() {
        if (force && owner.isSignedIn()) {
            try {
                owner.loadEntries(owner.currentDir);
            } catch (Exception e) {
                ErrorLogger.log(e);
                owner.pendingError = true;
                owner.errorResId = R.string.evernote_error;
            }
            // A loader replaced by a newer one leaves the new list and the UI alone.
            if (owner.loaderThread != this) {
                return;
            }
            if (!"root".equals(owner.currentDir)) {
                owner.fileList.add(0, new FileEntry(owner.currentDir, "..", 9));
            }
        }

        final Activity activity = owner.getActivity();

        if ((activity != null) && !activity.isFinishing()) {
            activity.runOnUiThread(new RefreshUiRunnable(this, activity));
        }
    }
}
