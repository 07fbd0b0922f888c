/*
 * A print service that creates one discovery session per system request. For each queued job it
 * copies the PDF into app storage under a cleaned-up title. It then hands the path, title and
 * media size id to a preview activity, either directly or, on API 29 and later, through a
 * notification. The system job is completed right after the handoff, and a started job is
 * completed even when copying fails.
 */
package com.torrofen.printhand.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printhandutils.DirectoryUtils;
import logging.ErrorLogger;

import com.torrofen.printhand.ui.ActivityPreviewFilesPDFProxy;
import com.hammermill.premium.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

@SuppressLint("NewApi")
public class PrintServiceForKitKat extends PrintService {

    final void showNotification(int title, int text, Intent intent) {
        NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // Creates the "default" channel only if it is missing, so later calls reuse it.
        if (manager.getNotificationChannel("default") == null) {
            manager.createNotificationChannel(new NotificationChannel("default", getString(R.string.label_default), NotificationManager.IMPORTANCE_HIGH));
        }
        Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext(), "default");
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
        Notification notification = notificationBuilder
                .setSmallIcon(R.drawable.ic_print_notification)
                .setContentTitle(getString(title))
                .setContentText(getString(text))
                .setLocalOnly(true)
                .setAutoCancel(true)
                .setOngoing(true)
                .setFullScreenIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT), true)
                .build();
        // The fixed id 1 makes each new notification replace the previous one. FLAG_UPDATE_CURRENT
        // with request code 0 makes the PendingIntent carry the latest intent's extras.
        manager.notify(1, notification);
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new PrintServiceDiscoverySession(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {

        if (printJob.isQueued()) {
            printJob.start();

        }

        try {
            String title = printJob.getInfo().getLabel();
            // Strips characters that are not allowed in file names, such as | ? * < " : > + [ ] /
            // and the apostrophe. A later job with the same cleaned title overwrites the earlier
            // file.
            title = title.replaceAll("[|\\?*<\":>+\\[\\]/']+", "");
            if (title.length() > 255) title = title.substring(0, 255);
            ParcelFileDescriptor d = printJob.getDocument().getData();

            File pdfFile = new File(DirectoryUtils.getStorageDir(getApplicationContext(), true, false), title);
            BufferedOutputStream bout = new BufferedOutputStream(
                    new FileOutputStream(pdfFile));
            InputStream input = new FileInputStream(d.getFileDescriptor());
            byte[] buf = new byte[4096];
            int bytesRead;
            // Copies in 4096-byte chunks until read returns -1 at end of stream, or 0.
            while ((bytesRead = input.read(buf)) > 0) {
                bout.write(buf, 0, bytesRead);
            }
            bout.close();
            input.close();
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("doc_title", title);
            intent.putExtra("path", pdfFile.getAbsolutePath());
            intent.putExtra("from_service", true);
            // The media size id comes from the system dialog. For this service's printers, that id
            // is one of the paper ids listed by addPrinter.
            intent.putExtra("media_size", printJob.getInfo().getAttributes().getMediaSize().getId());
            intent.setClass(PrintServiceForKitKat.this, ActivityPreviewFilesPDFProxy.getActivityClass());
            if (Build.VERSION.SDK_INT >= 29) {
                showNotification(R.string.print_job_created, R.string.tap_to_print, intent);
            } else {
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLogger.log("", "", e);
        }

        // Runs after the try block, so the job is finished whether or not the copy and handoff
        // succeeded.
        if (printJob.isStarted()) {
            printJob.complete();
        }

    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // Only queued jobs are cancelled. A job already started is completed by onPrintJobQueued
        // instead.
        if (printJob.isQueued()) {
            printJob.cancel();
        }
    }

}
