/*
 * Final wizard step: shows a message containing the selected printer's title and, on next,
 * finishes the activity with result code 1.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.hammermill.premium.R;

import com.torrofen.printservice.core.Printer;

public class FragmentWizardFinish extends FragmentWizard {

    TextView wizardText;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);

        stepText.setText("#5");
        
        wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
        final Printer printer = ActivityPrinter.selectedPrinter;
        // An empty name stands in when no printer is selected, so String.format still receives an
        // argument.
        final String printerName = printer == null ? "" : printer.getTitle();
        wizardText.setText(String.format(getResources().getString(R.string.printer_setup_finish_text), printerName));

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives it; 1 is neither
                // RESULT_OK (-1) nor RESULT_CANCELED (0).
                activity.setResult(1);
                activity.finish();
            }
        });


        return rootView;
    }

    

}
