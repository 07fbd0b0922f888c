/*
 * Inflates the picker row layout into a Row frame, so the check icon can follow the row's
 * activated state, and fills its texts from a ConversationItem. Item ids are thread ids and
 * declared stable, which the list needs in order to track checked items by id across data changes.
 * The checked state comes from the ListView when that is the parent, otherwise from the item's own
 * flag.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hammermill.premium.R;

import java.util.List;

/**
 * The conversations of the older messages screen, in the messages picker's row
 * (list_item_messages_picker): the recipients' names, the latest message's snippet, the date with
 * the message count, and the check icon of a row the list has marked. Unread conversations show
 * their names in bold.
 */
public class ConversationAdapter extends ArrayAdapter<ConversationItem> {

	private final LayoutInflater inflater;

	/**
	 * Holds the picker's row. A list in multiple-choice mode marks its rows by activating them
	 * (the row's frame then shows its selected look); the check icon follows that state.
	 */
	private static class Row extends FrameLayout {
		View checkIcon;

		Row(Context context) {
			super(context);
		}

		@Override
		public void setActivated(boolean activated) {
			super.setActivated(activated);
			if (checkIcon != null) {
				// Gone rather than invisible when off, so it takes no space.
				checkIcon.setVisibility(activated ? View.VISIBLE : View.GONE);
			}
		}
	}

	public ConversationAdapter(Context context, List<ConversationItem> items) {
		super(context, 0, items);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).threadId;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are always Rows, as this adapter builds every view it returns.
		Row row = (Row) convertView;
		if (row == null) {
			row = new Row(getContext());
			// Attached into the row (true), so the layout's root becomes the frame's child.
			inflater.inflate(R.layout.list_item_messages_picker, row, true);
			row.checkIcon = row.findViewById(R.id.checkIcon);
			// The picker's row layout leaves its images to the code.
			((android.widget.ImageView) row.checkIcon).setImageResource(android.R.drawable.checkbox_on_background);
			((android.widget.ImageView) row.findViewById(R.id.thumb)).setImageResource(R.drawable.ic_contact);
		}
		ConversationItem item = getItem(position);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(item.recipientNames);
		// The typeface is set on every bind so a recycled bold row goes back to normal.
		title.setTypeface(null, item.isRead ? Typeface.NORMAL : Typeface.BOLD);
		((TextView) row.findViewById(R.id.body)).setText(item.snippet);
		((TextView) row.findViewById(R.id.date)).setText(getContext().getString(R.string.messages_conversation_summary, item.messageCount, item.date));
		boolean checked = parent instanceof ListView ? ((ListView) parent).isItemChecked(position) : item.checked;
		// Also shows or hides the check icon through Row.setActivated.
		row.setActivated(checked);
		return row;
	}
}
