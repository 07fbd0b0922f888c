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
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.hammermill.premium.R;

import k2.PrinterProgressCallback;

import n2.PrinterConfig;
import n2.PrinterDevice;

/**
 * Step that installs a driver for the selected printer, either the current config or one picked in
 * DriversActivity.
 */
public class FragmentWizardChooseDriver extends FragmentWizard {

    protected PrinterProgressCallback driverAdapter;
    /**
     * Registered as a field so the launcher exists before the fragment is started, as the result
     * API requires.
     */
    private final ActivityResultLauncher<PrinterDevice> driverLauncher =
	    DriversActivity.registerForResult(this, config -> onDriverSelected(config));

    /**
     * A null config means the picker was left without a choice, and nothing is installed.
     */
    private void onDriverSelected(PrinterConfig config) {
	if (config != null) {
	    ActivityPrinter.selectedConfig = config;
	    Context context = requireContext();
	    ((App) context.getApplicationContext()).getPrintManager().installDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedPort, false, driverAdapter);
	}
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);

	stepText.setText("#4.1");

	// Progress of driver installation is reported to the wizard's handler through this callback.
	driverAdapter = new PrinterProgressCallback(handler);

	final RadioButton useGenericButton = (RadioButton)rootView.findViewById(R.id.use_generic);
	final RadioButton selectManuallyButton = (RadioButton)rootView.findViewById(R.id.select_manually);

	nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // The generic choice installs with whatever ActivityPrinter.selectedConfig already
		    // holds.
		    if (useGenericButton.isChecked()) {
			((App) requireContext().getApplicationContext()).getPrintManager().installDriver(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedPort, false, driverAdapter);
		    } else if (selectManuallyButton.isChecked()) {
			driverLauncher.launch((PrinterDevice) ActivityPrinter.selectedPrinter);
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
