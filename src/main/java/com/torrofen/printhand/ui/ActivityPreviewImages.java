/*
 * Gathers image URIs from the launch intent, downloads any that are not local (content, file or
 * data scheme) into the external cache, and then builds an image grid print job. onCreate and
 * startImageLoad start a background task on worker. That task, collectAndDownload, posts either
 * showPreview or showRetryDialog back through mainHandler. showPreview checks that every image can
 * be opened; if any cannot, it may ask for the storage permission, and a grant re-runs the whole
 * load. downloadedFiles is kept across these re-runs, so a retry reuses files that were already
 * fetched.
 */
package com.torrofen.printhand.ui;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;


import app.analytics.AnalyticsLogger;

import app.ui.NetworkUtils;

import com.hammermill.premium.R;

import print.layout.ImageGridLayout;

public class ActivityPreviewImages extends PrintPreviewActivity {

    /**
     * Request code that links the permission prompt made in showPreview to its branch in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 34556;
    /**
     * One client serves every download this activity makes, retries included.
     */
    private OkHttpClient client = new OkHttpClient();
    // remote uris already handled, mapped to their cache file on the next load
    private final List<Uri> downloadedFiles = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before loading so that showPreview keeps this name and derives one from the images
        // only when the extra is absent.
        documentName = getIntent().getStringExtra("description");

