/*
 * Holds constants that a caller combines into one ContentResolver query on the Contacts table: a
 * selection, a sort order and a projection. isAvailable checks whether a column exists before
 * PROJECTION_WITH_DISPLAY_ORDER or DISPLAY_ORDER_COLUMN is used.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The contacts provider query of the older contacts screen: which contacts are listed (all, or
 * only those with a phone number), in which order (by the primary or the alternative sort key)
 * and which columns are read. Column 0 is the contact id, column 1 the display name, column 2 the
 * photo thumbnail's Uri; the projection with the display order adds the alternative display name
 * as column 3.
 */
public final class ContactsSettings {

	public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

	/** Every contact (no filter). */
	public static final String SELECTION_ALL = null;
	/** Only contacts with at least one phone number. */
	public static final String SELECTION_WITH_PHONES = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1";

	/**
	 * Passed as the query's sort order, which sorts ascending by that key.
	 */
	public static final String SORT_ORDER_PRIMARY = ContactsContract.Contacts.SORT_KEY_PRIMARY;
	public static final String SORT_ORDER_ALTERNATIVE = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

	/** The name in the alternative display order ("family name, given name"). */
	public static final String DISPLAY_ORDER_COLUMN = ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE;

	public static final String[] PROJECTION = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
	};

	/**
	 * Keeps the first three columns at the same indices as PROJECTION, so code that reads columns
	 * 0 to 2 works with either projection.
	 */
	public static final String[] PROJECTION_WITH_DISPLAY_ORDER = {
			ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
			ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
			DISPLAY_ORDER_COLUMN,
	};

	private ContactsSettings() {
	}

	/** Whether the device's contacts provider has the column {@code column} (older providers lack some). */
	public static boolean isAvailable(Context context, String column) {
		Cursor cursor = null;
		try {
			// No row matches; only the column check of the provider matters.
			cursor = context.getContentResolver().query(CONTENT_URI, new String[] {column},
					ContactsContract.Contacts._ID + " = ?", new String[] {"-1"}, null);
			// A provider that rejects the column throws, which is caught below; a null cursor also
			// counts as unavailable.
			return cursor != null;
		} catch (RuntimeException e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
