/*
 * Downloads one Drive file on a background thread into the external cache directory. It streams
 * the body in 4 KB chunks and posts percentage updates to the UI thread. Results go back through
 * fields on the owning fragment. On success an OpenFileRunnable is posted; on HTTP or I/O failure
 * the error fields are set instead. In every case the thread reference is then cleared and a
 * FinishRunnable is posted last, so the UI thread handles the open step before the finish step.
 */
package com.torrofen.printhand.ui;

import com.hammermill.premium.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

import logging.ErrorLogger;
import util.FileEntry;

class DownloadThread extends FragmentExplorerGDrive.CancellableThread {
    final FileEntry entry;
    final FragmentExplorerGDrive drive;

    DownloadThread(FragmentExplorerGDrive drive, FileEntry entry) {
        // CancellableThread is an inner class of the fragment, so the outer instance must be bound
        // explicitly here.
        drive.super();
        this.drive = drive;
        this.entry = entry;
    }

    @Override
    public void run() {
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(entry.link)
                    .addHeader("Authorization", "Bearer " + drive.accessToken)
                    .get()
                    .build();
            response = drive.httpClient.newCall(request).execute();

            if (response.isSuccessful()) {

                // String.valueOf turns a missing media type into the text "null", so the later
                // contains checks still receive a string.
                String contentType = String.valueOf(response.body().contentType());
                long contentLength = response.body().contentLength();

                File destFile = resolveInside(drive.requireContext().getExternalCacheDir(), entry.name);
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));

                InputStream in = response.body().byteStream();

                byte[] buffer = new byte[1024 * 4];
                int bufferSize;
                int sent = 0;
                int oldProgress = 0;
                while ((bufferSize = in.read(buffer)) != -1 && !drive.cancelRequested) {
                    out.write(buffer, 0, bufferSize);
                    sent += bufferSize;
                    if (contentLength > 0) {
                        // Long arithmetic keeps the product from overflowing; for example 4096 of
                        // 10000 bytes gives 40. An unknown length, which OkHttp reports as -1,
                        // skips updates entirely, and a post happens only when the percentage
                        // rises.
                        int progress = (int) (sent * 100L / contentLength);
                        if (progress > oldProgress) {
                            drive.activity.runOnUiThread(new ProgressRunnable(this, progress));
                            oldProgress = progress;
                        }
                    }
                }

                out.close();
                drive.activity.runOnUiThread(new OpenFileRunnable(this, contentType, destFile));

            } else {

                drive.hasError = true;
                drive.errorResId = R.string.http_error;
                drive.errorMessage = response.code() + ". " + response.message();
            }

        } catch (IOException e) {

            ErrorLogger.log(e);

            drive.hasError = true;
            drive.errorResId = R.string.internal_error;
            drive.errorMessage = e.getMessage();
        } finally {

            if (response != null) {
                response.close();
            }
        }
        drive.downloadThread = null;
        drive.activity.runOnUiThread(new FinishRunnable(this));
    }

    private static File resolveInside(File baseDir, String name) throws IOException {
        File dest = new File(baseDir, name);
        // The base is canonicalised and given a trailing separator so that a sibling such as
        // cache2 cannot pass as inside cache. A name such as ../x resolves outside and is
        // rejected, which run reports as an internal error.
        String basePath = (baseDir != null ? baseDir : new File("")).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!dest.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return dest;
    }
}
