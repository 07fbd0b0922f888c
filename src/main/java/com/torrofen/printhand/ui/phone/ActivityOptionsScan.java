/*
 * Scan options screen that hosts a FragmentOptionsScanSane built from the "type" and "options"
 * extras. Each onResume applies any pending scan settings to the current printer, clears the
 * pending flags when the screen was opened from a preview, and rebuilds the option views.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.FragmentOptions;
import com.torrofen.printhand.ui.FragmentOptionsScanSane;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PreviewActivityBase;
import com.hammermill.premium.R;

import logging.ErrorLogger;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;

public class ActivityOptionsScan extends HostActivity {

    private ContextType optionsContextType;
    private FragmentOptions fragment;
    /**
     * Comes from the "is_preview" extra and decides whether onResume clears PreviewActivityBase's
     * pendingScan, pendingPreview and pendingSave flags.
     */
    private boolean isPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        String service = getIntent().getStringExtra("type");

        optionsContextType = (ContextType) getIntent().getSerializableExtra("context_type");
        if (optionsContextType == null) {
            optionsContextType = ContextType.DEFAULT;
        }
        isPreview = getIntent().getBooleanExtra("is_preview", false);


        fragment = FragmentOptionsScanSane.newInstance(service, getIntent().getParcelableArrayListExtra("options"));
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.options_container, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        getTitleBar().setTitle(getResources().getString(R.string.scan_options));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fragment != null) {
            // Uses the current printer, not the ready printer that ActivityOptions uses. With no
            // current printer, nothing is applied or rebuilt.
            PrinterBase printer = ((App) getApplicationContext()).getPrintersManager().getCurrentPrinter();
            if (printer != null) {
                try {
                    // The scan settings and options come from static fields of
                    // ActivityPreviewFiles. The cast requires a core Printer, and any failure is
                    // logged and skips the rest of this block.
                    if (PreviewActivityBase.pendingScan) {
                        ((Printer) printer).applyScanSettings(
                                ActivityPreviewFiles.scanSettings,
                                ActivityPreviewFiles.scanOptions
                        );
                    }
                    // The flags are cleared only after the settings are applied, so this visit
                    // still applies them.
                    if(isPreview){
                        PreviewActivityBase.pendingScan = false;
                        PreviewActivityBase.pendingPreview = false;
                        PreviewActivityBase.pendingSave = false;
                    }
                    fragment.rebuildOptionViews();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }

        }
    }
}
