/*
 * Implements the Android print service. Printers come from the app's printer manager, and
 * discovery is delegated to DiscoverySession. A queued job is matched to a printer by title and
 * checked by shouldBlockJob; it is then either blocked behind a notification or has its attributes
 * copied onto the driver options. An unblocked job is copied, opened and rendered page by page on
 * a single background thread, with job updates sent back through the main-thread handler. Blocked
 * jobs are retried when the service receives the "update_jobs" action, and a job for a type 11
 * printer stays blocked until registerOutputUri has stored an output Uri for it.
 */
package com.torrofen.printhand;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.torrofen.printhand.purchasing.BillingManager;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Paint;

import util.OptionFormatter;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.JobMonitor;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;

import com.torrofen.printservice.core.transport.FileTransport;

import com.torrofen.printservice.core.Printer;

import logging.ErrorLogger;

import com.torrofen.printservice.core.printerparameters.PrinterOption;

import components.LibraryRegistry;

import plugin.PreferenceListener;
import plugin.PrinterPreferences;

public class SystemPrintService extends android.printservice.PrintService {
    /**
     * One thread runs all document rendering and printer reachability probes, one task at a time
     * in submission order, so a long print delays later probes and jobs.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so Uris stored through the static registerOutputUri are visible to whichever service
     * instance handles the job; keyed by print job id.
     */
    private static final Map<PrintJobId, Uri> jobUris = new HashMap<>();
    PrintersManager printerRegistry;
    /**
     * Jobs whose cancellation was requested; PrintJobProgressListener.isCancelled reads this list
     * while printing.
     */
    final List<PrintJob> cancelledJobs = new ArrayList<>();
    private NotificationManagerCompat notificationManager;

    private static void onPurchaseUpdate(int state){

    }
    final PrinterInfo createPrinterInfo(PrinterBase printer) {
        // The printer's title becomes the local id of its PrinterId, which findPrinter matches
        // back, so two printers with the same title share one id.
        PrinterInfo.Builder builder = new PrinterInfo.Builder(this.generatePrinterId(printer.getTitle()), OptionFormatter.getPrinterName(this, printer), 1).setDescription(OptionFormatter.getPrinterDescription(this, printer));
        if (Build.VERSION.SDK_INT >= 24) {
            // The info intent and icon need API 24. The request code is the title's hash, so each
            // printer gets its own PendingIntent; PendingIntents that differ only in extras would
            // otherwise count as the same.
            builder.setInfoIntent(PendingIntent.getActivity(getApplicationContext(), printer.getTitle().hashCode(), new Intent(this.getApplicationContext(), ActivityOptions.class).putExtra("printer", printer.getTitle()), PendingIntent.FLAG_IMMUTABLE)).setIconResourceId(iconResourceFor(printer));
        }
        return builder.build();
    }

