/*
 * Builds a wizard step and wires its next and back buttons, choosing between two layouts by
 * whether the app config reports remote printing as available. If it is, next reads two radio
 * buttons and either pops back to the test print step or pops the connection step and opens the
 * cloud account step. If not, the options are hidden, the text is replaced and next pops back to
 * the cloud account step.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.App;
import com.hammermill.premium.R;

public class FragmentWizardWrongPrint extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);
		
		stepText.setText("#4.3.3");

		if (((App) requireContext().getApplicationContext()).getAppConfig().isRemoteAvailable()) {
			final RadioButton changeDriverButton = (RadioButton) rootView.findViewById(R.id.change_driver);
			final RadioButton shareCloudButton = (RadioButton) rootView.findViewById(R.id.share_with_google_cloud);

			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (changeDriverButton.isChecked()) {
						// Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the named entry
						// is popped along with everything above it.
						getParentFragmentManager().popBackStack("test_print", 1);
					} else if (shareCloudButton.isChecked()) {
						getParentFragmentManager().popBackStack("connection", 1);
						activity.showWizard("google_cloud_acc");
					} else {
						Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
					}
				}

			});
		} else {
			TextView wizard_text = (TextView) rootView.findViewById(R.id.wizard_text);
			wizard_text.setText(getResources().getString(R.string.test_print_wrong_and_remote_printing_description_text));
			
			// With the radio group hidden there is only one path, so this branch checks no option.
			rootView.findViewById(R.id.wizard_radiogroup).setVisibility(View.GONE);
			
			nextButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getParentFragmentManager().popBackStack("google_cloud_acc", 1);
				}

			});
		}
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitWizard();
			}

		});

		return rootView;
	}

}
