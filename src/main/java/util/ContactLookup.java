/*
 * Resolves addresses to contact names with one content-provider query per new address and a
 * thread-safe cache. getDisplayName checks the cache and queries only on a miss. It falls back to
 * the address and caches whatever it settles on.
 */
package util;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import logging.ErrorLogger;

/**
 * Finds the contact name of a phone number or e-mail address, with the query the messages picker
 * uses (a phone entry whose number equals the address, or an e-mail entry that is the address).
 * Answers are kept, so each address is looked up once per instance.
 */
public class ContactLookup {

	private final Context context;
	/**
	 * Never holds null: every stored name is either a row's name or the address itself.
	 */
	private final Map<String, String> names = new ConcurrentHashMap<>();

	public ContactLookup(Context context) {
		// Keeps the application context when there is one, rather than the passed-in context.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/** The display name of the address's contact; the address itself when no contact has it. */
	public String getDisplayName(String address) {
		if (address == null) {
			// Null is answered without caching, since ConcurrentHashMap rejects null keys.
			return "";
		}
		String name = names.get(address);
		if (name != null) {
			return name;
		}
		name = address;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.DISPLAY_NAME},
					"(PHONE_NUMBERS_EQUAL(" + ContactsContract.Data.DATA1 + ",?) AND " + ContactsContract.Data.MIMETYPE + "=?) OR ("
							+ ContactsContract.Data.DATA1 + "=? AND " + ContactsContract.Data.MIMETYPE + "=?)",
					new String[] {address, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
							address, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE},
					null);
			// Only the first matching row is read; a null name in that row keeps the address.
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			// A failed query is logged and the address is still cached below, so it is not retried
			// for this instance.
			ErrorLogger.log(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		names.put(address, name);
		return name;
	}
}
