/*
 * The Context constructor reads back, position by position, the array attach writes, so both must
 * keep the same order; the Parcel constructor and writeToParcel must likewise match. The mail
 * store is opened lazily and kept for the life of each object. host may carry a port, which
 * getHost and getPort split apart.
 */
package mailclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A mail account of the older e-mail screens: the server's protocol ("imap" or "pop3"), address
 * ("host" or "host:port"), security ("ssl", "starttls" or "none") and the user's name and
 * password. Accounts are kept in the default shared preferences under their uuid, as the JSON
 * array of ten strings com.torrofen.printhand.mail.Account keeps (user, password, host, folder,
 * protocol, security, auth type, signature, display name, label), so both read the same accounts.
 */
public class Account implements Parcelable {

	private final String uuid;
	private String username = "";
	private String password = "";
	private String host = "";
	private String folder = "INBOX";
	private String protocol = "imap";
	private String security = "ssl";
	private String authType = "";
	private String signature = "";
	private String displayName = "";
	private String label = "";

	/**
	 * Transient and not parcelled: a copy made from a Parcel opens its own store on first use.
	 */
	private transient MailStore store;

	public Account() {
		// A fresh random uuid is the key attach will store under.
		uuid = UUID.randomUUID().toString();
	}

	/** The account stored under {@code uuid}; empty fields when there is none. */
	public Account(Context context, String uuid) {
		this.uuid = uuid;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// A missing entry reads as an empty string, which is not JSON and falls through to the
		// split below.
		String serialized = preferences.getString(uuid, "");
		JSONArray array;
		try {
			array = new JSONArray(serialized);
		} catch (JSONException e) {
			// A stored value that is not JSON is read as the same ten fields separated by NUL
			// characters.
			array = new JSONArray(Arrays.asList(serialized.split("\0")));
		}
		// optString gives an empty string for any missing position. A missing or short record
		// therefore leaves those fields empty, overriding field defaults such as INBOX and imap.
		username = array.optString(0);
		password = array.optString(1);
		host = array.optString(2);
		folder = array.optString(3);
		protocol = array.optString(4);
		security = array.optString(5);
		authType = array.optString(6);
		signature = array.optString(7);
		displayName = array.optString(8);
		label = array.optString(9);
	}

	/** Stores the account (under its uuid), so that it can be opened again by uuid. */
	public void attach(Context context) {
		JSONArray array = new JSONArray();
		array.put(username);
		array.put(password);
		array.put(host);
		array.put(folder);
		array.put(protocol);
		array.put(security);
		array.put(authType);
		array.put(signature);
		array.put(displayName);
		array.put(label);
		// commit writes synchronously, so the account can be opened by uuid as soon as this
		// returns.
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
				.putString(uuid, array.toString()).commit();
	}

	/** Forgets the account stored under {@code uuid}. */
	public static void deleteAccount(Context context, String uuid) {
		PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(uuid).commit();
	}

	public String getUuid() {
		return uuid;
	}

	/** The account's name for the user: its label, else its display name, else the user name. */
	public String getDescription() {
		// The null checks cover values set through the setters or read from a Parcel.
		if (label != null && label.length() > 0) {
			return label;
		}
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}
		return username;
	}

	/** The account's mail store (connected on first use; kept while the account lives). */
	public synchronized MailStore getStore() throws MessagingException {
		// Because the method is synchronized, concurrent callers share one store for this object.
		if (store == null) {
			store = MailStore.open(this);
		}
		return store;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The server's host name, without the port. */
	public String getHost() {
		// Only a single colon splits the text: server:993 gives server, while :993 (colon first)
		// and IPv6 text with several colons come back whole.
		int colon = host != null ? host.lastIndexOf(':') : -1;
		return colon > 0 && host.indexOf(':') == colon ? host.substring(0, colon) : host;
	}

	/** The server's port; -1 (the protocol's default) when the address names none. */
	public int getPort() {
		int colon = host != null ? host.lastIndexOf(':') : -1;
		if (colon > 0 && host.indexOf(':') == colon) {
			try {
				// server:993 gives 993, and a non-numeric port such as server:abc gives -1.
				return Integer.parseInt(host.substring(colon + 1));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}

	/** "host" or "host:port". */
	public void setHost(String host) {
		this.host = host;
	}

	public String getFolder() {
		return folder;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSecurity() {
		return security;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	protected Account(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them; changing one order
		// without the other shifts every later field.
		uuid = in.readString();
		username = in.readString();
		password = in.readString();
		host = in.readString();
		folder = in.readString();
		protocol = in.readString();
		security = in.readString();
		authType = in.readString();
		signature = in.readString();
		displayName = in.readString();
		label = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(host);
		dest.writeString(folder);
		dest.writeString(protocol);
		dest.writeString(security);
		dest.writeString(authType);
		dest.writeString(signature);
		dest.writeString(displayName);
		dest.writeString(label);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Account> CREATOR = new Creator<Account>() {
		@Override
		public Account createFromParcel(Parcel in) {
			return new Account(in);
		}

		@Override
		public Account[] newArray(int size) {
			return new Account[size];
		}
	};
}
