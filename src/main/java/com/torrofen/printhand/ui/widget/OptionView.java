/*
 * A row view showing a name and an optional value, inflated from the printer_parameter layout into
 * this LinearLayout. Each constructor builds the same row from a different source: XML attributes,
 * a plain name and value, a name-value pair, or a printer option formatted by OptionFormatter.
 * setName and setValue change the texts later. A null value hides the value view entirely.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hammermill.premium.R;

import com.torrofen.printservice.Option;

import util.NameValuePair;
import util.OptionFormatter;

public class OptionView extends LinearLayout {
	/**
	 * Both views are looked up in the inflated layout by every constructor, so setName and
	 * setValue rely on printer_parameter containing item_name and item_value.
	 */
	TextView nameView;
	TextView valueView;

	public OptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the XML constructor makes the row focusable.
		setFocusable(true);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.OptionView, 0, 0);
		// Index 0 is the first attribute in R.styleable.OptionView and is taken as the row
		// name; null if the XML does not set it.
		String name = a.getString(0);
		Resources res = getResources();

		setBackgroundResource(R.drawable.dashboard_button_bg);
		// getDimension returns pixels as a float; the cast drops the fraction, e.g. 48.5 becomes
		// 48.
		setMinimumHeight((int) res.getDimension(R.dimen.simple_list_item_height));

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this view as the root attaches the layout's views as children, which is
		// why findViewById below finds them.
		layoutInflater.inflate(R.layout.printer_parameter, this);
		nameView = (TextView) findViewById(R.id.item_name);
		// setValue is not called here, so the value view keeps whatever the layout gives it until
		// a caller sets a value.
		nameView.setText(name);
		valueView = (TextView) findViewById(R.id.item_value);

		// Recycled only after the name has been read; the TypedArray must not be used afterwards.
		a.recycle();
	}

	public OptionView(Context context, String name, String value) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.printer_parameter, this);

		setBackgroundResource(R.drawable.dashboard_button_bg);

		Resources res = getResources();
		setMinimumHeight((int) res.getDimension(R.dimen.simple_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		valueView = (TextView) findViewById(R.id.item_value);
		// A null value hides the value view from the start.
		setValue(value);
	}

	public OptionView(Context context, NameValuePair item) {
		super(context);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.printer_parameter, this);

		setBackgroundResource(R.drawable.dashboard_button_bg);

		Resources res = getResources();
		setMinimumHeight((int) res.getDimension(R.dimen.simple_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(item.getName());
		valueView = (TextView) findViewById(R.id.item_value);
		setValue(item.getValueLabel());
	}

	public OptionView(Context context, Option option) {
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.printer_parameter, this);

		setBackgroundResource(R.drawable.dashboard_button_bg);

		Resources res = getResources();
		setMinimumHeight((int) res.getDimension(R.dimen.simple_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		// Both the name and the option's value are passed through OptionFormatter with the context
		// rather than shown raw.
		nameView.setText(OptionFormatter.formatName(context, option));
		valueView = (TextView) findViewById(R.id.item_value);
		setValue(OptionFormatter.formatValue(context, option.getValue()));
	}

	public void setName(String p_name){
		nameView.setText(p_name);
	}

	public void setValue(String p_value){
		// GONE rather than INVISIBLE, so a row without a value keeps no space for it. An empty
		// string still counts as a value and keeps the view visible.
		valueView.setVisibility(p_value == null ? GONE : VISIBLE);
		valueView.setText(p_value);
	}

}
