/*
 * Shows a print preview for a file handed in by an intent. A worker thread copies or downloads the
 * file into the external cache directory, checks whether the font libraries its renderer needs are
 * current, and then measures the document. Results go back to the main thread through mainHandler,
 * which shows the preview, a password dialog, an error, a font install prompt or a permission
 * request. Each loading step is tracked by a random progress tag, and the main-thread handler for
 * that step hides it. password, fontPromptDismissed and fileDownloaded carry state between
 * repeated loadFile runs, which restart the whole path after a password, a font install, a skipped
 * prompt or a granted permission.
 */
package com.torrofen.printhand.ui;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintCapabilities;

import app.analytics.AnalyticsLogger;
import app.ui.NetworkUtils;
import app.assetdownload.LibraryManager;
import com.hammermill.premium.R;
import print.layout.PrintDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ActivityPreviewFiles extends PrintPreviewActivity {

    /**
     * The extra fonts pack documents are drawn with, and the version of it this app expects; the
     * pack's data folder holds that version in its ".ver" file.
     */
    public static final String libPackName = "lib_extra_fonts";
    public static final String libPackVersion = "1.0.1";

    /**
     * Scan settings a scan preview stages for the current printer's scanner (option id to value
     * id) and the options they were chosen from; the options screens apply them to the printer
     * while PreviewActivityBase.pendingScan is set.
     */
    public static java.util.Map<String, String> scanSettings;
    public static java.util.List<com.torrofen.printservice.core.scan.ScanOption> scanOptions;

    private App app;
    /**
     * Font library manager taken from the application in onCreate. Its checks decide whether
     * downloadFile opens the document or posts a font prompt.
     */
    private LibraryManager fontManager;

    /**
     * Null until the password dialog sets it; saved and restored through the instance state so a
     * recreated activity measures with the same value.
     */
    private String password = null;
    /**
     * Set when the user accepts the main-library dialog or skips the extra-font prompt, so later
     * loads in this activity don't ask about the sub-library again.
     */
    private boolean fontPromptDismissed = false;
    /**
     * Set after the first copy or download attempt so a later loadFile reuses the cached file
     * instead of fetching it again. It is not saved, so a recreated activity copies again.
     */
    private boolean fileDownloaded = false;

    /**
     * Runs on the worker thread, from downloadFile or after the password dialog, and posts exactly
     * one outcome to the main thread.
     */
    private void openDocument(PrintDocument doc, String tag) {
        // The current password goes in before measuring, so a retry after the dialog measures with
        // the entered value.
        doc.setOutputName(password);

        // first: 0 when opened, -1 when a password is needed, otherwise an error code; then width and height
        Triple<Integer, Integer, Integer> size = new Triple<>(Integer.MIN_VALUE, -1, -1);
        // If measuring throws, the default Integer.MIN_VALUE is neither 0 nor -1, so the error
        // branch shows it as "-2147483648".
        try {
            size = doc.getMeasurePaper();
        } catch (Exception e) {
            AnalyticsLogger.recordException(e);
        }
        if (size.getFirst() == 0) {
            final int width = size.getSecond();
            final int height = size.getThird();
            mainHandler.post(() -> showDocument(tag, doc, width, height));
        } else if (size.getFirst() == -1) {
            mainHandler.post(() -> showPasswordDialog(tag, doc));
        } else {
            String f = Integer.toString(size.getFirst());
            mainHandler.post(() -> showOpenError(tag, f));
        }
    }

    /**
     * Starts or restarts the whole load path under a fresh progress tag. It is called from
     * onCreate, after a font install, after a skipped font prompt and after a granted permission.
     */
    private void loadFile() {
        String tag = UUID.randomUUID().toString();
        showProgress(tag, getString(R.string.loading));
        worker.execute(() -> downloadFile(tag));
    }

    private void installFonts(String name) {
        // The connectivity check only blocks libraries that are not installed yet; an installed
        // but outdated one is still passed to load.
        if (!fontManager.isInstalled(name) && !NetworkUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.noInternetConnection)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        String tag = UUID.randomUUID().toString();
        showProgress(tag, getString(R.string.loading));
        // Progress and completion arrive through onFontInstallResult, which reloads the file on
        // success.
        fontManager.load(name, (i, b) -> onFontInstallResult(tag, i, b));
    }

    /**
     * Works like installFonts, but on success onFontInstallResultWithRetry installs fallback next
     * when it is not null, so two libraries can be chained before the file is reloaded.
     */
    private void installFontsWithFallback(String name, String fallback) {
        if (!fontManager.isInstalled(name) && !NetworkUtils.isNetworkConnected(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.noInternetConnection)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        String tag = UUID.randomUUID().toString();
        showProgress(tag, getString(R.string.loading));
        fontManager.load(name, (i, b) -> onFontInstallResultWithRetry(tag, fallback, i, b));
    }

    /**
     * Replaces the measuring progress with a dialog that only its buttons can close. OK stores the
     * input and reopens the same document on the worker under a new tag; Cancel only dismisses it.
     */
    private void showPasswordDialog(String tag, PrintDocument doc) {
        hideProgress(tag);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_password, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.passwordTitle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    password = ((EditText) view.findViewById(R.id.passwordInput)).getText().toString();
                    // reopen document in case password is correct
                    String t = UUID.randomUUID().toString();
                    showProgress(t, getString(R.string.loading));
                    worker.execute(() -> openDocument(doc, t));
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * f is the nonzero measure code as text. When printing is allowed, the message carries extra
     * info text as well.
     */
    private void showOpenError(String tag, String f) {
        hideProgress(tag);
        if (((App) getApplication()).getPrintHand().isPrintingAllowed()) {
            showMessageDialog(getString(R.string.openErrorExtended, f, getString(R.string.openErrorExtraInfo)));
        } else {
            showMessageDialog(getString(R.string.openError, f));
        }
    }

    private void showDocument(String tag, PrintDocument doc, int width, int height) {
        hideProgress(tag);
        // The icon is chosen from the MIME type in order PDF, Word, Excel, PowerPoint, with a
        // generic document icon otherwise.
        if (PrintCapabilities.isPdfMime(doc.getDocumentType())) {
            iconRes = R.drawable.icon_pdf;
        } else if (PrintCapabilities.isWordMime(doc.getDocumentType())) {
            iconRes = R.drawable.icon_word;
        } else if (PrintCapabilities.isExcelMime(doc.getDocumentType())) {
            iconRes = R.drawable.icon_excel;
        } else if (PrintCapabilities.isPowerPointMime(doc.getDocumentType())) {
            iconRes = R.drawable.icon_power_point;
        } else {
            iconRes = R.drawable.icon_document;
        }
        // A description extra read in onCreate wins; otherwise the cached file's name is used.
        if (documentName == null) {
            documentName = doc.getFile().getName();
        }
        attachPrintJob(doc, width, height);
    }

    private void requestStoragePermission(String tag, String permission) {
        hideProgress(tag);
        // Below M this only hides the progress. From M on, the result arrives in
        // onRequestPermissionsResult under the same request code, which reloads when the
        // permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[] { permission }, 34556);
        }
    }

    /**
     * Stores the checkbox state as soon as it changes. Both font checks, here and in downloadFile,
     * read this preference.
     */
    private void saveDontShowFontPrompt(CompoundButton buttonView, boolean isChecked) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("install_fonts_dont_show", isChecked).apply();
    }

    /**
     * Runs on the main thread when downloadFile finds a library out of date. An outdated main
     * library is handled first: if it is installed it is updated without asking; otherwise a
     * dialog offers it. Only when the main library is current can the skippable extra-font prompt
     * for the sub-library appear.
     */
    private void promptFontInstall(String tag, String mainLibrary, String subLibrary) {
        hideProgress(tag);
        if (!fontManager.isUpToDate(mainLibrary)) {
            if (fontManager.isInstalled(mainLibrary)) {
                installFontsWithFallback(mainLibrary, null);
            } else {
                View view = getLayoutInflater().inflate(R.layout.dialog_install_library, null);
                RadioButton iawBuildIn = view.findViewById(R.id.builtInOption);
                TextView message = view.findViewById(R.id.message);
                // The sub-library option stays visible only when subLibrary exists, is out of date
                // and is not installed at all.
                if (subLibrary == null ||
                        fontManager.isUpToDate(subLibrary) ||
                        fontManager.isInstalled(subLibrary)) {
                    message.setText(R.string.installLibraryMessage);
                    view.findViewById(R.id.subLibraryOption).setVisibility(View.GONE);
                } else {
                    message.setText(R.string.installLibrariesMessage);
                }
                new AlertDialog.Builder(this)
                        .setView(view)
                        .setPositiveButton(R.string.ok, (dialog, which) -> {
                            fontPromptDismissed = true;
                            // With the built-in option checked the fallback is null, so only the
                            // main library installs; otherwise subLibrary is installed after a
                            // successful main install. Cancel only closes the dialog, and no
                            // document is opened.
                            installFontsWithFallback(mainLibrary, iawBuildIn.isChecked() ? null : subLibrary);
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        } else if (!fontPromptDismissed && subLibrary != null && !fontManager.isUpToDate(subLibrary) &&
                !PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("install_fonts_dont_show", false)) {
            // An installed but outdated sub-library is updated without asking.
            if (fontManager.isInstalled(subLibrary)) {
                installFonts(subLibrary);
                return;
            }
            View view = View.inflate(this, R.layout.dialog_install_fonts, null);
            ((CheckBox) view.findViewById(R.id.dontShowAgain)).setOnCheckedChangeListener((buttonView, isChecked) ->
                    saveDontShowFontPrompt(buttonView, isChecked));

            new AlertDialog.Builder(this)
                    .setView(view)
                    .setCancelable(false)
                    .setMessage(R.string.installFontsMessage)
                    .setPositiveButton(R.string.install, (dialog, which) -> {
                        // After a successful install, onFontInstallResult reloads the file.
                        installFonts(subLibrary);
                    })
                    .setNegativeButton(R.string.skip, (dialog, which) -> {
                        // The flag must be set before reloading, otherwise downloadFile would find
                        // the same outdated sub-library and post this prompt again.
                        fontPromptDismissed = true;
                        loadFile();
                    })
                    .show();
        }
    }

    /**
     * Posted when the target lies outside the cache directory or no cached file exists after the
     * copy; it only hides the progress.
     */
    private void reportNoData(String tag) {
        hideProgress(tag);
    }

    private void reportNoUri(String tag) {
        hideProgress(tag);
    }

    /**
     * Runs on the worker thread. It picks the source URI, copies it into the external cache under
     * its display name, then either posts the font prompt or opens the document on this thread.
     */
    private void downloadFile(String tag) {
        Uri uri;
        Uri stream = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            uri = stream;
        } else {
            uri = null;
        }
        // The intent's data URI, when present, takes precedence over EXTRA_STREAM.
        Uri data = getIntent().getData();
        if (data != null) {
            uri = data;
        }
        // Without a resolvable type the MIME becomes "unknown", which is passed to the render
        // delegate and the document as it is.
        String mime = getIntent().resolveType(this);
        if (mime == null) {
            mime = "unknown";
        }
        if (uri != null) {
            // Only the last path segment of the display name is kept; for example,
            // "a/b/report.pdf" becomes report.pdf in the cache directory.
            File file = new File(getExternalCacheDir(), new File(NetworkUtils.getFileName(this, uri)).getName());
            // A name such as ".." resolves outside the cache directory, and the load ends here.
            if (!isInCacheDir(file)) {
                mainHandler.post(() -> reportNoData(tag));
                return;
            }
            // String.matches needs the whole scheme to equal content, file or data, and those are
            // read through the content resolver. Any other scheme, or none, is fetched with
            // OkHttp.
            if (uri.getScheme() != null && uri.getScheme().matches("content|file|data")) {
                // Copying is skipped when the URI already is the cache file itself or an earlier
                // run has already copied it.
                if (!uri.equals(Uri.fromFile(file)) && !fileDownloaded) {
                    try {
                        InputStream in = getContentResolver().openInputStream(uri);
                        if (in != null) {
                            OutputStream out = new FileOutputStream(file);
                            byte[] buffer = new byte[4096];
                            int read;
                            while ((read = in.read(buffer)) != -1) {
                                out.write(buffer, 0, read);
                            }
                            out.close();
                            in.close();
                            fileDownloaded = true;
                        } else {
                            throw new IOException("open input stream return null");
                        }
                    } catch (Exception e) {
                        AnalyticsLogger.recordException(e);
                        // Without storage permission the failed read asks for it, and a grant
                        // reloads through onRequestPermissionsResult. With permission already
                        // granted, the attempt is marked done so a later load won't read again.
                        // Either way, the code goes on to the file check below.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            mainHandler.post(() -> requestStoragePermission(tag, Manifest.permission.READ_EXTERNAL_STORAGE));
                        } else {
                            fileDownloaded = true;
                        }
                    }
                }
            } else {
                if (!fileDownloaded) {
                    Response response = null;
                    try {
                        try {
                            AnalyticsLogger.logMessage(uri.toString());
                            Request request = new Request.Builder().url(uri.toString()).get().build();
                            response = new OkHttpClient().newCall(request).execute();
                            // A failing HTTP status is thrown before the output file is opened, so
                            // it is only logged and no file is written.
                            if (!response.isSuccessful()) {
                                throw new Exception("Response http " + response.code() + " :: " + response.message());
                            }
                            ResponseBody body = response.body();
                            if (body != null) {
                                InputStream in = body.byteStream();
                                OutputStream out = new FileOutputStream(file);
                                byte[] buffer = new byte[8192];
                                int read;
                                while ((read = in.read(buffer)) > 0) {
                                    out.write(buffer, 0, read);
                                }
                                out.close();
                            } else {
                                throw new Exception("Response body is null");
                            }
                        } catch (Exception e) {
                            AnalyticsLogger.recordException(e);
                        }
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                    }
                    // Marked done after any attempt, successful or not, so later loads use
                    // whatever file exists instead of fetching again.
                    fileDownloaded = true;
                }
            }
            if (file.exists()) {
                final PrintDocument.RenderDelegate renderDelegate = app.createRenderDelegate(mime);
                // The render delegate chosen for the MIME type names a main and a sub library;
                // either may be null, as the checks below allow.
                Pair<String, String> names = app.getLibraryNames(renderDelegate);
                String mainLibrary = names.getFirst();
                String subLibrary = names.getSecond();
                // These conditions mirror promptFontInstall's two branches. An outdated main
                // library always prompts, while an outdated sub-library prompts only if it was not
                // dismissed in this activity and not muted by the saved preference.
                if ((mainLibrary != null && !fontManager.isUpToDate(mainLibrary)) ||
                        (!fontPromptDismissed && subLibrary != null && !fontManager.isUpToDate(subLibrary) &&
                                !PreferenceManager.getDefaultSharedPreferences(this)
                                        .getBoolean("install_fonts_dont_show", false))) {
                    mainHandler.post(() -> promptFontInstall(tag, mainLibrary, subLibrary));
                } else {
                    // With nothing to install, the document is built from the cached file and
                    // measured on this same worker thread.
                    PrintDocument doc = new PrintDocument(renderDelegate, file, mime, getSource());
                    openDocument(doc, tag);
                }
            } else {
                mainHandler.post(() -> reportNoData(tag));
            }
        } else {
            mainHandler.post(() -> reportNoUri(tag));
        }
    }

    /**
     * Compares canonical paths, so links and ".." are resolved first. The file's parent must be
     * the cache directory itself, so files in subfolders don't count. An IOException during
     * resolution counts as outside.
     */
    private boolean isInCacheDir(File file) {
        File dir = getExternalCacheDir();
        try {
            File base = (dir != null ? dir : new File("")).getCanonicalFile();
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Install callback that returns Unit for the Kotlin function type. A non-null percent updates
     * the progress text; a non-null success ends the install, reloading on true or showing a
     * failure message on false.
     */
    private Unit onFontInstallResult(String tag, Integer percent, Boolean success) {
        if (percent != null && !isFinishing() && !isDestroyed()) {
            updateProgress(tag, getString(R.string.loadingPercent, percent));
        }
        if (success != null && !isFinishing() && !isDestroyed()) {
            hideProgress(tag);
            if (success) {
                loadFile();
            } else {
                showMessageDialog(getString(R.string.installFailed));
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Like onFontInstallResult, this one checks isFinishing and isDestroyed before touching the
     * UI.
     */
    private Unit onFontInstallResultWithRetry(String tag, String fallback, Integer percent, Boolean success) {
        if (percent != null && !isFinishing() && !isDestroyed()) {
            updateProgress(tag, getString(R.string.loadingPercent, percent));
        }
        if (success != null && !isFinishing() && !isDestroyed()) {
            hideProgress(tag);
            if (success) {
                // Each chained install gets its own progress tag, and only the last one reloads;
                // for example, main then sub means two installs followed by one loadFile.
                if (fallback != null) {
                    installFonts(fallback);
                } else {
                    loadFile();
                }
            } else {
                showMessageDialog(getString(R.string.installFailed));
            }
        }
        return Unit.INSTANCE;
    }

    public static void launch(Context context, String tag, Uri uri) {
        Intent intent = createLaunchIntent(context, ActivityPreviewFiles.class, tag);
        // The URI is set as intent data, which downloadFile prefers over EXTRA_STREAM.
        context.startActivity(intent.setData(uri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplication();
        fontManager = ((App) getApplication()).getFileManager();

        documentName = getIntent().getStringExtra("description");

        if (savedInstanceState != null) {
            password = savedInstanceState.getString("password");
        }

        // Loading starts on every create, including recreation, and because fileDownloaded starts
        // false the file is copied again.
        loadFile();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the code used by requestStoragePermission is handled here. loadFile runs again only
        // when no result is denied, and an empty result array counts as granted.
        if (requestCode == 34556) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (granted) {
                loadFile();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("password", password);
    }

}
