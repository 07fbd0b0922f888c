/*
 * Relays a driver's progress callbacks for one print job to the Android PrintJob. Cancellation is
 * read from the service's cancelledJobs list, and every job update is posted through the service's
 * main-thread handler. At the end the shared PDF document is closed and the job is completed or
 * failed from the result.
 */
package com.torrofen.printhand;

import android.os.Build;
import android.printservice.PrintJob;

import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.hammermill.premium.R;

import java.util.Vector;

import logging.ErrorLogger;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.JobMonitor;

class PrintJobProgressListener implements JobMonitor {
    final SystemPrintService service;
    final PrintJob job;
    final Vector pages;
    final ActivityPreviewFilesPDF.PdfDocument document;

    PrintJobProgressListener(SystemPrintService service, PrintJob job, Vector pages, ActivityPreviewFilesPDF.PdfDocument document) {
        this.service = service;
        this.job = job;
        this.pages = pages;
        this.document = document;
    }

    @Override
    public boolean isCancelled() {
        return service.cancelledJobs.contains(job);
    }

    @Override
    public void startSending() {
    }

    @Override
    public void start() {
    }

    @Override
    public void finish(Result driverInfo, int totalPages, int currentPage) {
        // closePage and close are guarded separately, so a failure closing the page still lets the
        // document close.
        try {
            document.closePage();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        try {
            document.close();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        service.mainHandler.post(() -> onJobFinished(driverInfo, job));
    }

    private void onJobFinished(Result driverInfo, PrintJob job) {
        if (driverInfo == Result.OK) {
            job.complete();
        } else if (driverInfo != Result.CANCEL) {
            job.fail(service.getString(R.string.internal_error));
        }
    }

    @Override
    public void finishSending() {
    }

    @Override
    public void startPage(final int page) {
        // The PrintJob status and progress setters exist only from API 24, so older versions
        // report nothing per page.
        if (Build.VERSION.SDK_INT >= 24) {
            service.mainHandler.post(() -> reportPreparing(job, page));
        }
    }

    private void reportPreparing(PrintJob job, int page) {
        job.setStatus(String.format(service.getString(R.string.prepare_page_), page + 1));
    }

    @Override
    public void setPageProgress(final int page, final int progress) {
        if (Build.VERSION.SDK_INT >= 24) {
            service.mainHandler.post(() -> reportProgress(job, page, progress, pages));
        }
    }

    private void reportProgress(PrintJob job, int page, int progress, Vector pages) {
        job.setStatus(String.format(service.getString(R.string.processing_page__of_), page + 1, progress));
        // page is zero-based and progress a percentage: page 1 at 50% of 4 pages gives (1 + 0.5) /
        // 4 = 0.375.
        job.setProgress(((float) page + (float) progress / 100.0F) / (float) pages.size());
    }
}
