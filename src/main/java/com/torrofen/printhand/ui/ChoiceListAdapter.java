/*
 * Lists the allowed values of one option setting as check rows for PrinterOptionsFragment's
 * single-choice dialog. The current value is checked, and values found in the fragment's disabled
 * list are drawn and reported as disabled, so the dialog list ignores taps on them. Positions
 * match indices into setting.getValues(), which the dialog's click handler uses to read the chosen
 * value.
 */
package com.torrofen.printhand.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.util2.SettingTextKt;

import print.layout.BasePrintDocument;

import widget.CheckRowView;

class ChoiceListAdapter extends BaseAdapter {
	
	final PrinterOptionsFragment fragment;
	final BasePrintDocument.OptionSetting setting;
	
	ChoiceListAdapter(PrinterOptionsFragment fragment, BasePrintDocument.OptionSetting setting) {
		this.fragment = fragment;
		this.setting = setting;
	}
	
	@Override public int getCount() {
		return setting.getValues().length;
	}
	
	@Override public Object getItem(int position) {
		return setting.getValues()[position];
	}
	
	@Override public long getItemId(int position) {
		return position;
	}
	
	@Override public boolean isEnabled(int position) {
		// The disabled list is rebuilt by each updateViews from the chosen paper size.
		return !PrinterOptionsFragment.getDisabledItems(fragment).contains(setting.getValues()[position]);
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		CheckRowView view;
		// Reuses a recycled row when possible; every field is reset below, so no earlier row state
		// leaks.
		if (convertView instanceof CheckRowView) {
			view = (CheckRowView) convertView;
		} else {
			view = new CheckRowView(fragment.requireContext());
		}
		view.setName(SettingTextKt.getOptionLabel(setting, position, fragment.requireContext()));
		view.setChecked(setting.getValues()[position].equals(setting.getValue()));
		view.setEnabled(isEnabled(position));
		return view;
	}
	
}
