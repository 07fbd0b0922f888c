/*
 * Scans one page from the current device into a JPEG file, shows it as the single preview page and
 * lets the user print it. onCreate loads the page options and lays out the screen, and
 * initScanControls makes sure the device's scan options are read before the buttons are enabled.
 * The print button starts a preview scan into the app's external cache; the scan button saves into
 * a folder kept under the "scan_path" preference (a document tree URI from API 21, a file path
 * before). runScanTask starts a ScanThread that drives the device through ScanJob callbacks and
 * reports back through a handler. The static lastScanPath and previewTitle carry the result to
 * rebuildPreviewAdapter and createPagePreview, which draw it.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.app.ActionBar;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ui.DisplayUtils;

import util.BitmapPaint;
import util.NameValuePair;
import util.OptionFormatter;
import util.PermissionHelper;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.ScanJob;
import com.torrofen.printservice.core.scan.ScanOption;

import components.LibraryRegistry;
import logging.ErrorLogger;

public class ActivityScan extends PreviewActivityBase {
    /**
     * Display names of the picture sizes offered in the "size" option, parallel to
     * pageSizeDimensions: entry i goes with the inch width at 2i and the height at 2i+1.
     */
    protected CharSequence[] pageSizeNames;
    protected double[] pageSizeDimensions;

    /**
     * Set when request 89 returns; onResume then refreshes the preview once and clears it, unless
     * the screen was restored from saved state.
     */
    private boolean rescanPending;

    /**
     * Absolute path of the last image scanned, set by result message 0 and cleared on cancel, on
     * error and when back is pressed. createPagePreview decodes it on every draw; being static, it
     * outlives this activity instance.
     */
    static volatile String lastScanPath = null;

    /**
     * Title put on both dashboards: the "preview" string for preview scans, else the new file's
     * name, reset to "" on cancel or error.
     */
    private static volatile String previewTitle = "";

    /**
     * Guards initScanControls; it is set on the first call and only onCreate sets it back to
     * false.
     */
    boolean optionsLoading = false;

    final int singlePageCount = 1;

    /** The screen's layout state (landscape, the sizes the preview is laid out with). */
    boolean isLandscape;
    boolean inCreate;
    boolean hasSavedState;
    /** Set when the screen was built again from its saved state; a scan is then not started again. */
    boolean restoredFromState;
    /**
     * Usable screen height read in onCreate; in landscape it caps the width of the preview pager.
     */
    int previewHeightBase;
    /** The shorter side of the scanned page over its longer side. */
    float previewScale = 1F;
    /** The printer context the scan is previewed and printed in. */
    ContextType previewSource = ContextType.IMAGES;
    /** The size of the preview page in pixels, and the size the page images are drawn at. */
    int previewWidthPx;
    int previewHeightPx;
    /**
     * Page size after the orientation swap in rebuildPreviewAdapter; pageImageSize returns these
     * once both are positive.
     */
    int previewPageWidth;
    int previewPageHeight;

    /** Progress of the scan running, in the progress dialog (its cancel button stops the scan). */
    final ScanProgress jobProgress = new ScanProgress();

    /**
     * Runs on the main looper. scanHandler sends it message 1 after every scan outcome, so the
     * preview is rebuilt with the new lastScanPath and previewTitle.
     */
    final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                rebuildPreviewAdapter();
            }
        }
    };

    /**
     * Only does work when the current printer has no scan options yet. Its background task
     * disables the three buttons and shows progress, asks the device once more, then either
     * enables the buttons and fills the options panel or shows an error dialog that closes the
     * screen. Because the flag is left set, later calls return at once until onCreate clears it.
     */
    private void initScanControls(ViewGroup d) {
        if (optionsLoading) {
            return;
        }
        optionsLoading = true;
        final PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
        boolean isOptionsSet = ((Printer) printer).getScanOptions() != null;
        // With options already present nothing is disabled; the panel is then filled by
        // refreshOptionsPanel in onResume.
        if (!isOptionsSet) {
            new AsyncTask<Void, Void, Boolean>() {
                Button scanButton = null;
                Button printButton = null;
                Button optionsButton = null;

                @Override
                protected void onPreExecute() {
                    scanButton  = (Button) d.findViewById(R.id.button_scanimage);
                    printButton = (Button) d.findViewById(R.id.button_print);
                    optionsButton  = (Button) d.findViewById(R.id.button_options);
                    scanButton.setEnabled(false);
                    printButton.setEnabled(false);
                    optionsButton.setEnabled(false);
                    showProgress();
                    super.onPreExecute();
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    // With attemptsMax at 1 the loop reads the options exactly once, off the main
                    // thread; a larger value would retry while getScanOptions stays null.
                    boolean ret = false;
                    int attemptsMax = 1;
                    int attemptsLeft = attemptsMax;
                    while (attemptsLeft > 0 && !ret) {
                        PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
                        ret = ((Printer) printer).getScanOptions() != null;
                        attemptsLeft--;
                    }
                    return ret;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    hideProgress();
                    if (result) {
                        scanButton.setEnabled(true);
                        printButton.setEnabled(true);
                        optionsButton.setEnabled(true);
                        refreshOptionsPanel();
                    } else {
                        // The screen cannot work without the device parameters, so closing the
                        // dialog finishes the activity.
                        showErrorDialog(getString(R.string.error_cant_get_parameters_from_device), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                    }
                    super.onPostExecute(result);
                }

            }.execute();
        }
    }

    /**
     * When the dashboard for the current orientation holds an "options" LinearLayout, fills it
     * with one name/value row per chosen scan option plus a row for the scan folder. Otherwise it
     * swaps a new FragmentOptionsScanSane into the options holder. Called from onResume,
     * applyOrientation and after the options load.
     */
    private void refreshOptionsPanel() {
        ViewGroup dashboard = (ViewGroup)findViewById(isLandscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h);
        LinearLayout optionsPanel = (LinearLayout) dashboard.findViewById(R.id.options);

        if (optionsPanel != null) {
            optionsPanel.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Printer currentDevice = (Printer) ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
            if (currentDevice != null) {
                List<ScanOption> scanParameters = currentDevice.getScanOptions();
                // Only options with these three ids get rows; their order follows the device's
                // list, not this array.
                String propIds[] = {"depth", "mode", "resolution"};
                Set<String> requiredProps = new HashSet<>(Arrays.asList(propIds));

                if (scanParameters != null) {
                    for (ScanOption scanParameter : scanParameters) {
                        Option opt = scanParameter;
                        if (requiredProps.contains(opt.getId())) {
                            ViewGroup scanSettingView = (ViewGroup)inflater.inflate(R.layout.preview_option, null);
                            String scanName = OptionFormatter.formatName(this, opt);
                            String scanValue = OptionFormatter.formatValue(this, currentDevice.getOptionValue(opt));
                            ((TextView)scanSettingView.findViewById(R.id.item_name)).setText(scanName + ":");
                            ((TextView) scanSettingView.findViewById(R.id.item_value)).setText(scanValue);
                            optionsPanel.addView(scanSettingView);
                        }
                    }
                }
                ViewGroup scanPathView = (ViewGroup)inflater.inflate(R.layout.preview_option, null);
                ((TextView)scanPathView.findViewById(R.id.item_name)).setText(getString(R.string.scan_path) + ":");
                SparseArray<String> values = new SparseArray<String>();
                // On API 21 and later this is null when no writable folder is saved; any exception
                // from parsing the value is logged and leaves the shown name as "".
                String scanPath = getScanFolderPath(this);
                String pathName = "";

                // From API 21 the stored value is a tree URI, so the row shows the folder's
                // display name instead of the URI text; before that it shows the raw file path.
                if (Build.VERSION.SDK_INT >= 21) {
                    DocumentFile documentFile = null;
                    try {
                    documentFile = DocumentFile.fromTreeUri(this, Uri.parse(scanPath));
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                    if (documentFile != null) {
                        pathName = documentFile.getName();
                    }
                } else {
                    pathName = scanPath;
                }
                // A one-entry list with index 0 selected, so getSelectedValue returns pathName.
                values.put(0, pathName);
                NameValuePair scanPathOption = new NameValuePair("scan_path", PreviewActivityBase.appContext.getResources().getString(R.string.scan_path), values);
                scanPathOption.setSelectedIndex(0);
                ((TextView)scanPathView.findViewById(R.id.item_value)).setText(scanPathOption.getSelectedValue());
                optionsPanel.addView(scanPathView);
            }
        } else {
            // The existing fragment picked by orientation is removed, and a new one, built from
            // type and a new list holding the current margin options, goes into the holder for the
            // current orientation with a fade.
            FragmentManager fm = getSupportFragmentManager();
            FragmentOptionsScanSane fv = (FragmentOptionsScanSane) fm.findFragmentById(R.id.fragment_options_holder_v);
            FragmentOptionsScanSane fh = (FragmentOptionsScanSane) fm.findFragmentById(R.id.fragment_options_holder_h);
            FragmentTransaction ft = fm.beginTransaction();
            FragmentOptionsScanSane f = isLandscape ? fh : fv;
            if (f != null) {
                ft.remove(f);
            }

            f = FragmentOptionsScanSane.newInstance(type, new ArrayList<NameValuePair>(marginOptions));
            ft.replace(isLandscape ? R.id.fragment_options_holder_v : R.id.fragment_options_holder_h, f);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    /**
     * Reads the "scan_path" preference as a document tree URI. Returns null when the value is
     * unset, cannot be parsed (the exception is logged) or names a folder that cannot be written;
     * callers treat null as "no folder chosen yet".
     */
    private static DocumentFile getSavedScanFolder(Context context) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        String scanPath = sp.getString("scan_path", null);
        DocumentFile savedScanFolder = null;
        try {
            savedScanFolder = DocumentFile.fromTreeUri(context, Uri.parse(scanPath));
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        if (savedScanFolder == null || !savedScanFolder.canWrite()) {
            savedScanFolder = null;
        }
        return savedScanFolder;
    }

    /**
     * Finds the next free number among the folder's scanimage_ files: the text between the last
     * '_' and the last '.' is parsed and the largest value plus one wins. With scanimage_0.jpg and
     * scanimage_7.jpg present the result is scanimage_8.jpg; an empty or unreadable folder gives
     * scanimage_0.jpg.
     */
    private String nextFileNameInDir(String path) {
        int nextIndex = 0;

        File dir = new File(path);
        String[] files = dir.list();
        if (files != null) for (String file: files) {
            File f = new File(path + "/" + file);
            // Directories and names without a '.' are skipped; a suffix that is not a number is
            // logged and counts as -1, so it never raises the index.
            if (!f.isDirectory() && file.startsWith("scanimage_")) {
                int i = file.lastIndexOf(".");
                if (i != -1) {
                    String s = file.substring(0, i);
                    int l = s.lastIndexOf("_");
                    if (l >= 0) {
                        String n = s.substring(l + 1);
                        if (n != null) {
                            int curFile = -1;
                            try {
                                curFile = Integer.parseInt(n) + 1;
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                            if (curFile > nextIndex) {
                                nextIndex = curFile;
                            }
                        }
                    }
                }
            }
        }
        return "scanimage_" + String.valueOf(nextIndex) + ".jpg";
    }

    /**
     * Same numbering as nextFileNameInDir, but over the children of a document tree; "scanimage_3"
     * with no extension counts as 3 and gives scanimage_4.jpg.
     */
    private String nextFileNameInDocument(DocumentFile dir) {
        int nextIndex = 0;
        DocumentFile files[] = dir.listFiles();
        if (files != null) for (DocumentFile file : files) {
            if (!file.isDirectory() && file.getName().startsWith("scanimage_")) {
                int i = file.getName().lastIndexOf("_");
                if (i >= 0) {
                    int l = file.getName().lastIndexOf(".");
                    // When the last '.' is missing (-1) or comes before the '_', the number runs
                    // to the end of the name.
                    if (l < i) {
                        l = file.getName().length();
                    }
                    String n = file.getName().substring(i + 1, l);
                    if (n != null) {
                        int curFile = -1;
                        try {
                            curFile = Integer.parseInt(n) + 1;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                        if (curFile > nextIndex) {
                            nextIndex = curFile;
                        }
                    }
                }
            }
        }
        return "scanimage_" + String.valueOf(nextIndex) + ".jpg";
    }

    /**
     * From API 21 returns the saved tree's URI string, or null when none is writable. Earlier it
     * returns the saved path, or a PrintHandScan folder under external storage, created on the
     * spot; that default is not written back, so each call works it out again.
     */
    public static String getScanFolderPath(Context context) {
        String scanPath = null;
        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile savedScanFolder = getSavedScanFolder(context);
            if (savedScanFolder != null && savedScanFolder.canWrite()) {
                scanPath = savedScanFolder.getUri().toString();
            }
        } else {
            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(context);
            scanPath = sp.getString("scan_path", null);
            if (scanPath == null) {
                // mkdirs result is not checked; a folder that cannot be made shows up when the
                // scan writes its file.
                scanPath = Environment.getExternalStorageDirectory() + "/PrintHandScan";
                new File(scanPath).mkdirs();
            }
        }

        return scanPath;
    }

    /**
     * Shares the "scan_path" key with getSavedScanFolder and getScanFolderPath. apply updates the
     * in-memory preferences at once, so the getScanFolderPath call that follows in
     * onActivityResult already sees the new folder.
     */
    public static void saveScanFolder(Context context, String scanPathName) {
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("scan_path", scanPathName);
        edit.apply();
    }

    /**
     * Print runs a preview scan into the cache; scan first checks that the scan library is
     * installed, then goes through startScan. The controls are then handed to initScanControls.
     */
    @Override
    protected void setupButtons(ViewGroup d) {
        Button printButton = (Button) d.findViewById(R.id.button_print);
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreviewScan(false);
            }
        });
        Button scanButton = (Button) d.findViewById(R.id.button_scanimage);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isScanAvailable()) {
                    startScan();
                }

            }
        });
        PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
        // Both buttons are hidden only when a printer is selected and is not a SANE device; with
        // no printer at all they stay visible.
        boolean isCapturemodUnavailable = printer != null && !((Printer) printer).isSaneDevice();
        if (isCapturemodUnavailable) {
            printButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
        } else {
            printButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.VISIBLE);
        }
        initScanControls(d);
    }

    /**
     * Rebuilds the "size" and "margins" choices so only those fitting the device's paper remain.
     * The paper comes from the driver context in points (72 per inch), falling back to the base's
     * paperWidth and paperHeight when there is no printer or the read fails. Each new choice keeps
     * the old selected index if still in range, else the last entry.
     */
    protected void updateSizeAndMarginOptions() {
        int originalWidth = paperWidth;
        int originalHeight = paperHeight;
        PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
        if (printer != null) {
            try {
                originalWidth =  (int) printer.getDriverContext().getPaperWidth();
                originalHeight =  (int) printer.getDriverContext().getPaperHeight();
            } catch(Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        loadOptions();
        // размеры
        final int MARGIN_OPTION_POSITION = 3;
        int sizeIndex = MARGIN_OPTION_POSITION;
        for (NameValuePair nvp : marginOptions) {
            if (nvp.getId().equals("size")) {
                sizeIndex = nvp.getSelectedIndex();
            }
        }
        SparseArray<String> incSizesOs = new SparseArray<String>(pageSizeNames.length);
        for (int i = 0; i < pageSizeNames.length; i++) {
            // A size stays when the paper holds it at 72 points per inch. For 612×792 points: 4×6
            // needs 288×432 and stays, 8×12 needs 576×864 and is dropped. The first two entries
            // have zero dimensions and stay for any non-negative paper size. Keys keep the
            // original positions, so the array can have gaps.
            if (originalWidth >= pageSizeDimensions[i * 2] * 72 &&
                    originalHeight >= pageSizeDimensions[i * 2 + 1] * 72
                    ) {
                incSizesOs.put(i, pageSizeNames[i].toString());
            }
        }
        NameValuePair nvpsizes = new NameValuePair("size", getResources().getString(R.string.picture_size), incSizesOs);
        // Example: with 6 sizes kept and an old index of 7, the choice falls to 5.
        nvpsizes.setSelectedIndex(sizeIndex < incSizesOs.size() ? sizeIndex : incSizesOs.size() - 1);
        for (int i = 0; i < marginOptions.size(); i++) {
            if (marginOptions.get(i).getId().equals("size")) {
                marginOptions.set(i, nvpsizes);
                break;
            }
        }
        // поля
        int marginsIndex = 0;
        for (NameValuePair nvp : marginOptions) {
            if (nvp.getId().equals("margins")) {
                marginsIndex = nvp.getSelectedIndex();
            }
        }
        incSizesOs.clear();
        for (int i = 0; i < paperSizeLabels.length; i++) {
            // A margin stays only when a quarter of the paper width is strictly larger than it and
            // a quarter of the height at least as large; integer division drops the remainder
            // first, so 612/4 is 153.
            if (originalWidth / 4 > paperSizeInches[i] * 72 && originalHeight / 4 >= paperSizeInches[i] * 72) {
                incSizesOs.put(i, paperSizeLabels[i].toString());
            }
        }
        NameValuePair nvpmargins = new NameValuePair("margins", getResources().getString(R.string.page_margins), incSizesOs);
        // When no margin passes the test, incSizesOs is empty and the selected index becomes -1.
        nvpmargins.setSelectedIndex(marginsIndex < incSizesOs.size() ? marginsIndex : incSizesOs.size() - 1);
        for (int i = 0; i < marginOptions.size(); i++) {
            if (marginOptions.get(i).getId().equals("margins")) {
                marginOptions.set(i, nvpmargins);
                break;
            }
        }
    }

    /**
     * From API 21, with no writable folder saved it opens the folder picker as request 6785, and
     * onActivityResult saves the choice and scans. Before API 21 it needs WRITE_EXTERNAL_STORAGE;
     * otherwise it asks with code 34556, answered in onRequestPermissionsResult.
     */
    public void startScan() {
        if (Build.VERSION.SDK_INT >= 21) {

            DocumentFile savedScanFolder = getSavedScanFolder(this);
            if (savedScanFolder == null) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 6785);
            } else {
                runScanTask(false, getScanFolderPath(this), resultHandler);
            }
        } else {
            if (PermissionHelper.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                runScanTask(false, getScanFolderPath(this), resultHandler);
            } else {
                String[] permissions = {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                requestPermissions(permissions, 34556);
            }
        }
    }

    /**
     * When the current value of the printer's first option has "Photo" in its id, options 2, 3 and
     * 4 of marginOptions are reset to their first entry, and option 5 too when the printable area
     * does not cover the whole paper. Otherwise, if refresh is set, the options are loaded again.
     * Any exception, including an index past the end of marginOptions, is logged and ends the
     * method.
     */
    public void applyPhotoOptions(boolean refresh) {
        PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
        if (printer != null) {
            try {
                List<Option> opts = printer.getOptionList();
                if (opts.size() > 0) {
                    if (printer.getOptionValue((Option) opts.get(0)).getId().contains("Photo")) {
                        List<NameValuePair> opts_new = marginOptions;
                        if (opts_new.size() > 0) {
                            ((NameValuePair) opts_new.get(2)).setSelectedIndex(0);
                            ((NameValuePair) opts_new.get(3)).setSelectedIndex(0);
                            ((NameValuePair) opts_new.get(4)).setSelectedIndex(0);
                            // The printable area is tested against the full paper rectangle from
                            // (0,0).
                            if (!printer.getDriverContext().getPrintableArea().contains(0, 0, printer.getDriverContext().getPaperWidth(), printer.getDriverContext().getPaperHeight())) {
                                ((NameValuePair) opts_new.get(5)).setSelectedIndex(0);
                            }
                        }
                    } else if (refresh) {
                        loadOptions();
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public void refreshPreviewDashboards() {
        ViewGroup d;

        d = (ViewGroup) findViewById(R.id.preview_dashboard_h);
        setupDashboard(d, null, null, null);

        d = (ViewGroup) findViewById(R.id.preview_dashboard_v);
        setupDashboard(d, null, null, null);
    }

    /**
     * Puts the printer into the image context the scan is printed in and resets its driver size to
     * 0×0; failures are logged and leave the printer as it was.
     */
    public void applyPreviewSource() {
        PrinterBase printer = ((App)getApplicationContext()).getPrintersManager().getCurrentPrinter();
        if (printer != null) {
            try {
                printer.selectContext(previewSource);
                printer.setDriverSize(0, 0);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    void runScanTask(final boolean preview, String path, final Handler callback) {

        // Receives the scan result and notifies the caller.
        Handler scanHandler = new Handler() {
            // Created with the no-argument constructor, so it runs on the looper of the thread
            // calling runScanTask; here that is always the main thread (click, activity result or
            // permission result). Message codes: 0 success with the path in obj, 1 the folder
            // could not be written, 2 cancelled, 3 failed.
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        lastScanPath = (String) msg.obj;
                        jobProgress.setState(Result.OK, 1, 1);
                        break;
                    case 1:
                        Toast.makeText (getApplicationContext(), getResources().getString(R.string.error_cannot_write_to_path), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        lastScanPath = null;
                        previewTitle = "";
                        jobProgress.setState(Result.CANCEL, 1, 0);
                        break;
                    case 3:
                        lastScanPath = null;
                        previewTitle = "";
                        jobProgress.setState(Result.SCAN_ERROR, 1, 0);
                        break;
                }
                // Whatever the outcome, one page is recorded and message 1 tells the caller to
                // rebuild the preview.
                Message msg_back = new Message();
                totalPages = 1;
                msg_back.what = 1;
                callback.sendMessage(msg_back);
            }
        };
        Thread scanThread;

        // With a writable tree saved, the scan is always written to the external cache first,
        // since the device writes to a plain File; the copy into the tree happens after a
        // successful scan.
        String nextFile = getSavedScanFolder(this) != null ? getExternalCacheDir().getAbsolutePath() : path;
        // Only a real scan gets a target tree; a preview stays in the cache.
        DocumentFile targetDocumentFile = !preview ? getSavedScanFolder(this) : null;
        scanThread = new ScanThread(nextFile, targetDocumentFile, preview, scanHandler);
        scanThread.start();
    }

    protected void refreshAfterScan() {
        rebuildPreviewAdapter();
        refreshPreviewDashboards();
    }

    class ScanThread extends Thread {

        String scanPath;
        DocumentFile targetDocument;
        boolean previewOnly;
        Handler callbackHandler;

        public ScanThread(String path, DocumentFile outDocument, boolean preview, Handler handler) {
            scanPath = path;
            targetDocument = outDocument;
            previewOnly = preview;
            callbackHandler = handler;
        }

        @Override
        public void run() {
            Looper.prepare();
            // Holds the one target path; getFile hands it to the device, and onFinish falls back
            // to it when the device reports no files.
            ArrayList<String> pages = new ArrayList<String>();
            File dir = new File(scanPath);
            if ((targetDocument == null) && (!dir.exists())) {
                dir.mkdirs();
            }
            String nextFileName;
            if (targetDocument != null) {
                nextFileName = nextFileNameInDocument(targetDocument);
            } else {
                nextFileName = nextFileNameInDir(scanPath);
            }
            pages.add(scanPath + "/" + nextFileName);
            if (pages.size() > 0) {
                final String c = nextFileName;

                final Printer device = (Printer) ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();

                // Same sizing as rebuildPreviewAdapter: available width less 40 dp, height by the
                // page's short/long ratio.
                previewWidthPx = availableWidth - (int) (getResources().getDisplayMetrics().density * 40);
                previewHeightPx = (int) (previewWidthPx * previewScale);

                // start shows the dialog and installs its cancel listener on the UI thread; reset
                // clears the cancel flag on this thread before the scan begins.
                jobProgress.start();
                jobProgress.reset();
                jobProgress.setTotalPages(0);
                jobProgress.setProgress(0, 0);

                ScanJob scanCallback = new ScanJob() {
                    boolean cancelled = false;

                    // The device reports the bytes read of the whole image; answering false
                    // stops it.
                    @Override
                    public boolean onScanMessage(int total, int current, int bytes) {
                        // The product is taken in long so large images do not overflow: 30,000,000
                        // of 60,000,000 bytes gives 3,000,000,000, past the int range, and then
                        // 50. A total of 0 gives 0.
                        onProgress(total > 0 ? (int) ((long) current * 100 / total) : 0);
                        return !cancelled;
                    }

                    @Override
                    public File getFile(String format) {
                        return new File(pages.get(0));
                    }

                    // A scan the user stopped ends as a cancelled one, whatever status the
                    // device gives it.
                    @Override
                    public void onFinish(int status, List<File> files) {
                        onComplete(files.isEmpty() ? pages.get(0) : files.get(0).getAbsolutePath(), cancelled ? 0 : status);
                    }

                    public void onProgress(int progressPrecent) {
                        jobProgress.setProgress(0, progressPrecent);
                        if (jobProgress.isCancelled()) {
                            cancelled = true;
                        }
                    }

                    public void onComplete(String fileName, int errorCode) {
                        previewTitle = previewOnly ? getResources().getString(R.string.preview) : c;
                        jobProgress.finish();
                        Message msg_back = new Message();

                        if (errorCode == 0) {
                            // A cancelled scan's partial file is deleted and reported as message
                            // 2, so lastScanPath ends up null.
                            if (cancelled) {
                                File fdel = new File(fileName);
                                if (fdel.exists()) {
                                    fdel.delete();
                                }
                                msg_back.what = 2;
                            } else {
                                msg_back.what = 0;
                                msg_back.obj = fileName;
                                // With a target tree, the cached JPEG is copied into a new
                                // document named like the cache file, in 1 KiB chunks through a
                                // "w" descriptor. The cache file stays, and message 0 carries its
                                // path, so the preview decodes the local copy. Copy errors are
                                // logged and the scan still reports success.
                                if (targetDocument != null) {
                                    try {
                                        File inFile = new File(fileName);
                                        FileInputStream inStream = new FileInputStream(inFile);

                                        // createFile names the document c; if the tree already
                                        // holds that name, the provider may choose another.
                                        DocumentFile outFile = targetDocument.createFile("image/jpg", c);
                                        final int BUFFER = 1024;
                                        int n = 0;
                                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(outFile.getUri(),"w");
                                        FileOutputStream outStream = new FileOutputStream(pfd.getFileDescriptor());
                                        byte[] data = new byte[BUFFER];
                                        while ((n = inStream.read(data)) != -1) {
                                            outStream.write(data, 0, n);
                                        }
                                        outStream.close();
                                        pfd.close();
                                        inStream.close();
                                    } catch(FileNotFoundException ex) {
                                        ErrorLogger.log(ex);
                                    } catch(IOException ex) {
                                        ErrorLogger.log(ex);
                                    }
                                }
                            }
                        } else {
                            // Any non-zero device status becomes message 3, with the status in
                            // arg1.
                            msg_back.what = 3;
                            msg_back.arg1 = errorCode;
                        }
                        callbackHandler.sendMessage(msg_back);
                    }
                };
                // The device writes the one page as JPEG at the resolution and mode chosen on its
                // options (the mode is passed on as color, halftone or gray).
                String mode = scanMode(device);
                // Example: "color" gives colorful true and halfTone 0; "lineart" gives false and
                // 1; "gray" or "" (no mode option) gives false and 0.
                boolean colorful = mode.contains("color");
                int halfTone = mode.contains("halftone") || mode.contains("lineart") ? 1 : 0;
                // When the device is missing, startScanWithFlags is not called; either failure
                // hides the dialog and reports message 3 here, while a started scan reports
                // through onFinish.
                if (device.hasNoDevice() || !device.startScanWithFlags(scanCallback, new String[] {"jpg"}, 0, halfTone, colorful)) {
                    jobProgress.finish();
                    Message msg_back = new Message();
                    msg_back.what = 3;
                    callbackHandler.sendMessage(msg_back);
                }
            } else {
                Message msg_back = new Message();
                msg_back.what = 1;
                callbackHandler.sendMessage(msg_back);
            }
        }
    }

    /**
     * printerChanged is a base flag; the source is applied once per change and the flag cleared.
     */
    public void applyPendingSource() {
        if (printerChanged) {
            applyPreviewSource();
            printerChanged = false;
        }
    }

    /**
     * Same one-shot pattern for documentChanged, reloading the options when the first option is
     * not a photo one.
     */
    public void applyPendingPhotoOptions() {
        if (documentChanged) {
            applyPhotoOptions(true);
            documentChanged = false;
        }
    }

    /**
     * Sizes the preview page from the paper's shape and the chosen orientation, then retitles both
     * dashboards and redraws. The scale is the driver paper's short side over its long side;
     * without a printer, or when the read fails, it is paperWidth over paperHeight as given.
     */
    protected void rebuildPreviewAdapter() {
        int originalWidth = paperWidth;
        int originalHeight = paperHeight;
        previewScale = (float)originalWidth / (float)originalHeight;
        PrinterBase printer = ((App)getApplicationContext()).getPrintersManager().getCurrentPrinter();
        if (printer != null) {
            try {
                originalWidth =  (int) printer.getDriverContext().getPaperWidth();
                originalHeight =  (int) printer.getDriverContext().getPaperHeight();
                if (originalWidth < originalHeight) {
                    previewScale = (float)originalWidth / (float)originalHeight;
                } else {
                    previewScale = (float)originalHeight / (float)originalWidth;
                }
            } catch(Exception ex) {
                ErrorLogger.log(ex);
            }
        }
        // Example: availableWidth 1000 at density 2 gives 920 px; 612×792 paper gives a scale of
        // 0.7727 and a height of 710 px.
        previewWidthPx = availableWidth - (int)(getResources().getDisplayMetrics().density * 40);
        previewHeightPx = (int) (previewWidthPx * previewScale);
        // Orientation index from the "orientation" option; 0 when that option is absent.
        int orientation = 0;
        for (NameValuePair nvp : marginOptions) {
            if (nvp.getId().equals("orientation")) {
                orientation = nvp.getSelectedIndex();
            }
        }
        int previewWidthScaled = previewWidthPx;
        int previewHeightScaled = previewHeightPx;
        // Width and height are swapped unless the chosen orientation turns the source page
        if (!((originalWidth < originalHeight && orientation == 2)
                ||
                (originalWidth > originalHeight && orientation == 1))) {
            int t;
            t = previewHeightScaled;
            previewHeightScaled = previewWidthScaled;
            previewWidthScaled = t;
        }
        // The base draws the pages (createThumbnailRenderer gives createPagePreview's page) at
        // this size, under the scan's title.
        previewPageWidth = previewWidthScaled;
        previewPageHeight = previewHeightScaled;
        setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_h), previewTitle, null, null);
        setupDashboard((ViewGroup) findViewById(R.id.preview_dashboard_v), previewTitle, null, null);
        refreshPreview();
    }

    /**
     * No placeholder page is drawn while the scan image loads.
     */
    protected PageRenderer getPlaceholderPage(int n) {
        return null;
    }

    /**
     * The page number is not used: every page is the last scan. Each renderPicture decodes
     * lastScanPath again and records a picture the image's size over white; with no image, or one
     * that cannot be decoded, a blank white picture previewHeightPx wide and previewWidthPx tall.
     */
    protected PageRenderer createPagePreview(final int n) {
        return new PageRenderer() {
            // Taken when the renderer is made, so later size changes do not reach it.
            int a = previewHeightPx;
            int b = previewWidthPx;
            @Override
            public Bitmap renderFragment(Rect region) {
                return null;
            }
            @Override
            public Picture renderPicture() {
                Bitmap img = null;
                if (lastScanPath != null) {
                    img = BitmapFactory.decodeFile(lastScanPath);
                }
                Picture pict = new Picture();
                Canvas cv = pict.beginRecording(img != null ? img.getWidth() : a, img != null ? img.getHeight() : b);
                cv.drawColor(Color.WHITE);
                if (img != null) {
                    cv.drawBitmap(img, 0, 0, new BitmapPaint());
                }
                pict.endRecording();
                return pict;
            }
            @Override
            public void release() {
            }
        };
    }

    /**
     * Request 89 asks onResume for one preview refresh. Request 6785 is the folder picker from
     * startScan; a cancelled pick saves nothing, so the next scan asks again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 89) {

            rescanPending = true;
            restoredFromState = false;

        }
        if (requestCode == 6785) {
            if (resultCode == RESULT_OK && data != null) {
                // Taking persistable read and write access keeps the tree usable after the app
                // restarts; without it canWrite in getSavedScanFolder would fail later.
                getContentResolver().takePersistableUriPermission(data.getData(),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                saveScanFolder(this, data.getData().toString());
                runScanTask(false, getScanFolderPath(this), resultHandler);
            }
        }
    }

    /**
     * Always a preview scan into the external cache, whatever the argument.
     */
    public void startPreviewScan(boolean preview) {
        runScanTask(true, getExternalCacheDir().getAbsolutePath(), resultHandler);
    }

    /**
     * Clears the static path so the next scan screen starts with a blank page.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        lastScanPath = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        inCreate = true;

        super.onCreate(savedInstanceState);
        // The scan screen's own layout: the base's dashboards, page options and pages, with the
        // scan button, the scanner's options and the portrait layout's bottom bar.
        setContentView(R.layout.activity_scan_preview);
        // A restored screen keeps its state and does not redo the first-start setup below.
        restoredFromState = savedInstanceState != null;
        rebuildOptionsView();

        // The screen's theme may give it no action bar; the title then goes to the window.
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(getResources().getString(R.string.scan));
        } else {
            setTitle(getResources().getString(R.string.scan));
        }

        hasSavedState = true;
        optionsLoading = false;

        int[] dims = DisplayUtils.getUsableSize(this);

        previewHeightBase = dims[1];
        // Usable width less the action bar height and a 20 dp (large screens) or 40 dp margin.
        // Example: 1080 px, no action bar, density 3 and a normal screen give 1080 − 120 = 960.
        availableWidth = dims[0] - (ab != null ? ab.getHeight() : 0) - (int)(getResources().getDisplayMetrics().density * (DisplayUtils.isLargeScreen(this) ? 20 : 40));
        totalPages = 1;

        previewSource = ContextType.IMAGES;

        rescanPending = false;

        pageSizeNames = new CharSequence[] {
                getResources().getString(R.string.original_size),
                getResources().getString(R.string.fit_to_page),
                "3½\"×5\" (9×13 cm)",
                "4\"×6\" (10×15 cm)",
                "5\"×7\" (13×18 cm)",
                "8\"×10\" (20×25 cm)",
                "8\"×12\" (20×30 cm)",
                "11\"×14\" (28×36 cm)",
        };
        // Inch width and height per size, in pageSizeNames order; the zero pairs for original size
        // and fit-to-page pass the fit test in updateSizeAndMarginOptions for any paper.
        pageSizeDimensions = new double[] {
                0,0,
                0,0,
                3.5, 5,
                4, 6,
                5, 7,
                8, 10,
                8, 12,
                11, 14
        };

        loadOptions();

        // Only on a fresh start: selects the image context, applies photo options without
        // reloading, and draws the preview.
        if (!restoredFromState) {
            applyPreviewSource();
            applyPhotoOptions(false);
            refreshAfterScan();
        }

        applyOrientation(getResources().getConfiguration().orientation);

        // The content root holds the buttons of whichever dashboard is showing.
        ViewGroup d = (ViewGroup) findViewById(android.R.id.content);
        initScanControls(d);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Answers the 34556 request from startScan. Granted, the scan runs; denied, a details screen
     * opens with the rationale, the permissions and this screen's intent, and this screen closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            if (PermissionHelper.hasPermissions(this, permissions)) {
                runScanTask(false, getScanFolderPath(this), resultHandler);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ActivityDetails.class);
                intent.putExtra("type", "permission_denied");
                intent.putExtra("source_type", "scan");
                intent.putExtra("old_intent", getIntent());
                intent.putExtra("permissions", permissions);
                intent.putExtra("rationale", R.string.storage_access_required_to_save_scanned_files);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        // The pending printer change is applied before super.onResume; the photo options, panel
        // and preview follow it.
        applyPendingSource();

        super.onResume();

        applyPendingPhotoOptions();
        refreshOptionsPanel();
        rebuildPreviewAdapter();

        try {
            // One refresh after request 89, skipped on a restored screen; the flag is cleared only
            // when the refresh succeeds.
            if ((!restoredFromState) && rescanPending) {
                refreshAfterScan();
                rescanPending = false;
            }
        } catch(Exception ex) {
            ErrorLogger.log(ex);
        }

    }

    /**
     * Switches the layout for the orientation: the vertical dashboard shows only in landscape, the
     * bottom bar only in portrait, then the options panel and the pager size are redone. It does
     * nothing once the activity is finishing.
     */
    public void applyOrientation(int toOrientation) {

        System.out.println("ActivityScan initUI");

        if (isFinishing()) {
            return;
        }

        isLandscape = (toOrientation == Configuration.ORIENTATION_LANDSCAPE);
        findViewById(R.id.preview_dashboard_v).setVisibility(isLandscape ? View.VISIBLE : View.GONE);
        findViewById(R.id.preview_dashboard_bottom_h).setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        refreshOptionsPanel();

        ViewGroup.LayoutParams lp = findViewById(R.id.preview_pager).getLayoutParams();
        int screenWidth = DisplayUtils.getScreenWidth(this);
        int paddingDp = 40;
        // Landscape reserves 240 dp beside the preview and caps its width at previewHeightBase;
        // portrait uses the full screen width and a height of availableWidth.
        if (isLandscape) {
            paddingDp = 240;
        }
        float density = getResources().getDisplayMetrics().density;
        // Example: landscape, 2400 px wide at density 3 gives 2400 − 720 = 1680, then capped by a
        // previewHeightBase of 1000 to 1000 px.
        int paddingPixels = (int)(density * paddingDp);
        lp.height = isLandscape ? ViewGroup.LayoutParams.MATCH_PARENT : availableWidth;
        lp.width = isLandscape ? Math.min(screenWidth - paddingPixels, previewHeightBase) : screenWidth;
        findViewById(R.id.preview_pager).setLayoutParams(lp);

    }


    /** The pages the base draws are the scan's: the last scanned image, or a blank page. */
    @Override
    protected PageRenderer createThumbnailRenderer(int pageIndex, int width, int height, int imagesInDocument) {
        return createPagePreview(pageIndex);
    }

    @Override
    protected int[] pageImageSize() {
        // Until rebuildPreviewAdapter sets both sizes, the base's own page size is used.
        if (previewPageWidth > 0 && previewPageHeight > 0) {
            return new int[] {previewPageWidth, previewPageHeight};
        }
        return super.pageImageSize();
    }

    /** The printer or its paper changed: the margins offered follow the scanned page again. */
    @Override
    protected void refreshMarginOptions() {
        updateSizeAndMarginOptions();
        super.refreshMarginOptions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout follows the new orientation in place.
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /** Scanning needs the scan library pack; without it the user is told so and nothing starts. */
    protected boolean isScanAvailable() {
        boolean installed = new LibraryRegistry(((App) getApplicationContext()).getFileManager()).sane().isInstalled();
        if (!installed) {
            showMessage(getString(R.string.msg_scan_lib_notinstalled));
        }
        return installed;
    }

    /** An error dialog; the listener hears when it is closed. */
    void showErrorDialog(String message, DialogInterface.OnDismissListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(listener)
                .show();
    }

    /** The current value of the device's "mode" option in lower case ("color", "gray" ...), or "" without one. */
    private static String scanMode(Printer device) {
        List<ScanOption> options = device.getScanOptions();
        if (options != null) {
            for (ScanOption option : options) {
                if ("mode".equals(option.getId())) {
                    OptionValue value = device.getOptionValue(option);
                    if (value != null && value.getId() != null) {
                        return value.getId().toLowerCase(Locale.US);
                    }
                }
            }
        }
        return "";
    }

    /**
     * The scan's progress in the progress dialog: the percent of the image read, and a cancel
     * button that marks the scan cancelled (the scan thread then stops the device). Calls may come
     * from the scan's thread; the dialog is changed on the main thread.
     */
    class ScanProgress {
        /**
         * Volatile because the cancel listener writes on the UI thread while the scan thread
         * reads, and setState writes state from the main thread.
         */
        private volatile boolean cancelled;
        private volatile int pages;
        private volatile Result state;

        /**
         * Clears cancellation and the last state, then on the UI thread wires the dialog's cancel
         * button to the flag and shows the dialog.
         */
        void start() {
            cancelled = false;
            state = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setCancelListener(new CancelListener() {
                        @Override
                        public void cancel() {
                            cancelled = true;
                        }
                    });
                    showProgress(getString(R.string.label_processing));
                }
            });
        }

        void reset() {
            cancelled = false;
        }

        void setTotalPages(int pages) {
            this.pages = pages;
        }

        /**
         * Only the percent reaches the dialog, updated on the UI thread.
         */
        void setProgress(int page, final int percent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgress(percent);
                }
            });
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Hides the dialog on the UI thread; called on success, failure and cancel alike.
         */
        void finish() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

        /** How the scan ended, with the pages to scan and the pages done; a failed scan is shown as an error. */
        void setState(Result result, int pages, int done) {
            // Called by scanHandler on the main thread; OK and CANCEL are only recorded,
            // SCAN_ERROR also shows an error.
            this.state = result;
            this.pages = pages;
            if (result == Result.SCAN_ERROR) {
                showError(getString(R.string.scan_failed));
            }
        }
    }
}
