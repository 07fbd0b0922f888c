/*
 * Builds the print-options dialog for a preview screen: all pages or a typed page range, an
 * odd/even choice, a copy count, reverse order and pages per sheet. The arguments from newInstance
 * supply the starting range text and decide whether the range and copy controls are enabled.
 * Typing in or tapping the range field selects the range radio, and leaving that radio hides the
 * keyboard. On OK the choices are read from the widgets and passed to applyPrintOptions on the
 * host, which must be a PreviewActivityBase.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.ui.PreviewActivityBase;
import com.hammermill.premium.R;

import logging.ErrorLogger;

public class DialogFragmentPages extends DialogFragment {

	/**
	 * Stores the starting range and the two enable flags in the fragment arguments, so they
	 * survive re-creation of the fragment; onCreateDialog reads them back under the same keys.
	 */
	public static DialogFragmentPages newInstance(String range, boolean printRangeEnabled, boolean copiesEnabled) {
        DialogFragmentPages dialogFragmentPages = new DialogFragmentPages();
        Bundle args = new Bundle();
        args.putString("range", range);
        args.putBoolean("print_range_enabled", printRangeEnabled);
        args.putBoolean("copies_enabled", copiesEnabled);
        dialogFragmentPages.setArguments(args);
        return dialogFragmentPages;
    }
			
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		
		final View view = inflater.inflate(R.layout.dialog_fragment_pages, null);
		
		String range = requireArguments().getString("range");
		boolean printRangeEnabled = requireArguments().getBoolean("print_range_enabled");
		boolean copiesEnabled = requireArguments().getBoolean("copies_enabled");
		
		final EditText pages = (EditText) view.findViewById(R.id.print_pages);
		
		final EditText copies = (EditText) view.findViewById(R.id.print_copies);
		// With no key listener and a null input type, the keyboard cannot edit the copies field,
		// so its text changes only through the plus and minus handlers below.
		copies.setKeyListener(null);
		copies.setInputType(InputType.TYPE_NULL);
		
		Button plus = (Button) view.findViewById(R.id.print_copies_plus);
		plus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts up to a cap of 10: 9 becomes 10, and 10 is written back unchanged. Text
				// that is not a number makes parseInt throw here, and nothing in this handler
				// catches it.
				int value = Integer.parseInt(copies.getText().toString());
				if (value < 10)
				++value;
				copies.setText(String.valueOf(value));
			}
		});
		
		Button minus = (Button) view.findViewById(R.id.print_copies_minus);
		minus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Counts down to a floor of 1: 2 becomes 1, and 1 is written back unchanged.
				int value = Integer.parseInt(copies.getText().toString());
				if (value > 1)
				--value;
				copies.setText(String.valueOf(value));
			}
		});
		
		copies.setEnabled(copiesEnabled);
		plus.setEnabled(copiesEnabled);
		minus.setEnabled(copiesEnabled);
		
		pages.setText(range);
		// Any key event in the range field, press or release, checks the range radio; returning
		// false leaves the key for the EditText, so typing still works.
		pages.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				RadioButton r = (RadioButton) view.findViewById(R.id.print_range);
				r.setChecked(true);
				return false;
			}
		});
		
		pages.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RadioButton r = (RadioButton) view.findViewById(R.id.print_range);
				r.setChecked(true);
			}
		});
		
		final RadioButton all = (RadioButton) view.findViewById(R.id.print_all);
		final RadioButton rangeRadioButton = (RadioButton) view.findViewById(R.id.print_range);

		final Spinner oddEven = (Spinner) view.findViewById(R.id.print_odd_even);
		// Spinner positions follow the order of the print_odd_even array, and the selected
		// position is passed to applyPrintOptions as a raw int, so reordering that array changes
		// what each value means.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(requireActivity(), R.array.print_odd_even, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oddEven.setAdapter(adapter);

		final CheckBox reverseOrder = (CheckBox) view.findViewById(R.id.reverse_order);
		
		final RadioGroup pagesPerSheet = (RadioGroup) view.findViewById(R.id.pages_per_sheet);
		
		// Focus the range field when selected, otherwise hide the keyboard
		rangeRadioButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					pages.requestFocus();
					pages.requestFocusFromTouch();
				} else {
					view.requestFocus();
					try {
						InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if(imm != null){
							imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch (Exception e){
						ErrorLogger.log(e);
					}
				}
			}
		});
		
		// This runs after the checked-change listener is attached, so checking the range radio
		// here already fires it and requests focus for the range field.
		if (TextUtils.isEmpty(range)) {
			all.setChecked(true);
		} else {
			rangeRadioButton.setChecked(true);
		}
		
		// Enabling is applied after the initial check, so a non-empty range with printRangeEnabled
		// false leaves the range radio checked but disabled.
		rangeRadioButton.setEnabled(printRangeEnabled);
		pages.setEnabled(printRangeEnabled);
        pages.setFocusable(printRangeEnabled);
        pages.setFocusableInTouchMode(printRangeEnabled);

		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
			.setTitle(getResources().getString(R.string.print_options))
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The range text is passed as typed, or empty when "all pages" is checked.
					PreviewActivityBase previewActivity = (PreviewActivityBase) requireActivity();
					// A non-numeric copies value throws inside this try. The error is logged and
					// applyPrintOptions is skipped, while the dialog still closes as usual for a
					// positive button.
					try {
						int copyCount = Integer.parseInt(copies.getText().toString());
						boolean reverse = reverseOrder.isChecked();
						int perSheet = 1;
						// Maps the checked radio id to a pages-per-sheet count. Any other id,
						// including -1 when nothing is checked, gives 1.
						switch (pagesPerSheet.getCheckedRadioButtonId()) {
							case R.id.pages_per_sheet_2:
								perSheet = 2;
								break;
								
							case R.id.pages_per_sheet_4:
								perSheet = 4;
								break;
								
							case R.id.pages_per_sheet_6:
								perSheet = 6;
								break;
								
							case R.id.pages_per_sheet_9:
								perSheet = 9;
								break;
								
							case R.id.pages_per_sheet_16:
								perSheet = 16;
								break;
								
							default:
								perSheet = 1;
								break;
						}
						if (previewActivity != null) {
							previewActivity.applyPrintOptions(all.isChecked() ? "" : pages.getText().toString(), oddEven.getSelectedItemPosition(), copyCount, reverse, perSheet);
						}
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		Dialog dialog = builder.create();

		Window window = dialog.getWindow();
		// Starts the window with the soft keyboard hidden, even though the range field may take
		// focus while the dialog is built.
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}
	
}
