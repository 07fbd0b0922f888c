/*
 * Puts one horizontal LinearLayout inside a HorizontalScrollView and fills it with every adapter
 * view at once, so no views are recycled while scrolling. Checked positions live in a
 * SparseBooleanArray that survives adapter changes: setAdapter trims it to the new item count, and
 * refreshChecked copies it onto the children after every change. A tap updates the checks first
 * and then calls the item click listener.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A row of item views from a ListAdapter that scrolls sideways (the V2 preview's page list). Items
 * can be checked (ChoiceMode.MULTIPLE: a tap toggles the item, then the item click listener runs);
 * the views of a previous adapter go to the recycler listener when the adapter is replaced.
 */
public class HorizontalListView extends HorizontalScrollView {

	public enum ChoiceMode {
		NONE,
		SINGLE,
		MULTIPLE
	}

	/** Told about each item view the list lets go of. */
	public interface RecyclerListener {
		void onViewRecycled(View view);
	}

	private final LinearLayout row;
	private ListAdapter adapter;
	private ChoiceMode choiceMode = ChoiceMode.NONE;
	/**
	 * Keys are adapter positions, which match child indexes in row because items are added in
	 * adapter order.
	 */
	private final SparseBooleanArray checked = new SparseBooleanArray();
	private AdapterView.OnItemClickListener itemClickListener;
	private RecyclerListener recyclerListener;

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		// The row wraps its content width so that it can grow past the visible width and scroll.
		addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setChoiceMode(ChoiceMode mode) {
		choiceMode = mode;
		// Switching to SINGLE or MULTIPLE keeps the existing checks; only NONE clears them.
		if (mode == ChoiceMode.NONE) {
			checked.clear();
			refreshChecked();
		}
	}

	/** The listener gets no AdapterView (null parent): this list is not one. */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setRecyclerListener(RecyclerListener listener) {
		recyclerListener = listener;
	}

	/** The checked items by position (multiple or single choice). */
	public SparseBooleanArray getCheckedItemPositions() {
		// Returns a clone, so callers cannot change the list's checks through the returned array.
		return checked.clone();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/** Shows the adapter's items; the views shown before go to the recycler listener. */
	public void setAdapter(ListAdapter adapter) {
		// The listener hears about each old view before removeAllViews detaches it.
		for (int i = 0; i < row.getChildCount(); i++) {
			if (recyclerListener != null) {
				recyclerListener.onViewRecycled(row.getChildAt(i));
			}
		}
		row.removeAllViews();
		this.adapter = adapter;
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			// No convertView is passed, so the adapter creates every item view anew.
			final View item = adapter.getView(i, null, row);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onItemTapped(item, position);
				}
			});
			row.addView(item);
		}
		// Checked positions past the new end are dropped.
		for (int i = checked.size() - 1; i >= 0; i--) {
			if (checked.keyAt(i) >= adapter.getCount()) {
				checked.removeAt(i);
			}
		}
		refreshChecked();
	}

	private void onItemTapped(View item, int position) {
		if (choiceMode == ChoiceMode.MULTIPLE) {
			// A position never checked reads false, so the first tap checks it. In NONE the checks
			// stay as they are, but the listener still runs.
			checked.put(position, !checked.get(position));
		} else if (choiceMode == ChoiceMode.SINGLE) {
			checked.clear();
			checked.put(position, true);
		}
		refreshChecked();
		if (itemClickListener != null) {
			itemClickListener.onItemClick(null, item, position, adapter.getItemId(position));
		}
	}

	private void refreshChecked() {
		for (int i = 0; i < row.getChildCount(); i++) {
			View child = row.getChildAt(i);
			if (child instanceof Checkable) {
				((Checkable) child).setChecked(checked.get(i));
			} else {
				// Views that are not Checkable show the check through their activated state.
				child.setActivated(checked.get(i));
			}
		}
	}

	/** Public, so the screen can keep the scroll position while it replaces the adapter. */
	@Override
	public Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		super.onRestoreInstanceState(state);
	}
}
