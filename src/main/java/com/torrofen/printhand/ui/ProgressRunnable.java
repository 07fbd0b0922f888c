/*
 * Carries one percentage from the download thread to the host activity's progress display on the
 * UI thread.
 */
package com.torrofen.printhand.ui;

class ProgressRunnable implements Runnable {
    final DownloadThread download;
    final int progress;

    ProgressRunnable(DownloadThread download, int progress) {
        this.download = download;
        this.progress = progress;
    }

    @Override
    public void run() {
        download.drive.activity.updateProgress(progress);
    }
}
