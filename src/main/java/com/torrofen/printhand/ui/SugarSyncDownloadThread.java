/*
 * Runs off the UI thread. It gets an access token from TokenStore, fetches the file's data with
 * the owner's OkHttp client into the external cache, and then posts the outcome to the UI thread,
 * which hides the progress and either shows an error or starts the preview activity. The base
 * thread's cancelled flag is checked during the copy and before the preview, so a cancel can leave
 * a partial file behind but opens nothing.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;

import com.hammermill.premium.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import logging.ErrorLogger;
import okhttp3.Request;
import okhttp3.Response;
import util.FileEntry;

/**
 * Downloads a SugarSync file (its data, at the file's address + "/data") into the external cache,
 * then opens the preview that fits its name; a failure is shown in the host's error dialog.
 */
class SugarSyncDownloadThread extends FragmentExplorerSugarSync.StoppableThread {

    final FragmentExplorerSugarSync owner;
    final HostActivity activity;
    final FileEntry item;

    SugarSyncDownloadThread(FragmentExplorerSugarSync owner, HostActivity activity, FileEntry item) {
        // owner.super() binds the base class, a non-static inner class of
        // FragmentExplorerSugarSync, to the owning fragment.
        owner.super();
        this.owner = owner;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        String error = null;
        File file = null;
        // A new store each run. When no token comes back, its failed flag picks its own string
        // resource; otherwise (no sign-in stored) the generic authorization message is used, with
        // the server's answer appended when there is one.
        DialogFragmentSugarSyncAuth.TokenStore tokenStore = new DialogFragmentSugarSyncAuth.TokenStore(activity, owner.httpClient);
        String authValue = tokenStore.getAccessToken();
        if (authValue == null) {
            error = activity.getString(tokenStore.failed ? tokenStore.errorResId : R.string.authorization_failed_or_network_error)
                    + (tokenStore.errorBody != null ? "\n\n" + tokenStore.errorBody : "");
        } else {
            // The token is the whole Authorization header value, with no scheme prefix.
            Request request = new Request.Builder().url(item.link + "/data").addHeader("Authorization", authValue).get().build();
            try (Response response = owner.httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    error = activity.getString(R.string.http_error) + "\n\n" + response.code() + " " + response.message();
                } else {
                    File dir = activity.getExternalCacheDir();
                    // Only the last part of the item's name is used, so the file always lands
                    // directly in the cache directory; an earlier file of the same name is
                    // overwritten.
                    file = new File(dir, new File(item.name).getName());
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        // The cancel check comes before each read, so a cancel stops the copy
                        // after at most one more buffer.
                        while (!cancelled && (read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // The output is closed here; the input closes with the response at the end
                        // of the try-with-resources.
                        out.close();
                    }
                    // An empty download counts as a failure even on a successful HTTP answer.
                    if (file.length() == 0) {
                        error = activity.getString(R.string.cant_load_document__content_length_0);
                    }
                }
            } catch (IOException e) {
                ErrorLogger.log(e);
                error = activity.getString(R.string.sugarsync_error) + "\n\n" + e.getMessage();
            }
        }
        final String message = error;
        final File result = file;
        // Views and startActivity are touched only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideProgress();
                if (message != null) {
                    activity.showError(message);
                } else if (!cancelled && result != null) {
                    Intent intent = new Intent();
                    String name = item.name.toLowerCase();
                    // Images are chosen by the entry's type and PDFs by the lower-cased name, so
                    // "Scan.PDF" opens the PDF preview; everything else opens the generic one.
                    if (item.type == FileEntry.TYPE_IMAGE) {
                        intent.setClass(activity, ActivityPreviewImages.class);
                    } else if (name.endsWith(".pdf")) {
                        intent.setClass(activity, ActivityPreviewFilesPDFProxy.class);
                    } else {
                        intent.setClass(activity, ActivityPreviewFiles.class);
                    }
                    intent.putExtra("type", "sugarsync");
                    intent.putExtra("doc_title", item.name);
                    intent.putExtra("doc_type", "SugarSync File");
                    intent.putExtra("path", result.getAbsolutePath());
                    activity.startActivity(intent);
                }
            }
        });
    }
}
