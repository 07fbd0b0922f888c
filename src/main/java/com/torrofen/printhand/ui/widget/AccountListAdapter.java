/*
 * Builds each row in code as a horizontal layout holding a name label and a delete button, and
 * reuses a recycled row through those two children in that order. Only the last item is treated as
 * the add-account entry, so the list passed in has to end with it. The delete button removes the
 * item from the adapter's list and then sends the row's index from before the removal to the
 * handler.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The mail accounts of the older e-mail screen's account chooser: one row per account name, the
 * last row being "add account". With {@code deletable}, each account row has a delete button,
 * which drops the row and tells the handler (what 4, arg1 the row's index).
 */
public class AccountListAdapter extends ArrayAdapter<String> {

	private final Handler handler;
	private final boolean deletable;

	public AccountListAdapter(Context context, List<String> accounts, Handler handler, boolean deletable) {
		super(context, 0, accounts);
		this.handler = handler;
		this.deletable = deletable;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		LinearLayout row;
		TextView name;
		ImageButton delete;
		// A recycled row is recognised by its type alone; its child 0 is the label and child 1 the
		// button, as built below.
		if (convertView instanceof LinearLayout) {
			row = (LinearLayout) convertView;
			name = (TextView) row.getChildAt(0);
			delete = (ImageButton) row.getChildAt(1);
		} else {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			float density = context.getResources().getDisplayMetrics().density;
			// 16 dp converted to pixels, for example 32 px at density 2; the right side gets half
			// of it.
			int padding = Math.round(16 * density);
			row.setPadding(padding, 0, padding / 2, 0);
			row.setMinimumHeight(Math.round(48 * density));
			name = new TextView(context);
			name.setTextAppearance(android.R.style.TextAppearance_Medium);
			row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			delete = new ImageButton(context);
			delete.setImageResource(android.R.drawable.ic_menu_delete);
			delete.setBackground(null);
			// The row stays clickable as a whole.
			delete.setFocusable(false);
			row.addView(delete, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		name.setText(getItem(position));
		// For example, with three items, positions 0 and 1 are accounts and position 2 is the add
		// row.
		boolean isAccount = position < getCount() - 1;
		delete.setVisibility(deletable && isAccount ? View.VISIBLE : View.GONE);
		// The listener is set on every bind so a recycled button acts on its current position.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remove(getItem(position));
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(4, position, 0));
				}
			}
		});
		return row;
	}
}
