/*
 * A plain data holder with public fields, read by ConversationAdapter; it writes every field to a
 * Parcel and reads them back in the same order through CREATOR.
 */
package com.torrofen.printhand.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS/MMS conversation of the older messages screen: its thread id, the recipients' addresses
 * (';' delimited) and display names, the snippet of its latest message, the formatted date, its
 * message count and state. Parcelable, so the chosen conversations travel in an intent.
 */
public class ConversationItem implements Parcelable {

	public long threadId;
	public String recipientIds;
	public String recipientNames;
	public String snippet;
	public String date;
	/** The date of the latest message, in milliseconds. */
	public long dateMillis;
	public int messageCount;
	public boolean isRead;
	public boolean hasError;
	public boolean checked;

	public ConversationItem() {
	}

	/**
	 * Reads have to follow exactly the order writeToParcel writes: long, four strings, long, int,
	 * then three booleans as ints; any mismatch shifts every later field.
	 */
	protected ConversationItem(Parcel in) {
		threadId = in.readLong();
		recipientIds = in.readString();
		recipientNames = in.readString();
		snippet = in.readString();
		date = in.readString();
		dateMillis = in.readLong();
		messageCount = in.readInt();
		isRead = in.readInt() != 0;
		hasError = in.readInt() != 0;
		checked = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(threadId);
		dest.writeString(recipientIds);
		dest.writeString(recipientNames);
		dest.writeString(snippet);
		dest.writeString(date);
		dest.writeLong(dateMillis);
		dest.writeInt(messageCount);
		// Booleans go as ints, 1 for true, since they are read back as non-zero tests.
		dest.writeInt(isRead ? 1 : 0);
		dest.writeInt(hasError ? 1 : 0);
		dest.writeInt(checked ? 1 : 0);
	}

	@Override
	public int describeContents() {
		// No file descriptors among the fields, so no special contents.
		return 0;
	}

	public static final Creator<ConversationItem> CREATOR = new Creator<ConversationItem>() {
		@Override
		public ConversationItem createFromParcel(Parcel in) {
			return new ConversationItem(in);
		}

		@Override
		public ConversationItem[] newArray(int size) {
			return new ConversationItem[size];
		}
	};
}
