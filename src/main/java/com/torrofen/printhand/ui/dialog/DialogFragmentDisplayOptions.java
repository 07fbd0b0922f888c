/*
 * Edits the contact list's display options (an only-with-phones checkbox, a sort order and a
 * display order) and applies them to a parent contacts fragment. newInstance stores the parent
 * fragment id and the current values. A negative sortOrder or displayOrder hides that whole
 * section. Each order choice is a radio button built from a string array and tagged with its
 * index. On OK the checked tags are read back, -1 is sent for each hidden section, and
 * FragmentDetailsContacts.applyDisplayOptions receives the checkbox state and both indexes.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.FragmentDetailsContacts;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import util.AccessUtils;

public class DialogFragmentDisplayOptions extends DialogFragment {

	/**
	 * Any negative sortOrder or displayOrder hides that group, and -1 is then returned to the
	 * parent for it.
	 */
	public static DialogFragmentDisplayOptions newInstance(int id, boolean withPhones, int sortOrder, int displayOrder) {
		DialogFragmentDisplayOptions dialogFragment = new DialogFragmentDisplayOptions();
		Bundle bundle = new Bundle();
		bundle.putInt("parent_id", id);
		bundle.putBoolean("with_phones", withPhones);
		bundle.putInt("sort_order", sortOrder);
		bundle.putInt("display_order", displayOrder);
		dialogFragment.setArguments(bundle);		
		return dialogFragment;
	}
	
	/**
	 * RadioGroup assigns a generated id to each added button, and the OK handler relies on that id
	 * through getCheckedRadioButtonId.
	 */
	private RadioButton createRadioButton(HostActivity activity) {
		return new RadioButton(activity, null);
	}
	
	private View rootView;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final HostActivity activity = (HostActivity) getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        rootView = inflater.inflate(R.layout.dialog_fragment_display_options, null);
        
		boolean withPhones = getArguments().getBoolean("with_phones");
		int sortOrder = getArguments().getInt("sort_order");
		int displayOrder = getArguments().getInt("display_order");
		
		final CheckBox phonesBox = (CheckBox) rootView.findViewById(R.id.check_box_with_phones);
		phonesBox.setText(R.string.only_contacts_with_phones);
		phonesBox.setChecked(withPhones);
		// When the checkbox is hidden it is still read on OK, so the withPhones value passed in
		// goes back to the parent unchanged.
		if (AccessUtils.shouldHidePhonesFilter()) {
			rootView.findViewById(R.id.textview_with_phones).setVisibility(View.GONE);
			phonesBox.setVisibility(View.GONE);
		}

		String[] orders;
		RadioButton radioButton; 
		final RadioGroup sortGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_sort_order);
		// A negative value hides both the label and the group and builds no buttons for them.
		if (sortOrder < 0) {
			rootView.findViewById(R.id.textview_sort_order).setVisibility(View.GONE);
			sortGroup.setVisibility(View.GONE);
		} else {
			orders = activity.getResources().getStringArray(R.array.sort_order);
			for (int a = 0; a < orders.length; a++) {
				radioButton = createRadioButton(activity);
				radioButton.setText(orders[a]);
				// The tag is the entry's index in sort_order, and it is the value sent back:
				// picking the second entry sends 1.
				radioButton.setTag(a);
				sortGroup.addView(radioButton);
				// Only the button at the current index ends up checked; an index past the end of
				// the array leaves none checked.
				radioButton.setChecked(a == sortOrder);
			}
		}
		
		final RadioGroup displayGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_display_order);
		if (displayOrder < 0) {
			rootView.findViewById(R.id.textview_display_order).setVisibility(View.GONE);
			displayGroup.setVisibility(View.GONE);
		} else {
			orders = activity.getResources().getStringArray(R.array.display_order);
			for (int a = 0; a < orders.length; a++) {
				radioButton = createRadioButton(activity);
				radioButton.setText(orders[a]);
				radioButton.setTag(a);
				displayGroup.addView(radioButton);
				radioButton.setChecked(a == displayOrder);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity) 
			.setTitle(getResources().getString(R.string.choose))
			.setView(rootView)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// The parent is located by the fragment id stored in newInstance and must be a
					// FragmentDetailsContacts.
					FragmentDetailsContacts fragmentDetailsContacts = (FragmentDetailsContacts) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));	
					
					boolean checkboxValue = phonesBox.isChecked();
					
					int sort = -1;
					// Whether a sort value is expected is decided from the original argument, not
					// from the group's visibility; otherwise sort stays -1.
					if (getArguments().getInt("sort_order") >= 0) {
						int sortId = sortGroup.getCheckedRadioButtonId();
						sort =  (Integer) ((RadioButton) sortGroup.findViewById(sortId)).getTag();
					}
					
					int display = -1;
					// Same rule as for sorting: display is read only when the caller supplied a
					// non-negative display order, and stays -1 otherwise.
					if (getArguments().getInt("display_order") >= 0) {
						int disId = displayGroup.getCheckedRadioButtonId();
						display =  (Integer) ((RadioButton) displayGroup.findViewById(disId)).getTag();
					}
						
					fragmentDetailsContacts.applyDisplayOptions(checkboxValue, sort, display);
					dialog.cancel();
	            }
	        })
	        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int id) {
	                dialog.cancel();
	            }
	        });

		return builder.create();		
		
	}
	
}