    private void applyChosenOptions(PrintJob printJob, Printer device) {
        PrintJobInfo jobInfo = printJob.getInfo();
        for (Option option : device.getOptionList()) {
            // PrinterOption.setValue may throw; a failing option is logged and the others are still set.
            try {
            // Each case copies one job attribute onto the matching driver option; an option with
            // no matching value keeps its current value.
            switch (option.getId()) {
                case "duplexmode":
                    if (Build.VERSION.SDK_INT >= 23) {
                        int duplexMode = jobInfo.getAttributes().getDuplexMode();
                        for (OptionValue testValue : option.getValuesList()) {
                            switch (testValue.getId()) {
                                // Duplex ids map to modes as in PrinterCapabilitiesListener. When
                                // two values match the job's mode, such as DuplexOn and
                                // DuplexNoTumble, each is set in turn and the last in the list is
                                // kept.
                                case "DuplexOn":
                                case "DuplexNoTumble":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_LONG_EDGE) {
                                        ((PrinterOption) option).setValue(testValue, false);
                                    }
                                    break;
                                case "DuplexOff":
                                case "None":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_NONE) {
                                        ((PrinterOption) option).setValue(testValue, false);
                                    }
                                    break;
                                case "DuplexTumble":
                                    if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) {
                                        ((PrinterOption) option).setValue(testValue, false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
                case "paper": {
                    PrintAttributes.MediaSize mediaSize = jobInfo.getAttributes().getMediaSize();
                    for (OptionValue value : option.getValuesList()) {
                        // The media size id is the paper value id given to MediaSize in
                        // PrinterCapabilitiesListener, so the ids match directly; a null media
                        // size changes nothing.
                        if (mediaSize != null && value.getId().equals(mediaSize.getId())) {
                            ((PrinterOption) option).setValue(value, false);
                        }
                    }
                    break;
                }
                case "color_mode": {
                    int colorMode = jobInfo.getAttributes().getColorMode();
                    for (OptionValue value : option.getValuesList()) {
                        String valueId = value.getId();
                        if (valueId.equals("gray")) {
                            if (colorMode == PrintAttributes.COLOR_MODE_MONOCHROME) {
                                ((PrinterOption) option).setValue(value, false);
                            }
                        } else if (valueId.equals("color") && colorMode == PrintAttributes.COLOR_MODE_COLOR) {
                            ((PrinterOption) option).setValue(value, false);
                        }
                    }
                    break;
                }
                case "printoutmode": {
                    PrintAttributes.Resolution resolution = jobInfo.getAttributes().getResolution();
                    for (OptionValue testValue : option.getValuesList()) {
                        if (resolution != null && testValue.getId().equals(resolution.getId())) {
                            ((PrinterOption) option).setValue(testValue, false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // The descriptor, file name and Uri are taken here, on the calling thread, before
        // rendering is queued on the executor.
        final FileDescriptor fileDescriptor = printJob.getDocument().getData().getFileDescriptor();
        // Label separators become underscores and a millisecond timestamp is appended, so a label
        // "a/b" gives "a_b_" followed by the current time.
        final File outputFile = new File(getExternalCacheDir(), String.valueOf(jobInfo.getLabel()).replace(File.separatorChar, '_') + "_" + System.currentTimeMillis());
        final Uri uri = jobUris.get(printJob.getId());
        executor.execute(() -> SystemPrintService.this.renderDocument(printJob, outputFile, fileDescriptor, jobInfo, device, uri));
    }

    private void failJobOnMainThread(final PrintJob printJob){
        mainHandler.post(() -> SystemPrintService.this.failWithInternalError(printJob));
    }

    final PrinterBase findPrinter(PrinterId printerId) {
        // Linear search by exact title against the local id; returns null when nothing matches.
        for (PrinterBase printer : this.listPrinters()) {
            if (printer.getTitle().equals(printerId.getLocalId())) {
                return printer;
            }
        }
        return null;
    }

    final List<PrinterBase> listPrinters() {
        // The manager keeps the current printer apart from the recent ones; the current one comes first.
        List<PrinterBase> printers = new ArrayList<>(this.printerRegistry.getRecentPrinters());
        if (this.printerRegistry.getCurrentPrinter() != null) {
            printers.add(0, this.printerRegistry.getCurrentPrinter());
        }
        return printers;
    }

    /**
     * Any printer type code not listed falls back to the unknown icon.
     */
    private int iconResourceFor(PrinterBase printer) {
        switch (printer.getType()) {
            case 0:
            case 6:
            case 9:
            case 10:
                return R.drawable.ic_system_print_service_wifi;
            case 1:
                return R.drawable.ic_system_print_service_bluetooth;
            case 3:
                return R.drawable.ic_system_print_service_smb;
            case 4:
                return R.drawable.ic_system_print_service_usb;
            case 5:
                return R.drawable.ic_system_print_service_printhand_client;
            case 8:
                return R.drawable.ic_system_print_service_printhand_business;
            case 11:
                return R.drawable.ic_system_print_service_print_to_file;
            case 12:
                return R.drawable.ic_system_print_service_wifi_direct;
            default:
                return R.drawable.ic_system_print_service_unknown;
        }
    }

    /**
     * Whether printing is unlocked for this device's printers: the app's premium state, which
     * stays false until a purchase or an activation code is confirmed.
     */
    private boolean isActivated(Printer device) {
        return BillingManager.of(this).isPremium();
    }

    /**
     * The printer types the built print service (AppPrintService) lets print without premium:
     * PrintHand client (5), PrintHand business (8) and print to file (11).
     */
    private boolean isFreeToUse(Printer device) {
        int type = device.getType();
        return type == 5 || type == 8 || type == 11;
    }

    public static boolean hasOutputUri(PrintJobInfo info) {
        return SystemPrintService.jobUris.containsKey(info.getId());
    }

    /**
     * Returns true when the job must wait for user action; the checks run in order, and the first
     * one that applies blocks the job. For example, a type 5 printer without premium passes the
     * first check as free to use, but is still blocked by the isPurchased check, which only types
     * 8 and 11 skip.
     */
    private boolean shouldBlockJob(PrintJob printJob, Printer device) {
        if (!(isActivated(device) || isFreeToUse(device))) {
            return true;
        }
        // Before Lollipop, rendering needs the pdfium library, so a job is blocked when that
        // library is neither installed nor installable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            PrinterPreferences preferences = new LibraryRegistry(((App) this.getApplication()).getFileManager()).pdfium();
            if (!preferences.isInstalled() && !preferences.canInstall()) {
                return true;
            }
        }
        if (device.getType() != 8 && device.getType() != 11 && !BillingManager.of(this).isPurchased()) {
            return true;
        }
        // A type 11 printer that passes the checks above still needs a Uri registered for this job
        // id.
        return device.getType() == 11 && jobUris.get(printJob.getId()) == null;
    }

    private void renderDocument(final PrintJob printJob, File file, FileDescriptor fd, PrintJobInfo jobInfo, final Printer device, final Uri uri) {
        final ActivityPreviewFilesPDF.PdfDocument document;
        // From Lollipop, SystemPdfDocument is used; earlier versions need the pdfium library from
        // LibraryRegistry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            document = new ActivityPreviewFilesPDF.SystemPdfDocument();
        } else {
            PrinterPreferences preferences = new LibraryRegistry(((App) SystemPrintService.this.getApplication()).getFileManager()).pdfium();
            if (!preferences.isInstalled() && preferences.canInstall()) {
                // The install listener does nothing. The job goes on only if the library reports
                // itself installed right after install returns; otherwise the job fails.
                preferences.install(new PreferenceListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onFinished(boolean success) {
                    }
                });
            }
            if (!preferences.isInstalled()) {
                failJobOnMainThread(printJob);
                return;            }
            document = new ActivityPreviewFilesPDF.ModpdfiumDocument(preferences);
        }
        // The job's document is copied into the cache file and then opened from there as a
        // read-only ParcelFileDescriptor; copying stops when read returns -1 at the end of the
        // stream.
        try {
            FileOutputStream out = new FileOutputStream(file);
            FileInputStream in = new FileInputStream(fd);
            byte[] temp = new byte[8192];
            int tempRlen;

            while ((tempRlen = in.read(temp)) > 0) {
                out.write(temp, 0, tempRlen);
            }

            out.close();
            in.close();
            // A nonzero result from open counts as failure and, like any IOException here, fails
            // the job on the main thread.
            if (document.open(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)) != 0) {
                throw new IOException("failed open document");
            }
            final boolean portrait = jobInfo.getAttributes().getMediaSize().isPortrait();
            // One lazily opened renderer per page, all sharing the one document;
            // PrintJobProgressListener closes that document when printing finishes.
            final Vector<PageRenderer> pages = new Vector();

            for (int pageNo = 0; pageNo < document.getPageCount(); ++pageNo) {
                final ActivityPreviewFilesPDF.PdfDocument pageDocument = document;
                final int pageNumber = pageNo;
                pages.add(new PageRenderer() {
                    boolean rendered = false;
                    int scaledWidth = 0;
                    int scaledHeight = 0;

                    @Override
                    public Picture renderPicture() {
                        Picture picture = new Picture();
                        int orientation = portrait ? 1 : 0;
                        // Records an empty picture that is 0 x 1 for portrait and 1 x 0 for
                        // landscape, so only its size carries the orientation.
                        picture.beginRecording(orientation ^ 1, orientation);
                        picture.endRecording();
                        return picture;
                    }

                    @Override
                    public Bitmap renderFragment(Rect rect) {
                        // On the first fragment the page is opened and its pixel size worked out
                        // once: page size in 1/72 inch times dpi over 72, so a page 612 wide at
                        // 300 dpi is 612 * 300 / 72 = 2550 pixels. In landscape the horizontal and
                        // vertical resolutions swap.
                        if (!this.rendered) {
                            pageDocument.openPage(pageNumber);
                            this.rendered = true;
                            int widthDpi = portrait ? device.getDriverContext().getHorizontalResolution() : device.getDriverContext().getVerticalResolution();
                            int heightDpi = portrait ? device.getDriverContext().getVerticalResolution() : device.getDriverContext().getHorizontalResolution();
                            this.scaledWidth = pageDocument.getPageWidth() * widthDpi / 72;
                            this.scaledHeight = pageDocument.getPageHeight() * heightDpi / 72;
                            // When the document asks for it, both sizes are scaled by the smaller
                            // of the two printable-area ratios, which keeps the page's aspect
                            // ratio.
                            if (pageDocument.shouldScaleForPrinting()) {
                                int printableWidth = portrait ? device.getDriverContext().getPrintableArea().width() : device.getDriverContext().getPrintableArea().height();
                                int printableHeight = portrait ? device.getDriverContext().getPrintableArea().height() : device.getDriverContext().getPrintableArea().width();
                                float scale = Math.min((float) printableWidth / (float) pageDocument.getPageWidth(), (float) printableHeight / (float) pageDocument.getPageHeight());
                                this.scaledWidth = (int) ((float) this.scaledWidth * scale);
                                this.scaledHeight = (int) ((float) this.scaledHeight * scale);
                            }
                        }

                        // In landscape the fragment is drawn into a bitmap with the rect's axes
                        // swapped and its offsets taken from top and left, and is then turned 90
                        // degrees.
                        int width = portrait ? rect.width() : rect.height();
                        int height = portrait ? rect.height() : rect.width();
                        int offsetX = portrait ? rect.left : rect.top;
                        int offsetY = portrait ? rect.top : rect.left;
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        // Clears the bitmap before the page is drawn over it.
                        bmp.eraseColor(-1);
                        pageDocument.renderPage(bmp, offsetX, offsetY, this.scaledWidth, this.scaledHeight);
                        if (!portrait) {
                            Bitmap rotated = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(rotated);
                            // Rotating by 90 and then shifting by -height maps point (x, y) of bmp
                            // to (height - y, x), which fills the height-by-width bitmap exactly.
                            canvas.rotate(90.0F);
                            canvas.translate(0.0F, (float) (-height));
                            canvas.drawBitmap(bmp, 0.0F, 0.0F, new Paint(Paint.FILTER_BITMAP_FLAG));
                            return rotated;
                        } else {
                            return bmp;
                        }
                    }

                    @Override
                    public void release() {
                        // Closing the page resets rendered, so a later fragment reopens the page
                        // and recomputes its size.
                        if (this.rendered) {
                            pageDocument.closePage();
                            this.rendered = false;
                        }

                    }
                });
            }

            JobMonitor progressListener = new PrintJobProgressListener(this, printJob, pages, document);
            // For a file transport with a registered Uri, output goes to that content Uri; failing
            // to open it throws FileNotFoundException, which is an IOException, so the job fails.
            if (device.getDriverTransport() instanceof FileTransport && uri != null) {
                ((FileTransport) device.getDriverTransport()).setOutputStream(getContentResolver().openOutputStream(uri));
            }

            // Runs on the executor thread; progress and the final result come back through the
            // listener.
            device.print(String.valueOf(jobInfo.getLabel()), pages, jobInfo.getCopies(), progressListener);
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            failJobOnMainThread(printJob);
        }
    }

    private void failWithInternalError(PrintJob printJob) {
        printJob.fail(getString(R.string.internal_error));
    }

    private void releaseNotification(PrintJob printJob) {
        // Uses the job's hashCode as the notification id, the same id showActionNotification posts
        // under.
        this.notificationManager.cancel(printJob.hashCode());
    }

    public static void registerOutputUri(PrintJobInfo jobInfo, Uri fileUri) {
        SystemPrintService.jobUris.put(jobInfo.getId(), fileUri);
    }

    private void showActionNotification(PrintJob printJob) {
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent for this job;
        // FLAG_IMMUTABLE exists only from API 23.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent optionsPendingIntent = PendingIntent.getActivity(SystemPrintService.this, printJob.hashCode(), (new Intent(SystemPrintService.this, ActivityOptions.class)).putExtra("android.intent.extra.print.PRINT_JOB_INFO", printJob.getInfo()).putExtra("update_jobs", true), flags);
        // Ongoing and not auto-cancelled, so it stays until releaseNotification removes it; the
        // "print" channel it uses is created in onCreate.
        Notification notification = (new NotificationCompat.Builder(getApplicationContext(), "print")).setSmallIcon(R.drawable.ic_notification_alert).setContentTitle(getString(R.string.user_action_required)).setContentText(getString(R.string.tap_to_see_details_of_what_you_shoud_do)).setContentIntent(optionsPendingIntent).setCategory("service").setPriority(1).setOngoing(true).setAutoCancel(false).setOnlyAlertOnce(true).build();
        this.notificationManager.notify(printJob.hashCode(), notification);
    }

    public static void requestJobUpdate(Context context) {
        // Delivers the "update_jobs" action to onStartCommand, which rechecks every blocked job.
        context.startService((new Intent(context, SystemPrintService.class)).setAction("update_jobs"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BillingManager billingManager = BillingManager.of(this);
        billingManager.initialize();
        billingManager.addListener(SystemPrintService::onPurchaseUpdate);
        this.printerRegistry = ((App) this.getApplicationContext()).getPrintersManager();
        notificationManager = NotificationManagerCompat.from(this);
        // The channel is created only when missing, and its id must match the one
        // showActionNotification builds with.
        if (notificationManager.getNotificationChannel("print") == null) {
            notificationManager.createNotificationChannel((new NotificationChannelCompat.Builder("print", 4)).setName(getString(R.string.print)).build());
        }
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new DiscoverySession(this);
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        // The job is started before the printer lookup, then failed, blocked, or handed to
        // applyChosenOptions.
        printJob.start();
        Printer device = (Printer) this.findPrinter(printJob.getInfo().getPrinterId());
        if (device == null) {
            printJob.fail(this.getString(R.string.internal_error));
            return;
        }
        if (shouldBlockJob(printJob, device)) {
            printJob.block(this.getString(R.string.user_action_required) + " - " + this.getString(R.string.please_tap_to_appropriated_notification));
            showActionNotification(printJob);
        } else {
            applyChosenOptions(printJob, device);
        }
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // The job is recorded before cancel so that a running print sees isCancelled as true; its
        // action notification is removed as well.
        cancelledJobs.add(printJob);
        printJob.cancel();
        releaseNotification(printJob);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "update_jobs".equals(intent.getAction())) {
            for (PrintJob printJob : this.getActivePrintJobs()) {
                // Each blocked job is rechecked: an unknown printer fails the job, and a job that
                // now passes shouldBlockJob is restarted and printed. The notification is removed
                // whenever the job is no longer blocked.
                if (printJob.isBlocked()) {
                    Printer device = (Printer) this.findPrinter(printJob.getInfo().getPrinterId());
                    if (device == null) {
                        printJob.fail(this.getString(R.string.internal_error));
                    } else if (!this.shouldBlockJob(printJob, device)) {
                        printJob.start();
                        this.applyChosenOptions(printJob, device);
                    }
                    if (!printJob.isBlocked()) {
                        this.releaseNotification(printJob);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
