/*
 * Offers two choices: go back one step, or restart from the connection choice. The restart pops
 * the back stack through the "connection" entry inclusively and then shows the "connection" step
 * again. With neither option checked, a toast asks for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.hammermill.premium.R;

public class FragmentWizardBusinessNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);

		stepText.setText("#3.7");

		final RadioButton checkBusinessButton = (RadioButton)rootView.findViewById(R.id.check_business);
		final RadioButton anotherPrinterButton = (RadioButton)rootView.findViewById(R.id.another_printing);
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBusinessButton.isChecked()) {
					goBack();
				} else if (anotherPrinterButton.isChecked()) {
					// POP_BACK_STACK_INCLUSIVE also removes the entry named "connection" itself,
					// so that step is gone before showWizard is called.
					getParentFragmentManager().popBackStack("connection", FragmentManager.POP_BACK_STACK_INCLUSIVE);
					activity.showWizard("connection");
				} else {
					Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		return rootView;
	}

}
