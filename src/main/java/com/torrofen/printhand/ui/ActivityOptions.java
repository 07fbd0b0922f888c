/*
 * Shows the printer options screen, hosts PrinterOptionsFragment and answers it as its OptionsHost
 * by reading and writing the static preview state kept on PrintPreviewActivity (printer, job,
 * paper groups, selected paper, refresh flag, extra). A load shows a progress indicator, asks
 * savedPrinter to load attributes asynchronously through an ActivityOptionsConsumer, and results
 * handed to postApplyFrom are posted to the main thread. There they are rebuilt into paper groups
 * before the fragment redraws and RESULT_OK is set. onPause records the default printer and
 * onResume reloads when it has changed. Window inset listeners pad the layout around system bars.
 */
package com.torrofen.printhand.ui;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewKt;

import kotlin.Pair;
import kotlin.Unit;

import print.session.PrintSession;

import x1.AttributeHelper;

import L1.ListUtils;

import options.AttributeSet2;
import options.MediaCapabilities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;

import app.menu.ActivityOptionsConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.hammermill.premium.R;

import print.layout.BasePrintDocument;

/**
 * Activity for handling printer options
 */
public class ActivityOptions extends BaseActivity implements PrinterOptionsFragment.OptionsHost {
    /**
     * Bound to the main looper, so attribute results posted here reach the fragment on the UI
     * thread whatever thread delivered them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PrinterOptionsFragment fragment;
    /**
     * Stays false until the first onPause, so the onResume that follows onCreate never triggers a
     * reload.
     */
    private boolean paused = false;
    /**
     * The default printer at the last pause; onResume compares it by reference, not by content.
     */
    private PrintSession lastConfig = null;

    /**
     * Runs on the main thread. Rebuilds the paper groups from loaded attribute pairs, where the
     * pair's second is the selected value and its first the list of choices, then stores them in
     * the shared preview state.
     */
    private void postPrinterAttrResult(String printerName, boolean save, List printerAttrList) {
        // Dismissed before the finishing check so the indicator keyed by printerName is cleared
        // even when the rest is skipped.
        hideProgress(printerName);
        if (isFinishing() || isDestroyed())
            return;
        List<PrintPreviewActivity.PaperGroup> paperGroups = new ArrayList<>();
        for (Pair printerAttribute : (List<Pair>) printerAttrList) {
            AttributeSet2.Attribute selPaper = (AttributeSet2.Attribute) printerAttribute.getSecond();
            List<AttributeSet2.Attribute> paperList = (List<AttributeSet2.Attribute>) printerAttribute.getFirst();
            // With save set, a previous choice is restored: for each saved group whose paper has
            // the same class as the loaded selection, the entry in the new list with the same name
            // replaces it; if no name matches, the loaded default stays, and if several groups
            // match, the last match wins.
            if (save && PrintPreviewActivity.savedGroups != null) {
                for (PrintPreviewActivity.PaperGroup paperGroup : PrintPreviewActivity.savedGroups) {
                    if (paperGroup.paper.getClass().equals(selPaper.getClass())) {
                        for (AttributeSet2.Attribute paper : paperList) {
                            if (paper.name.equals(paperGroup.paper.name)) {
                                selPaper = paper;
                            }
                        }
                    }
                }
            }
            paperGroups.add(new PrintPreviewActivity.PaperGroup(selPaper, paperList));
        }
        // Replaces the shared groups wholesale; the refresh flag and extra data below come from
        // the same raw list.
        PrintPreviewActivity.savedGroups = paperGroups;
        PrintPreviewActivity.savedNeedsRefresh = AttributeHelper.needsRefresh(printerAttrList);
        PrintPreviewActivity.savedExtra = ListUtils.extractExtra(printerAttrList);
        if (fragment != null) {
            fragment.updateViews();
        }
        setResult(RESULT_OK);
    }

    /**
     * Static entry point that only forwards to onAttributesLoaded, so callers never touch the
     * views directly.
     */
    public static void postApplyFrom(ActivityOptions activity, String printerName, boolean save, List printerAttrList) {
        activity.onAttributesLoaded(printerName, save, printerAttrList);
    }

