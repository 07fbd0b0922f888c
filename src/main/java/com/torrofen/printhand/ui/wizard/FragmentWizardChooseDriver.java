/*
 * Connects the selected printer either with its current configuration or after the user picks a
 * driver in ActivityDriversBrowser. Both paths call PrintersManager.connectPrinter with the
 * printer, config and driver from ActivityPrinter's static fields. Both also pass a
 * PrinterProgressCallback that wraps the base class handler. A picked result replaces
 * ActivityPrinter.selectedConfig before connecting, and a null result does nothing.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.hammermill.premium.R;

import util.PrinterProgressCallback;

import com.torrofen.printservice.PrinterDriverInfo;
import com.torrofen.printservice.core.Printer;

public class FragmentWizardChooseDriver extends FragmentWizard {

    /**
     * Built in onCreateView and used by both connect paths, which can only be triggered from views
     * created there.
     */
    protected PrinterProgressCallback driverAdapter;
    /**
     * Registered as a field initializer because the Activity Result API requires launchers to be
     * registered before the fragment reaches STARTED.
     */
    private final ActivityResultLauncher<Printer> driverLauncher =
	    ActivityDriversBrowser.registerDriverPicker(this, config -> onDriverSelected(config));

    private void onDriverSelected(PrinterDriverInfo config) {
	if (config != null) {
	    // The static field is overwritten first so connectPrinter receives the newly picked
	    // config.
	    ActivityPrinter.selectedConfig = config;
	    Context context = requireContext();
	    ((App) context.getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, driverAdapter);
	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);

	stepText.setText("#4.1");

	driverAdapter = new PrinterProgressCallback(handler);

	final RadioButton useGenericButton = (RadioButton)rootView.findViewById(R.id.use_generic);
	final RadioButton selectManuallyButton = (RadioButton)rootView.findViewById(R.id.select_manually);

	nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    if (useGenericButton.isChecked()) {
			((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, false, driverAdapter);
		    } else if (selectManuallyButton.isChecked()) {
			// Hands the selected printer to the picker; its result comes back through
			// onDriverSelected.
			driverLauncher.launch(ActivityPrinter.selectedPrinter);
		    } else {
			Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
		    }
		}
	    });

	backButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    goBack();
		}
	    });

	return rootView;
    }

}
