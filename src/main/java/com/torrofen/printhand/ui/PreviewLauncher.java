/*
 * Runs on the UI thread with the marked ids from PrintThread. It starts ActivityPreviewImages with
 * the gallery type and the raw id list, plus the same ids as content Uris, then hides the progress
 * display that PrintClickListener showed.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

class PreviewLauncher implements Runnable {
    final PrintThread thread;
    final ArrayList list;

    PreviewLauncher(PrintThread thread, ArrayList list) {
        this.thread = thread;
        this.list = list;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setClass(thread.listener.details.getActivity(), ActivityPreviewImages.class);
        intent.putExtra("type", thread.listener.details.type);
        intent.putExtra("image_id", list);
        // The built image preview reads its pictures as a Uri list in EXTRA_STREAM: the gallery's ids as content Uris.
        ArrayList<Uri> uris = new ArrayList<>();
        for (Object id : list) {
            // Each element must be a Long; for example, id 42 becomes the external images Uri with
            // 42 appended.
            uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, (Long) id));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        thread.listener.details.startActivity(intent);
        ((HostActivity)thread.listener.details.getActivity()).hideProgress();
    }
}
