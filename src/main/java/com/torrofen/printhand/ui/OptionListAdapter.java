/*
 * Lists the attributes of one paper group, such as its sizes, as check rows for
 * PrinterOptionsFragment's single-choice dialog. Positions are indices into paperGroup.sizes,
 * which the dialog's click handler reads to take the chosen attribute.
 */
package com.torrofen.printhand.ui;

import options.AttributeSet2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.util2.PrinterLabelsKt;

import widget.CheckRowView;

class OptionListAdapter extends BaseAdapter {
	
	final PrinterOptionsFragment fragment;
	final PrintPreviewActivity.PaperGroup paperGroup;
	
	OptionListAdapter(PrinterOptionsFragment fragment, PrintPreviewActivity.PaperGroup paperGroup) {
		this.fragment = fragment;
		this.paperGroup = paperGroup;
	}
	
	@Override public int getCount() {
		return paperGroup.sizes.size();
	}
	
	@Override public Object getItem(int position) {
		return paperGroup.sizes.get(position);
	}
	
	@Override public long getItemId(int position) {
		return position;
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		CheckRowView view;
		if (convertView instanceof CheckRowView) {
			view = (CheckRowView) convertView;
		} else {
			view = new CheckRowView(fragment.requireContext());
		}
		// The list is cast element by element, so it must hold AttributeSet2.Attribute objects.
		AttributeSet2.Attribute attribute = (AttributeSet2.Attribute) paperGroup.sizes.get(position);
		view.setName(PrinterLabelsKt.getOptionLabel(attribute, fragment.requireContext()));
		// The check mark uses reference identity, so only the very object stored in
		// paperGroup.paper is marked, not an equal copy.
		view.setChecked(attribute == paperGroup.paper);
		return view;
	}
	
}
