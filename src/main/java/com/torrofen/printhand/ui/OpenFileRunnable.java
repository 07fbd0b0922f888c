/*
 * Runs on the UI thread after a download finishes writing. For a cancelled download it only clears
 * the cancel flag and opens nothing; otherwise it opens the file in a preview screen chosen by
 * content type. An empty file is not opened; instead the error fields are set, and FinishRunnable,
 * posted right after, reports them.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;

import com.hammermill.premium.R;

import java.io.File;

class OpenFileRunnable implements Runnable {
    final DownloadThread download;
    final String contentType;
    final File file;

    OpenFileRunnable(DownloadThread download, String contentType, File file) {
        this.download = download;
        this.contentType = contentType;
        this.file = file;
    }

    @Override
    public void run() {

        if (download.drive.cancelRequested){
            download.drive.cancelRequested = false;
        } else {

            Intent intent = new Intent();
            // Types are matched by substring, so the text "null" from a missing type falls through
            // to the generic preview.
            if (contentType.contains("image/")) {
                intent.setClass(download.drive.activity, ActivityPreviewImages.class);
            } else if (contentType.contains("application/pdf")) {
                intent.setClass(download.drive.activity, ActivityPreviewFilesPDFProxy.class);
            } else {
                intent.setClass(download.drive.activity, ActivityPreviewFiles.class);
            }

            intent.putExtra("type", "google_docs");
            intent.putExtra("doc_title", download.entry.name);
            intent.putExtra("doc_type", "Google Drive File");
            intent.putExtra("path", file.getAbsolutePath());

            if (file.length() > 0) {
                download.drive.startActivity(intent);
            } else {
                download.drive.hasError = true;
                download.drive.errorResId = R.string.cant_load_document__content_length_0;
            }
        }
    }
}
