/*
 * Appends pages of Message2 objects handed in by the screen and draws each into the shared thread
 * row. setMessages accepts a page only if the list still has the size that page was loaded at.
 * getView starts the next load when the last row is drawn, reading the screen's upToDate,
 * loadThread and currentFolder fields to decide whether to ask.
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
import com.torrofen.printhand.ui.FragmentDetailsEmails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mailclient.Message2;

/**
 * The messages of the older e-mail screen's folder, newest first, each in the Gmail picker's row
 * (item_gmail_thread: sender, date, subject); unread ones in bold. A row's tag is {subject, sender,
 * date} (the screen opens tagged rows). Pages of older messages are appended as they load; showing
 * the last row asks for the next page while the folder has more.
 */
public class MessageListAdapter extends BaseAdapter {

	private final FragmentDetailsEmails owner;
	private final List<Message2> messages = new ArrayList<>();
	/** The message count the next page was last asked at, so each page is asked for once. */
	private int requestedAt = -1;

	public MessageListAdapter(FragmentDetailsEmails owner) {
		this.owner = owner;
	}

	/**
	 * Adds a page of messages loaded when {@code knownCount} were shown; a page loaded for a list
	 * that has changed since (cleared or grown) is dropped.
	 */
	public void setMessages(Message2[] page, int knownCount) {
		// A page loaded at knownCount 40 is added only if 40 messages are still listed. After
		// clear the size is 0, so a late page for the old list is dropped. A null page changes
		// nothing.
		if (page == null || knownCount != messages.size()) {
			return;
		}
		for (Message2 message : page) {
			messages.add(message);
		}
		notifyDataSetChanged();
	}

	public void clear() {
		messages.clear();
		requestedAt = -1;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Message2 getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gmail_thread, parent, false);
		Message2 message = messages.get(position);
		// A missing subject is shown, and tagged, as an empty string.
		String subject = message.getSubject() != null ? message.getSubject() : "";
		String from = message.getFromText();
		Date date = message.getDate();
		// Shows both date and time; a message without a date gets an empty text.
		String dateText = date != null ? DateUtils.formatDateTime(parent.getContext(), date.getTime(),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : "";
		((TextView) row.findViewById(R.id.from)).setText(from);
		((TextView) row.findViewById(R.id.date)).setText(dateText);
		TextView title = (TextView) row.findViewById(R.id.title);
		title.setText(subject);
		title.setTypeface(null, message.isSeen() ? Typeface.NORMAL : Typeface.BOLD);
		row.findViewById(R.id.snippet).setVisibility(View.GONE);
		// The tag holds the texts exactly as shown, so the screen can read them without the
		// Message2.
		row.setTag(new String[] {subject, from, dateText});
		// Asks at most once per list size, only while upToDate is false, no loadThread is running
		// and a folder is open. The current count goes with the request, so at 60 messages the
		// call passes 60.
		if (position == messages.size() - 1 && requestedAt != messages.size() && !owner.upToDate
				&& owner.loadThread == null && owner.currentFolder != null) {
			requestedAt = messages.size();
			owner.loadConversations(owner.currentFolder, messages.size());
		}
		return row;
	}
}
