/*
 * Keeps thread summaries in the order they arrive and draws each into a recycled or freshly
 * inflated row. The screen fills it through addItem and clearItems. getView also triggers paging:
 * it calls the screen's loadConversations when the last row is drawn, and requestedAt stops a
 * redrawn last row from asking for the same page again.
 */
package com.torrofen.printhand.ui.widget;

import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hammermill.premium.R;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.FragmentDetailsGmail;

import java.util.ArrayList;
import java.util.List;

/**
 * The Gmail threads of the older Gmail screen, each in the Gmail picker's thread row
 * (item_gmail_thread): the senders (with the message count when there are several), the date and
 * the subject; unread threads in bold. Rows carry their thread as tag (the screen opens tagged rows
 * only). Showing the last row asks the screen for the next page when Gmail has more.
 */
public class EmailListAdapter extends BaseAdapter {

	private final FragmentDetailsGmail owner;
	private final List<Gmail.ThreadSummary> items = new ArrayList<>();
	/** The item count the next page was last asked at, so each page is asked for once. */
	private int requestedAt = -1;

	public EmailListAdapter(FragmentDetailsGmail owner) {
		this.owner = owner;
	}

	public void addItem(Gmail.ThreadSummary summary) {
		items.add(summary);
		notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		requestedAt = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gmail_thread, parent, false);
		Gmail.ThreadSummary summary = items.get(position);
		TextView from = (TextView) row.findViewById(R.id.from);
		// A single message shows the senders alone; a thread of three messages shows the senders
		// followed by " (3)".
		from.setText(summary.messageCount > 1 ? summary.senders + " (" + summary.messageCount + ")" : summary.senders);
		((TextView) row.findViewById(R.id.date)).setText(summary.date != null
				? DateUtils.formatDateTime(parent.getContext(), summary.date.getTime(), 0) : "");
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(summary.subject);
		title.setTypeface(null, summary.unread ? Typeface.BOLD : Typeface.NORMAL);
		// The shared row layout has a snippet line that threads never fill here, so it is hidden
		// on every bind.
		row.findViewById(R.id.snippet).setVisibility(View.GONE);
		// The tag is set on every bind, so a recycled row never keeps the thread it showed before.
		row.setTag(summary);
		// Asks only when the last row is bound, the count differs from the one last asked at, and
		// the screen reports a connection. For example, at 20 threads requestedAt becomes 20, and
		// the next request waits until the list has another size. clearItems resets it to -1 so
		// that a new list can page again.
		if (position == items.size() - 1 && requestedAt != items.size() && owner.isConnected()) {
			requestedAt = items.size();
			owner.loadConversations();
		}
		return row;
	}
}
