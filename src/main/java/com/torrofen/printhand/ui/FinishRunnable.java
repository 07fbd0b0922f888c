/*
 * Runs on the UI thread after each download attempt to hide the progress display. If an error was
 * flagged, it shows the error's resource text plus any detail, then clears the fields for the next
 * attempt.
 */
package com.torrofen.printhand.ui;

class FinishRunnable implements Runnable {
    final DownloadThread download;

    FinishRunnable(DownloadThread download) {
        this.download = download;
    }

    @Override
    public void run() {
        download.drive.activity.hideProgress();
        if (download.drive.hasError) {
            if (download.drive.errorMessage == null) {
                download.drive.activity.showMessage(download.drive.getString(download.drive.errorResId));
            } else {
                download.drive.activity.showMessage(download.drive.getString(download.drive.errorResId) + "\n\n" + download.drive.errorMessage);
                download.drive.errorMessage = null;
            }
            download.drive.hasError = false;
        }
    }
}
