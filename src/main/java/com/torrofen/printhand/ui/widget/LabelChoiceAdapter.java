/*
 * Keeps label names in ArrayAdapter storage but draws them with its own row layout, filling only
 * that layout's title text with each name. super gets resource 0 because getView inflates
 * item_gmail_label itself.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.hammermill.premium.R;

import java.util.List;

/**
 * The label (or mail folder) names of the older Gmail and e-mail screens' label chooser, each in
 * the Gmail picker's label row (item_gmail_label: a folder icon and the name).
 */
public class LabelChoiceAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;

	public LabelChoiceAdapter(Context context, List<String> labels) {
		super(context, 0, labels);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its title text is replaced.
		View row = convertView != null ? convertView : inflater.inflate(R.layout.item_gmail_label, parent, false);
		((TextView) row.findViewById(R.id.title)).setText(getItem(position));
		return row;
	}
}
