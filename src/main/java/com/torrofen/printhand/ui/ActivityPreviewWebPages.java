/*
 * Prints or previews a web page that was first saved as full-width horizontal JPEG strips in the
 * cache directory. renderWebPage measures a WebView, writes each strip to a file named
 * web_rend_<i>, and starts this activity with the content size, strip height and strip count as
 * extras. onCreate reads those extras back and builds the orientation, margins, scale and
 * printable-margin options; computePageRect and updatePreview turn the options into a page count.
 * Each page is then produced by a PagePictureSource, which records a Picture from the strips that
 * overlap that page and scales it into the page's image area.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.torrofen.printhand.PrintHandConfig;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import logging.ErrorLogger;

import util.BitmapPaint;
import util.NameValuePair;

public class ActivityPreviewWebPages extends PreviewActivityBase {

    /**
     * Measured WebView size in pixels, as passed in by renderWebPage; both stay 0 when the extras
     * are missing.
     */
    private int contentHeight = 0;
    private int contentWidth = 0;
    /**
     * Height in pixels of one cached strip; every strip has this height, so strip i starts at row
     * i * contentPartsHeight.
     */
    private int contentPartsHeight = 0;
    private int contentPartsCount = 0;
    /**
     * Absolute paths of the strip files, indexed by strip number.
     */
    private String[] partPaths = {};

    /**
     * Set when request 89 returns and consumed by onResume, which then starts one new render.
     */
    private boolean reloadPending;

    /**
     * Renders one page, selected by partIndex, of the stitched strips at the printer's resolution.
     */
    private static class PagePictureSource extends PageRenderer {

        /**
         * Starts from 300 dpi and the base paper size, read as points (1/72 inch): a width of 612
         * gives 612 * 300 / 72 = 2550 pixels. A printer's driver context then replaces these
         * values, and a failure there is only logged.
         */
        private PagePictureSource(int contentWidth, int contentHeight, int partsHeight, int partsCount, String[] partPaths, int partIndex, List<NameValuePair> options, boolean printMode, boolean isHDPI, PrinterBase printer) {
            this.contentWidth = contentWidth;
            this.contentHeight = contentHeight;
            this.partsHeight = partsHeight;
            this.partsCount = partsCount;
            this.partPaths = partPaths;
            this.partIndex = partIndex;
            this.options = options;
            this.printMode = printMode;
            this.dpiX = 300;
            this.dpiY = 300;
            pixelWidth = PreviewActivityBase.paperWidth * 300 / 72;
            pixelHeight = PreviewActivityBase.paperHeight * 300 / 72;
            this.printableRect = new Rect(0, 0, pixelWidth, pixelHeight);

            if (printer != null) {
                try {
                    this.dpiX = printer.getDriverContext().getHorizontalResolution();
                    // When isHDPI is set, the vertical resolution is forced to equal the
                    // horizontal one, giving square pixels.
                    this.dpiY = isHDPI ? this.dpiX : printer.getDriverContext().getVerticalResolution();
                    pixelWidth = printer.getDriverContext().getPaperWidth() * this.dpiX / 72;
                    pixelHeight = printer.getDriverContext().getPaperHeight() * this.dpiY / 72;
                    Rect r = printer.getDriverContext().getPrintableArea();
                    // The printable area arrives in points and is scaled to pixels on each axis
                    // with that axis's dpi.
                    this.printableRect = new Rect(r.left * this.dpiX / 72, r.top * this.dpiY / 72, r.right * this.dpiX / 72, r.bottom * this.dpiY / 72);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

            }
        }

        private final int contentWidth;
        private final int contentHeight;
        private final int partsHeight;
        private final int partsCount;
        private final String[] partPaths;
        private final int partIndex;
        private final List<NameValuePair> options;
        private final boolean printMode;
        private int pixelWidth;
        private int pixelHeight;
        private int dpiX;
        private int dpiY;
        Rect printableRect;
        /**
         * Built on first use by renderFragment and reused for every fragment until release().
         */
        private Picture cachedPicture;

        @Override
        public Bitmap renderFragment(Rect reqRect) {
            // The picture is built lazily and kept until release(); renderPicture may return null,
            // which would then fail below.
            if (cachedPicture == null) {
                cachedPicture = renderPicture();
            }
            // renderPicture swaps page width and height for landscape, so the picture's own shape
            // shows which orientation was chosen.
            boolean landscape = cachedPicture.getWidth() > cachedPicture.getHeight();
            Bitmap b = Bitmap.createBitmap(reqRect.width(), reqRect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.WHITE);
            // Landscape pages are turned a quarter turn so they are drawn onto the portrait
            // fragment.
            c.rotate(landscape ? 90 : 0);
            c.translate(-(landscape ? reqRect.top : reqRect.left), -(landscape ? reqRect.right
                    : reqRect.top));
            c.drawPicture(cachedPicture);
            return b;
        }

        /**
         * Builds the whole page: it picks the orientation, takes the image area from the scale and
         * margins options, draws the overlapping strips scaled into that area, then paints the
         * margins white; it returns null on OutOfMemoryError and on some failures.
         */
        @Override
        public android.graphics.Picture renderPicture() {
            boolean landscape = false;
            // The last orientation option wins: value 2 forces landscape, and value 0 means
            // automatic, giving landscape when the content is wider than it is tall.
            for (NameValuePair cv : options) {
                if (cv.getKey().equals("orientation")) {
                    int selected = cv.getValue();
                    landscape = selected == 2 || (selected == 0 && contentWidth > contentHeight);
                }
            }

            int pageWidth = landscape ? pixelHeight : pixelWidth;
            int pageHeight = landscape ? pixelWidth : pixelHeight;

            // Maps the portrait printable rectangle into the rotated page: its top becomes the
            // left edge, and its right edge, measured back from pixelWidth, becomes the top.
            Rect printableRect = landscape ? new Rect(this.printableRect.top, pixelWidth
                    - this.printableRect.right, this.printableRect.bottom, pixelWidth
                - this.printableRect.left) : new Rect(this.printableRect);

            float pageDpiX = landscape ? dpiY : dpiX;
            float pageDpiY = landscape ? dpiX : dpiY;

            // The image area is the full page unless scale is 1, in which case it is limited to
            // the printable rectangle.
            Rect imageRect = new Rect(0, 0, pageWidth, pageHeight);
            for (NameValuePair cv : options) {
                if (cv.getKey().equals("scale") && cv.getValue() == 1) {
                    imageRect = new Rect(printableRect);
                }
            }
            int padX = 0;
            int padY = 0;
            // Margin choice 1, 2 and 3 pad by a quarter, a third and half an inch, in pixels of
            // the page's own dpi: at 300 dpi that is 75, 100 and 150. Any other value adds no
            // padding.
            for (NameValuePair cv : options) {
                if (cv.getKey().equals("margins")) {
                    switch (cv.getValue()) {
                        case 1:
                            padX = (int) (pageDpiX / 4);
                            padY = (int) (pageDpiY / 4);
                            break;
                        case 2:
                            padX = (int) (pageDpiX / 3);
                            padY = (int) (pageDpiY / 3);
                            break;
                        case 3:
                            padX = (int) (pageDpiX / 2);
                            padY = (int) (pageDpiY / 2);
                            break;
                    }
                }
            }
            imageRect.set(imageRect.left + padX, imageRect.top + padY,
                    imageRect.right - padX, imageRect.bottom - padY);

            // Printer margins are only shown when printing and show_pr_margins is 1; the first
            // matching option decides.
            boolean showMargins;
            if (printMode) {
                showMargins = false;
                for (NameValuePair cv : options) {
                    if (cv.getKey().equals("show_pr_margins")) {
                        showMargins = (cv.getValue() == 1);
                        break;
                    }
                }
            } else {
                showMargins = false;
            }

            try {
                PrintHandConfig.reclaimMemory();
                Picture result = new Picture();
                Canvas c = result.beginRecording(pageWidth, pageHeight);
                c.drawColor(Color.WHITE);

                try {
                    // Content rows covered by one page, keeping the image area's aspect ratio:
                    // 1000 pixels of content width in a 2400 x 3000 area gives 1000 * 3000 / 2400
                    // = 1250 rows.
                    int contentInitialHeight = contentWidth * imageRect.height() / imageRect.width();
                    Picture resultPicture = new Picture();
                    // First and last strip touching this page: with 1250 rows per page and 500-row
                    // strips, page 1 spans rows 1250..2500, so the strips run from 1250 / 500 = 2
                    // to 2500 / 500 = 5, capped at partsCount - 1.
                    int partIndexFrom = contentInitialHeight * partIndex / partsHeight;
                    int partIndexTo = contentInitialHeight * (partIndex + 1) / partsHeight;
                    Canvas partCanvas = resultPicture.beginRecording(contentWidth, contentInitialHeight);
                    // This local options shadows the option list, which has no further use after
                    // this point.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inDither = false;
                    options.inMutable = true;
                    // draw the cached strips that overlap this page
                    for (int i = partIndexFrom; i <= partIndexTo && i < partsCount; i++) {
                        Bitmap bmp = BitmapFactory.decodeFile(partPaths[i], options);
                        // Strip i is drawn at its own offset minus the page's start row: strip 2
                        // above lands at 1000 - 1250 = -250, so only its lower half shows.
                        partCanvas.drawBitmap(bmp, 0, i * partsHeight - partIndex * contentInitialHeight, null);
                    }
                    resultPicture.endRecording();

                    // The recorded content is scaled to fill imageRect.
                    c.drawPicture(resultPicture, imageRect);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                    return null;
                }

                try {
                    Paint p = new BitmapPaint();
                    p.setColor(Color.WHITE);
                    p.setStyle(Paint.Style.FILL);
                    // The four padding bands are painted white, one per edge.
                    c.drawRect(0, 0, pageWidth, padY, p);
                    c.drawRect(0, 0, padX, pageHeight, p);
                    c.drawRect(0, pageHeight - padY, pageWidth, pageHeight, p);
                    c.drawRect(pageWidth - padX, 0, pageWidth, pageHeight, p);
                    // The areas outside the printer's printable rectangle are also painted white.
                    if (showMargins) {
                        p = new BitmapPaint();
                        p.setColor(Color.WHITE);
                        p.setStyle(Paint.Style.FILL);
                        c.drawRect(0, 0, pageWidth, printableRect.top, p);
                        c.drawRect(0, 0, printableRect.left, pageHeight, p);
                        c.drawRect(0, printableRect.bottom, pageWidth, pageHeight, p);
                        c.drawRect(printableRect.right, 0, pageWidth, pageHeight, p);
                    }
                    result.endRecording();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return null;
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                    return null;
                }

                return result;
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
                return null;
            }
            // Reached only after an exception from the outer block has been logged.
            return null;
        }

        @Override
        public void release() {
            // Drops the cached picture, so the next renderFragment builds it again.
            cachedPicture = null;
        }
    }

    @Override
    protected PageRenderer createPreviewPart(int part) {
        // For preview the show_pr_margins option is ignored and the driver's own vertical
        // resolution is used.
        return new PagePictureSource(contentWidth, contentHeight, contentPartsHeight, contentPartsCount, partPaths, part, marginOptions, false, false, getCurrentPrinter());
    }

    @Override
    protected PageRenderer createPrintPart(int part) {
        // For printing, square pixels are forced and the show_pr_margins option is honoured.
        return new PagePictureSource(contentWidth, contentHeight, contentPartsHeight, contentPartsCount, partPaths, part, marginOptions, true, true, getCurrentPrinter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These extras are written by renderWebPage, and each one defaults to 0.
        contentWidth = getIntent().getIntExtra("content_width", 0);
        contentHeight = getIntent().getIntExtra("content_height", 0);
        contentPartsHeight = getIntent().getIntExtra("content_parts_height", 0);
        contentPartsCount = getIntent().getIntExtra("content_parts_count", 0);
        // The paths must match the web_rend_<i> names that renderWebPage wrote into the same cache
        // directory.
        partPaths = new String[contentPartsCount];
        for (int i = 0; i < contentPartsCount; i++) {
            partPaths[i] = new File(getCacheDir(), "web_rend_" + i).getAbsolutePath();
        }


        contextType = ContextType.DEFAULT;
        PrinterBase printer = getCurrentPrinter();
        if (printer != null) {
            printer.selectContext(contextType);
        }

        reloadPending = false;
        // This screen's own option list: the base's default list is replaced.
        marginOptions.clear();
        marginOptions.add(orientationOption);
        int pageWidth = PreviewActivityBase.paperWidth / 254 * 72;
        int pageHeight = PreviewActivityBase.paperHeight / 254 * 72;

        if (printer != null) {
            try {
                pageWidth = printer.getDriverContext().getPaperWidth();
                pageHeight = printer.getDriverContext().getPaperHeight();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // Margin choice i is offered only when a quarter of the page width is greater than
        // paperSizeInches[i] * 72 points, and a quarter of the height is at least that. On a 612 x
        // 792 page an entry of 1 passes, because 153 > 72 and 198 >= 72. The keys are the indexes
        // that renderPicture and computePageRect use as margin values.
        SparseArray<String> margins = new SparseArray<>(paperSizeLabels.length);
        for (int i = 0; i < paperSizeLabels.length; i++) {
            if (pageWidth / 4 > paperSizeInches[i] * 72 && pageHeight / 4 >= paperSizeInches[i] * 72) {
                margins.put(i, paperSizeLabels[i].toString());
            }
        }
        NameValuePair marginsOption = new NameValuePair("margins", getResources().getString(R.string.page_margins), margins);
        // The default margin is 2, which is a third of an inch in both renderPicture and
        // computePageRect.
        marginsOption.setValue(2);
        marginOptions.add(marginsOption);
        marginOptions.add(scaleOption);
        marginOptions.add(printMarginsOption);
        loadOptions();
        rebuildOptionsView();
        if (!busy && savedInstanceState == null) {
            // The older engine's printers print each page whole (no page offset to reset).
            new RenderThread().start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A new render starts only when request 89 has returned and no other work is busy.
            if (!busy && reloadPending) {
                new RenderThread().start();
                reloadPending = false;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 89 coming back marks the preview for reloading and clears busy, so onResume can
        // start the render.
        if (requestCode == 89) {
            reloadPending = true;
            busy = false;
        }
    }

    /**
     * Tells the driver how large the content is in page units, then counts the pages. The page
     * rectangle is read again after setDriverSize, so the count uses the driver state after the
     * resize. Content width 1000 on a 540 x 720 area gives 1333 rows per page, so 3000 rows of
     * content need ceil(2.25) = 3 pages.
     */
    private void updatePreview() {
        Rect r = computePageRect();
        PrinterBase printer = getCurrentPrinter();
        if (printer != null) {
            printer.setDriverSize(r.width(), (int) Math.ceil((double) contentHeight * r.width() / contentWidth));
        }
        r = computePageRect();
        int viewHeight = contentWidth * r.height() / r.width();
        totalPages = (int) Math.ceil(contentHeight / (double) viewHeight);
    }

    /**
     * Same steps as renderPicture but in points (1/72 inch), so the page count and the way pages
     * are sliced follow the same orientation, scale and margin rules.
     */
    private Rect computePageRect() {
        int pageWidth = PreviewActivityBase.paperWidth;
        int pageHeight = PreviewActivityBase.paperHeight;
        Rect printableRect = new Rect(0, 0, pageWidth, pageHeight);

        PrinterBase printer = getCurrentPrinter();
        if (printer != null) {
            try {
                pageWidth = printer.getDriverContext().getPaperWidth();
                pageHeight = printer.getDriverContext().getPaperHeight();
                printableRect = printer.getDriverContext().getPrintableArea();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        boolean landscape = false;
        for (NameValuePair cv : marginOptions) {
            if (cv.getKey().equals("orientation")) {
                int selected = cv.getValue();
                landscape = selected == 2 || (selected == 0 && contentWidth > contentHeight);
            }
        }

        int width = landscape ? pageHeight : pageWidth;
        int height = landscape ? pageWidth : pageHeight;

        if (landscape) {
            printableRect = new Rect(printableRect.top, pageWidth
                    - printableRect.right, printableRect.bottom, pageWidth
                    - printableRect.left);
        }

        Rect imageRect = new Rect(0, 0, width, height);
        for (NameValuePair cv : marginOptions) {
            if (cv.getKey().equals("scale") && cv.getValue() == 1) {
                // Here imageRect shares the printableRect object, and the set below changes both.
                imageRect = printableRect;
            }
        }
        for (NameValuePair cv : marginOptions) {
            if (cv.getKey().equals("margins")) {
                int padX;
                int padY;
                switch (cv.getValue()) {
                    case 1:
                        // 18, 24 and 36 points are a quarter, a third and half an inch, matching
                        // dpi/4, dpi/3 and dpi/2 in renderPicture.
                        padX = 18;
                        padY = 18;
                        break;
                    case 2:
                        padX = 24;
                        padY = 24;
                        break;
                    case 3:
                        padX = 36;
                        padY = 36;
                        break;
                    default:
                        padX = 0;
                        padY = 0;
                        break;
                }
                imageRect.set(imageRect.left + padX, imageRect.top + padY, imageRect.right - padX, imageRect.bottom - padY);
            }
        }
        return imageRect;
    }

    /**
     * Rebuilds the margin choices for the current paper, keeps the chosen margin where it still
     * fits, then recounts the pages and refreshes the dashboard, the options view and the preview.
     */
    @Override
    protected void refreshMarginOptions() {
        int pageWidth = PreviewActivityBase.paperWidth;
        int pageHeight = PreviewActivityBase.paperHeight;
        PrinterBase printer = getCurrentPrinter();
        if (printer != null) {
            try {
                pageWidth = printer.getDriverContext().getPaperWidth();
                pageHeight = printer.getDriverContext().getPaperHeight();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        loadOptions();
        int pageMargins = 2;
        for (NameValuePair cv : marginOptions) {
            if (cv.getKey().equals("margins")) {
                pageMargins = cv.getValue();
            }
        }

        SparseArray<String> margins = new SparseArray<>(paperSizeLabels.length);
        for (int i = 0; i < paperSizeLabels.length; i++) {
            if (pageWidth / 4 > paperSizeInches[i] * 72 && pageHeight / 4 >= paperSizeInches[i] * 72) {
                margins.put(i, paperSizeLabels[i].toString());
            }
        }
        NameValuePair marginsOption = new NameValuePair("margins", getResources().getString(R.string.page_margins), margins);
        // A selection past the new list is clamped to the last choice: choice 3 with only 2
        // choices becomes 1. With no choices at all the value becomes -1.
        marginsOption.setValue(pageMargins < margins.size() ? pageMargins : margins.size() - 1);
        for (int i = 0; i < marginOptions.size(); i++) {
            if (marginOptions.get(i).getKey().equals("margins")) {
                marginOptions.set(i, marginsOption);
                break;
            }
        }
        updatePreview();
        updateDashboard();
        rebuildOptionsView();
        refreshPreview();
    }

    /**
     * Shows progress on the UI thread, runs updatePreview on this background thread, then
     * refreshes the preview and the dashboard back on the UI thread.
     */
    private class RenderThread extends Thread {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgress(getResources().getString(R.string.processing));
                }
            });
            updatePreview();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPreview();
                    updateDashboard();
                    hideProgress();
                }
            });
        }
    }

    /**
     * Measuring with UNSPECIFIED specs makes the WebView report its full content size, not just
     * the part on screen.
     */
    public static void renderWebPage(final Context context, WebView webView, String type, String title, String from, String date) {
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = webView.getMeasuredWidth();
        int height = webView.getMeasuredHeight();
        // the page is cached as horizontal strips of the full width
        int partsCount = (width / 1024 + 1) * height / 1024 + 1;
        int partHeight = height / partsCount;
        // With zero width or a zero strip height nothing is saved and no activity is started.
        if (width > 0 && partHeight > 0) {
            // One strip-sized bitmap is reused for every strip.
            Bitmap measureBitmap = Bitmap.createBitmap(width, partHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(measureBitmap);
            for (int i = 0; i < partsCount; i++) {
                webView.draw(canvas);
                try {
                    measureBitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(new File(context.getCacheDir(), "web_rend_" + i)));
                } catch (FileNotFoundException e) {
                    ErrorLogger.log(e);
                }
                // Shifting up by one strip height means the next draw captures the next band of
                // rows.
                canvas.translate(0, -partHeight);
            }
            // The type, title, from, date and path extras are read by updateDashboard.
            Intent intent = new Intent(context, ActivityPreviewWebPages.class);
            intent.putExtra("type", type);
            intent.putExtra("path", webView.getUrl());
            intent.putExtra("title", title);
            intent.putExtra("from", from);
            intent.putExtra("date", date);
            intent.putExtra("content_width", width);
            intent.putExtra("content_height", height);
            intent.putExtra("content_parts_height", partHeight);
            intent.putExtra("content_parts_count", partsCount);
            context.startActivity(intent);
        }
    }

    /**
     * Picks the source icon from type and fills both dashboard layouts with the title, the mail
     * sender and date, and the page count.
     */
    private void updateDashboard() {
        int resource;
        if ("gmail".equals(type)) resource = R.drawable.icon_gmail;
        else if ("emails".equals(type)) resource = R.drawable.icon_all_emails;
        else if ("evernote".equals(type)) resource = R.drawable.icon_evernote;
        else resource = R.drawable.icon_web;
        ((ImageView) findViewById(R.id.preview_dashboard_h).findViewById(R.id.file_icon)).setImageResource(resource);
        ((ImageView) findViewById(R.id.preview_dashboard_v).findViewById(R.id.file_icon)).setImageResource(resource);
        // Only mail types set fromDate; the other types use title or the page URL.
        if ("gmail".equals(type) || "emails".equals(type)) {
            String from = getIntent().getStringExtra("from");
            String date = getIntent().getStringExtra("date");
            fromDate = from + ", " + date;
            title = getIntent().getStringExtra("title");
        } else if ("evernote".equals(type)) {
            title = getIntent().getStringExtra("title");
        } else {
            title = getIntent().getStringExtra("path");
        }
        setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h), title, fromDate, String.format(getResources().getString(R.string.__pages), totalPages));
        setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v), title, fromDate, String.format(getResources().getString(R.string.__pages), totalPages));
    }

}