        startImageLoad();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE : {
                // Any denied entry leaves the activity without a preview; an empty grantResults
                // array keeps granted true and also restarts the load.
                boolean granted = true;
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {
                    startImageLoad();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void startImageLoad() {
        // A fresh key per attempt pairs this progress indicator with the hideProgress call in
        // showPreview or showRetryDialog.
        String key = UUID.randomUUID().toString();
        showProgress(key, getString(R.string.loading));
        worker.execute(() -> collectAndDownload(key));
    }

    /**
     * Sources are read in order EXTRA_STREAM single, EXTRA_STREAM list, clip data, then getData,
     * skipping nulls and URIs already collected; e.g. single A, list [A, B], clip [B, C] gives [A,
     * B, C]. Remote entries are then replaced in place by file URIs.
     */
    private void collectAndDownload(final String key) {
        List<Uri> files = new ArrayList<>();

        // uri
        Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            files.add(uri);
        }

        // uri list
        List<Uri> uriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uriList != null) {
            for (Uri pageUri : uriList) {
                if ((pageUri != null) && (!files.contains(pageUri))) {
                    files.add(pageUri);
                }
            }
        }

        // clip data
        ClipData clipData = getIntent().getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item item = clipData.getItemAt(i);
                if ((item.getUri() != null) && (!files.contains(item.getUri()))) {
                    files.add(item.getUri());
                }
            }
        }

        Uri dataUri = getIntent().getData();
        if ((dataUri != null) && (!files.contains(dataUri))) {
            files.add(dataUri);
        }

        for (int i = 0; i < files.size(); i++) {
            Uri uriItem = files.get(i);
            // The regex must match the whole scheme, so "content" stays local while "https",
            // "contents" or a null scheme are downloaded.
            if (uriItem.getScheme() == null || !uriItem.getScheme().matches("content|file|data")) {
                // The cache file name depends only on NetworkUtils.getFileName, so a retry
                // computes the same path for the same URI.
                File destinationFile = new File(getExternalCacheDir(), NetworkUtils.getFileName(this, uriItem));
                // Fetched by an earlier attempt, so only the entry is swapped for the cached file
                // and no request is made.
                if (downloadedFiles.contains(uriItem)) {
                    files.set(i, Uri.fromFile(destinationFile));
                    continue;
                }
                Response response = null;
                try {
                    AnalyticsLogger.logMessage(uriItem.toString());
                    // Blocking call; it runs inside the worker task, never in the posted UI
                    // callbacks.
                    response = client.newCall(new Request.Builder().url(uriItem.toString()).get().build()).execute();
                    if (!response.isSuccessful()) {
                        throw new Exception("Response http " + response.code() + " :: " + response.message());
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new Exception("Response body is null");
                    }
                    InputStream is = body.byteStream();
                    OutputStream os = new FileOutputStream(destinationFile);
                    byte[] buff = new byte[8192];
                    int len;
                    // read returns -1 at end of stream, which ends the copy; the 8192-byte buffer
                    // bounds memory per chunk.
                    while ((len = is.read(buff)) > 0) {
                        os.write(buff, 0, len);
                    }
                    os.close();
                    files.set(i, Uri.fromFile(destinationFile));
                    // Recorded only after the file is fully written, so a failed attempt is
                    // fetched again on retry.
                    downloadedFiles.add(uriItem);
                } catch (Exception e) {
                    // The first failure abandons the whole batch: later URIs are not tried and no
                    // preview is posted, only the retry dialog.
                    AnalyticsLogger.recordException(e);
                    mainHandler.post(() -> showRetryDialog(key));
                    return;
                } finally {
                    if (response != null) {
                        // Runs on both success and failure so each attempt's response is released.
                        response.close();
                    }
                }
            }
        }

        // Reached only when every remote entry now points at its cached file.
        mainHandler.post(() -> showPreview(key, files));
    }

    private void showRetryDialog(final String key) {
        // OK starts a full new load with a new key; Cancel only dismisses, leaving no preview.
        hideProgress(key);
        new AlertDialog.Builder(this)
            .setMessage(R.string.Unfortunately_so_etc)
            .setPositiveButton(R.string.OK, (dialog, which) -> retryLoad(dialog, which))
            .setNegativeButton(R.string.Cancel, null)
            .show();
    }

    private void retryLoad(DialogInterface dialog, int which) {
        startImageLoad();
    }

    private void showPreview(String key, List<Uri> images) {
        hideProgress(key);

        boolean granted = true;
        // Opens and closes each URI as a readability probe; a single failure marks the set as not
        // accessible.
        for (Uri uri : images) {
            try {
                InputStream is = getContentResolver().openInputStream(uri);
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                AnalyticsLogger.recordException(e);
                granted = false;
            }
        }
        String neededPermission = null;
        // From Tiramisu on there is no permission to ask for, so an unreadable image simply yields
        // no print job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            neededPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        }
        // Proceeds when all images opened, or when the storage permission is already held even
        // though some probe failed.
        if (granted || (neededPermission != null && ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED)) {
            iconRes = images.size() == 1 ? R.drawable.print_layout_thumb_image : R.drawable.print_layout_images;
            if (documentName == null) {
                // One image uses its file name; e.g. three images format R.string.images with 3.
                documentName = images.size() == 1 ? NetworkUtils.getFileName(this, images.get(0)) : String.format(getString(R.string.images), images.size());
            }
            ImageGridLayout pageLayout = new ImageGridLayout(this, images, getSource());

            // settings
            PrintCapabilities pc = ((App)getApplication()).getPrintHand();

            // items per page
            switch (pc.getCopies()) {
                // getCopies chooses images per page; e.g. "4" selects items_per_page_4, while any
                // unlisted value such as "3" falls back to one per page.
                case "1":
                    pageLayout.getItemsPerPageOption().select("items_per_page_1");
                    break;

                case "2":
                    pageLayout.getItemsPerPageOption().select("items_per_page_2");
                    break;

                case "4":
                    pageLayout.getItemsPerPageOption().select("items_per_page_4");
                    break;

                case "6":
                    pageLayout.getItemsPerPageOption().select("items_per_page_6");
                    break;

                case "9":
                    pageLayout.getItemsPerPageOption().select("items_per_page_9");
                    break;

                case "16":
                    pageLayout.getItemsPerPageOption().select("items_per_page_16");
                    break;

                default:
                    pageLayout.getItemsPerPageOption().select("items_per_page_1");
                    break;
            }

            // content size
            switch (pc.getPaperSize()) {
                // getPaperSize chooses content size; unknown values fall back to 4_6, not to fit
                // or original.
                case "original":
                    pageLayout.getContentSizeOption().select("content_size_original");
                    break;

                case "fit":
                    pageLayout.getContentSizeOption().select("content_size_fit");
                    break;

                case "3_5":
                    pageLayout.getContentSizeOption().select("content_size_3_5");
                    break;

                case "4_6":
                    pageLayout.getContentSizeOption().select("content_size_4_6");
                    break;

                case "5_7":
                    pageLayout.getContentSizeOption().select("content_size_5_7");
                    break;

                case "8_10":
                    pageLayout.getContentSizeOption().select("content_size_8_10");
                    break;

                case "8_12":
                    pageLayout.getContentSizeOption().select("content_size_8_12");
                    break;

                case "11_14":
                    pageLayout.getContentSizeOption().select("content_size_11_14");
                    break;

                default:
                    pageLayout.getContentSizeOption().select("content_size_4_6");
                    break;
            }

            // orientation
            switch (pc.getScaling()) {
                // getScaling chooses orientation; anything other than landscape or portrait
                // selects auto.
                case "landscape":
                    pageLayout.getOrientationOption().select("orientation_landscape");
                    break;

                case "portrait":
                    pageLayout.getOrientationOption().select("orientation_portrait");
                    break;

                default:
                    pageLayout.getOrientationOption().select("orientation_auto");
                    break;
            }

            // margin
            switch (pc.getMargin()) {
                // "0" and any unknown value both select a zero margin.
                case "1_4":
                    pageLayout.getMarginOption().select("margin_quarter");
                    break;

                case "1_3":
                    pageLayout.getMarginOption().select("margin_third");
                    break;

                case "1_2":
                    pageLayout.getMarginOption().select("margin_half");
                    break;

                case "0":
                    pageLayout.getMarginOption().select("margin_zero");
                    break;

                default:
                    pageLayout.getMarginOption().select("margin_zero");
                    break;
            }

            // scale type
            switch (pc.getCropMode()) {
                // getCropMode values other than crop or inside default to cropping.
                case "crop":
                    pageLayout.getScaleTypeOption().select("scale_type_crop");
                    break;

                case "inside":
                    pageLayout.getScaleTypeOption().select("scale_type_inside");
                    break;

                default:
                    pageLayout.getScaleTypeOption().select("scale_type_crop");
                    break;
            }

            // horizontal align
            switch (pc.getHorizontalAlignment()) {
                // getHorizontalAlignment defaults to left alignment for unknown values.
                case "left":
                    pageLayout.getHorizontalAlignOption().select("horizontal_align_left");
                    break;

                case "center":
                    pageLayout.getHorizontalAlignOption().select("horizontal_align_center");
                    break;

                case "right":
                    pageLayout.getHorizontalAlignOption().select("horizontal_align_right");
                    break;

                default:
                    pageLayout.getHorizontalAlignOption().select("horizontal_align_left");
                    break;
            }

            // vertical align
            switch (pc.getVerticalAlignment()) {
                // getVerticalAlignment defaults to top alignment for unknown values.
                case "top":
                    pageLayout.getVerticalAlignOption().select("vertical_align_top");
                    break;

                case "center":
                    pageLayout.getVerticalAlignOption().select("vertical_align_center");
                    break;

                case "bottom":
                    pageLayout.getVerticalAlignOption().select("vertical_align_bottom");
                    break;

                default:
                    pageLayout.getVerticalAlignOption().select("vertical_align_top");
                    break;
            }

            // Hands the fully configured layout over only after every option has been selected.
            setPrintJob(pageLayout);
        } else {
            // Requests the permission only where runtime permissions exist; the result comes back
            // through onRequestPermissionsResult with this request code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && neededPermission != null) {
                requestPermissions(new String[]{neededPermission},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    public static void startWithClipData(Context context, String printJobName, ClipData clipData) {
        // Clip data is read by the third source step in collectAndDownload.
        Intent intent = createLaunchIntent(context, ActivityPreviewImages.class, printJobName);
        intent.setClipData(clipData);
        context.startActivity(intent);
    }

    public static void startWithUri(Context context, String printJobName, Uri uri) {
        // The URI becomes getData, the last source collectAndDownload checks.
        context.startActivity(createLaunchIntent(context, ActivityPreviewImages.class, printJobName)
            .setData(uri));
    }

    public static void startWithUriList(Context context, String printJobName, List<Uri> uriList) {
        // Copies the list into a new ArrayList before attaching it under EXTRA_STREAM, where
        // collectAndDownload reads it as a list.
        context.startActivity(createLaunchIntent(context, ActivityPreviewImages.class, printJobName)
            .putExtra(Intent.EXTRA_STREAM, new ArrayList<>(uriList)));
    }

}