    // Attributes arrive off the main thread; hand them over to the UI thread
    private void onAttributesLoaded(String printerName, boolean save, List printerAttrList) {
        mainHandler.post(() -> postPrinterAttrResult(printerName, save, printerAttrList));
    }

    private void loadPrinterAttributes(boolean save) {
        // A random UUID keys the progress indicator; the same string goes to the consumer and back
        // so hideProgress dismisses the matching one.
        String printerName = UUID.randomUUID().toString();
        showProgress(printerName, getString(R.string.loading));
        PrintPreviewActivity.savedPrinter.loadAttributesAsync(this, new ActivityOptionsConsumer(this, printerName, save));
    }

    /*** Reloads the current printer and its attributes ***/
    public void reloadSettings() {
        // Takes the current default printer and loads with save false, so earlier selections are
        // not carried over; refresh loads with save true to keep them.
        PrintPreviewActivity.savedPrinter = ((App)getApplicationContext()).getPrintService().getDefaultPrinter();
        loadPrinterAttributes(false);
    }

    @Override
    public void refresh() {
        loadPrinterAttributes(true);
    }

    @Override
    public void setChanged(boolean changed) {
        // Only true marks the preview for refresh; false never clears the flag, yet views still
        // update and RESULT_OK is still set.
        if (changed) {
            PrintPreviewActivity.savedNeedsRefresh = true;
        }
        if (fragment != null) {
            fragment.updateViews();
        }
        this.setResult(RESULT_OK);
    }

    @Override
    public PrintSession getDriverConfig() {
        return PrintPreviewActivity.savedPrinter;
    }

    @Override
    public BasePrintDocument getOptionGroup() {
        return PrintPreviewActivity.savedJob;
    }

    @Override
    public List<PrintPreviewActivity.PaperGroup> getItems() {
        return PrintPreviewActivity.savedGroups;
    }

    @Override
    public MediaCapabilities.PaperSize getSelectedItem() {
        return PrintPreviewActivity.savedPaper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);
        getHelper().setTitle(getResources().getString(R.string.options_title), true);

        fragment = PrinterOptionsFragment.newInstance(true);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.options_container, fragment);
        fragmentTransaction.setTransition(4099); // fade transition
        fragmentTransaction.commit();

        // The top spacer's height follows the status bar inset; insets are returned unconsumed so
        // the other listeners still see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.top_inset_space), (v, windowInsetsCompat) -> {
            Insets statusBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.statusBars());
            ViewKt.updateLayoutParams(v, lp -> {
                lp.height = statusBars.top;
                return Unit.INSTANCE;
            });
            return windowInsetsCompat;
        });

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.content), (v, windowInsetsCompat) -> {
            Insets subInsetsBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets mainInsetsBars = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());
            // Side padding takes the larger of navigation bar and cutout insets, e.g. navigation
            // left 0 and cutout left 80 gives 80 on the left; top and bottom padding are kept.
            int left = Math.max(subInsetsBars.left, mainInsetsBars.left);
            int right = Math.max(subInsetsBars.right, mainInsetsBars.right);
            ViewKt.updatePadding(v,
                    left,
                    v.getPaddingTop(),
                    right,
                    v.getPaddingBottom()
            );
            return windowInsetsCompat;
        });

        // Only the bottom padding follows the navigation bar, keeping the panel above it.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottom_panel), (v, windowInsetsCompat) -> {
            Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
            ViewKt.updatePadding(v,
                    v.getPaddingLeft(),
                    v.getPaddingTop(),
                    v.getPaddingRight(),
                    insets.bottom
            );
            return windowInsetsCompat;
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        lastConfig = ((App)getApplicationContext()).getPrintService().getDefaultPrinter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PrintSession currentConfig = ((App)getApplicationContext()).getPrintService().getDefaultPrinter();
        // Reloads only after a real pause and only when the default printer is a different object
        // than at that pause.
        if (paused && currentConfig != lastConfig) {
            reloadSettings();
        }
    }
}
