/*
 * Tells the user a driver must be installed for the selected printer. On next, it connects the
 * printer through PrintersManager with true as connectPrinter's fourth argument, reporting
 * progress through a PrinterProgressCallback on the base class handler. A "NO_DRIVER_SELECTION"
 * value sets a flag on that handler before the callback is built. For printers of type 12,
 * onResume hides the next button and shows a no-internet note while the network is down.
 */
package com.torrofen.printhand.ui.wizard;

import app.ui.NetworkUtils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.hammermill.premium.R;

import util.PrinterProgressCallback;

import com.torrofen.printservice.core.Printer;

public class FragmentWizardDriver extends FragmentWizard {

    protected PrinterProgressCallback driverAdapter;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);

	    stepText.setText("#4.2");
	    
	    if ("NO_DRIVER_SELECTION".equals(getValue())) {
	    	// Set before driverAdapter is created, so the flag is already on the handler when
	    	// progress arrives through it.
	    	handler.noDriverSelection = true;
	    }
	    driverAdapter = new PrinterProgressCallback(handler);
	    
	    final TextView wizardTextView = (TextView) rootView.findViewById(R.id.wizard_text);
	    Printer printer = ActivityPrinter.selectedPrinter;
	    // With no selected printer, an empty name is formatted into the text instead of failing on
	    // null.
	    String printerName = printer == null ? "" : printer.getTitle();
	    wizardTextView.setText(String.format(getResources().getString(R.string.need_install_driver_text), printerName));
	    
	    backButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    goBack();
		}
	    });

	    nextButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    ((App) requireContext().getApplicationContext()).getPrintersManager().connectPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedConfig, ActivityPrinter.selectedDriver, true, driverAdapter);
		}
	    });

	    return rootView;
    }

    @Override
    public void onResume() {
	    super.onResume();

	    // Rechecked on every resume, so coming back with a network restores the next button; other
	    // printer types leave both views as the layout defines them.
	    if (ActivityPrinter.selectedPrinter != null && ActivityPrinter.selectedPrinter.getType() == 12) {
		    final View wizardTextNoInternetView = rootView.findViewById(R.id.wizard_text_no_internet);

		    if (NetworkUtils.isNetworkConnected(requireContext())) {
			    wizardTextNoInternetView.setVisibility(View.GONE);
			    nextButton.setVisibility(View.VISIBLE);
		    } else {
			    wizardTextNoInternetView.setVisibility(View.VISIBLE);
			    nextButton.setVisibility(View.GONE);
		    }
	    }
    }
}
