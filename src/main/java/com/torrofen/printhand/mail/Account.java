/*
 * Holds one mail account's server and login settings and keeps them in the default
 * SharedPreferences under the account's uuid, as a JSON array of ten strings in a fixed order.
 * Loading reads the same positions back, and saving and loading must agree on that order.
 * Parcelling carries the same fields plus maxSize. openStore copies the connection fields into a
 * mailclient.Account and opens a MailStore from it.
 */
package com.torrofen.printhand.mail;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.ui.BaseActivity;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class Account implements Parcelable {
	private String username;
	private String password;
	private String host;
	private String folder;
	private String protocol;
	private String security;
	private String authType;
	private int maxSize;
	private String signature;
	/**
	 * The preference key for this account: a random UUID for new accounts, or the key passed in
	 * when loading. It never changes afterwards.
	 */
	private final String uuid;
	private String displayName;
	private String label;
	
	public Account() {
		uuid = UUID.randomUUID().toString();
		// 0x8000 is 32768. maxSize is not part of the preference array, so an account loaded from
		// preferences always gets this value, while a parcel carries the stored one.
		maxSize = 0x8000;
		folder = "INBOX";
	}
	
	/**
	 * A missing key yields "", which JSONArray rejects. The fallback then splits "" into a single
	 * empty element, so every field becomes "". Stored text that is not JSON is read as
	 * NUL-separated values at the same positions.
	 */
	public Account(BaseActivity activity, String key) {
		uuid = key;
		maxSize = 0x8000;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		String serialized = preferences.getString(key, "");
		JSONArray array;
		try {
			array = new JSONArray(serialized);
		} catch (JSONException e) {
			array = new JSONArray(Arrays.asList(serialized.split("\0")));				
		}
		
		// optString gives "" for any position beyond the array's end, so shorter stored arrays
		// still load.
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
		
	public void setUsername(final String username) {
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(final String password) {
		this.password = password;
	}
	
	public void setHost(final String host) {
		this.host = host;
	}
	
	public MailStore openStore() throws MessagingException {
		return MailStore.open(toMailclientAccount());
	}

	/** The same server settings as the e-mail screens' account, which mail stores are opened for. */
	private mailclient.Account toMailclientAccount() {
		// Only connection and naming fields are copied; folder, authType, signature and maxSize
		// are not passed on.
		mailclient.Account account = new mailclient.Account();
		account.setUsername(username);
		account.setPassword(password);
		account.setHost(host);
		account.setProtocol(protocol);
		account.setSecurity(security);
		account.setDisplayName(displayName);
		account.setLabel(label);
		return account;
	}

	public String getId() {
		return uuid;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setSecurity(String security) {
		this.security = security;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void saveToPreferences(BaseActivity activity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		
		// Positions 0 to 9 must match the indices read in the preference-loading constructor.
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
		
		editor.putString(uuid, array.toString());
		// commit writes synchronously, so the entry is stored before this method returns.
		editor.commit();
	}

	/**
	 * key is the value returned by getId of the account to delete.
	 */
	public static void removeFromPreferences(BaseActivity activity, String key) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(key);
		editor.commit();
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

	/**
	 * Reads uuid first and maxSize last, in the same order as writeToParcel.
	 */
	public Account(Parcel source) {
		uuid = source.readString();
		username = source.readString();
		password = source.readString();
		host = source.readString();
		folder = source.readString();
		protocol = source.readString();
		security = source.readString();
		authType = source.readString();
		signature = source.readString();
		displayName = source.readString();
		label = source.readString();
		maxSize = source.readInt();
	}
	
	@Override
	public int describeContents() {
		return 0;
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
		dest.writeInt(maxSize);
	}



}
