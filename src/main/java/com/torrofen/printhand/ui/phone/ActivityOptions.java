/*
 * Print or printer options screen that hosts a FragmentOptions built from the intent's type,
 * options list and context type. In onResume it may switch the selected printer to the one named
 * by the "printer" extra or by a system print job, waiting for the asynchronous driver install
 * before refreshing. Otherwise it applies pending scan settings to the ready printer and rebuilds
 * the option views. When the system print dialog allows it, a toolbar action returns a
 * select-printer result.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.FragmentOptions;
import com.torrofen.printhand.ui.HostActivity;
import com.torrofen.printhand.ui.PreviewActivityBase;
import com.hammermill.premium.R;

import com.torrofen.intentapi.Result;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.DriverInstallListener;
import com.torrofen.printservice.PrinterBase;
import com.torrofen.printservice.core.Printer;

import listeners.OptionsListener;
import logging.ErrorLogger;

public class ActivityOptions extends HostActivity implements OptionsListener {

    /**
     * Read from the "context_type" extra, falling back to ContextType.DEFAULT when that extra is
     * absent.
     */
    private ContextType optionsContextType;
    private FragmentOptions fragment;
    /**
     * Comes from the "is_preview" extra. When true, onResume clears the shared pending scan,
     * preview and save flags of PreviewActivityBase.
     */
    private boolean isPreview;

    /**
     * Returns RESULT_OK with EXTRA_SELECT_PRINTER set to true, then closes. The view argument is
     * unused apart from matching the toolbar callback.
     */
    private void onSelectPrinter(View view) {
        Intent result = new Intent();
        result.putExtra(PrintService.EXTRA_SELECT_PRINTER, true);
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    @Override
    public void onOptionsChanged() {
        refreshOptions();
    }

    @Override
    public void refreshOptions() {
        if (fragment != null)
            fragment.rebuildOptionViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        String service = getIntent().getStringExtra("type");
        // A system print job in the intent overrides the "type" extra.
        if (getIntent().hasExtra(PrintService.EXTRA_PRINT_JOB_INFO))
            service = "system_print_service";

        optionsContextType = (ContextType) getIntent().getSerializableExtra("context_type");
        if (optionsContextType == null) {
            optionsContextType = ContextType.DEFAULT;
        }
        isPreview = getIntent().getBooleanExtra("is_preview", false);


        fragment = FragmentOptions.newInstance(service, getIntent().getParcelableArrayListExtra("options"), optionsContextType);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.options_container, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

        // A null service gives the printer_options title, and any service gives print_options.
        int resource = service == null ? R.string.printer_options : R.string.print_options;
        getTitleBar().setTitle(getResources().getString(resource));

        // The select action is added only on Android O and later, and only when the intent carries
        // EXTRA_CAN_SELECT_PRINTER.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getIntent().hasExtra(PrintService.EXTRA_CAN_SELECT_PRINTER)) {
            getTitleBar().addToolbarAction(R.drawable.icon_checked, R.string.select, view -> onSelectPrinter(view));
        }
        if (getIntent().hasExtra("printer"))
            getTitleBar().setBackEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Option changes made elsewhere reach this screen as HostActivity.onOptionsChanged (no
        // listener to remove).
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fragment != null) {
            try {
                PrinterBase selectedPrinter = ((App) getApplicationContext()).getPrintersManager().getReadyPrinter();
                String printerName = getIntent().getStringExtra("printer");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    PrintJobInfo printJobInfo = getIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
                    // The "printer" extra takes priority. The print job's printer local id is used
                    // only when that extra is missing.
                    if (printerName == null && printJobInfo != null && printJobInfo.getPrinterId() != null) {
                        printerName = printJobInfo.getPrinterId().getLocalId();
                    }
                }

                PrinterBase printer;
                if (printerName != null) {
                    printer = null;
                    // Matches by title without stopping, so when titles repeat the last matching
                    // recent printer wins. No match leaves printer null.
                    for (PrinterBase pr : ((App) getApplicationContext()).getPrintersManager().getRecentPrinters()) {
                        if (pr.getTitle().equals(printerName)) {
                            printer = pr;
                        }
                    }
                } else
                    printer = null;
                // The comparison is by reference. Switching printers is asynchronous, so this path
                // returns early and skips the final refresh. Instead the listener shows and
                // updates progress, then on finish hides it and refreshes whatever the result,
                // with each step posted to the UI thread.
                if (printer != null && printer != selectedPrinter) {
                    ((App) getApplicationContext()).getPrintersManager().selectPrinter(printer, false, new DriverInstallListener() {
                        @Override
                        public void onStart() {
                            runOnUiThread(() -> showProgress());
                        }

                        @Override
                        public void onProgress(int progress) {
                            runOnUiThread(() -> updateProgress(progress));
                        }

                        @Override
                        public void onFinish(Result result) {
                            runOnUiThread(() -> {
                                hideProgress();
                                refreshOptions();
                            });
                        }
                    });
                    return;
                }
                printer = ((App) getApplicationContext()).getPrintersManager().getReadyPrinter();
                if (printer != null) {
                    // The cast requires the ready printer to be a core Printer whenever a scan is
                    // pending.
                    if (PreviewActivityBase.pendingScan) {
                        ((Printer) printer).applyScanSettings(
                                ActivityPreviewFiles.scanSettings,
                                ActivityPreviewFiles.scanOptions
                        );
                    }
                    if(isPreview){
                        PreviewActivityBase.pendingScan = false;
                        PreviewActivityBase.pendingPreview = false;
                        PreviewActivityBase.pendingSave = false;
                    }
                    fragment.rebuildOptionViews();
                }

            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        // Runs on every path except the early return above, and does nothing when fragment is
        // null.
        refreshOptions();
    }

}
