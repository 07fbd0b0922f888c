/*
 * Saves and loads rendering option values in the default shared preferences, under
 * "rendering_option_" followed by the option key. The key does not include the source path, so all
 * documents share one stored value per option. setContext must come before any save or load. Only
 * the source path goes into a parcel, so a copy rebuilt from one needs its context set again.
 */
package com.torrofen.printhand.preview.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.torrofen.printhand.rendering.options.IOptionsManager;
import com.torrofen.printhand.rendering.options.Option;

/**
 * Keeps the rendering options' values in the default preferences, one entry per option key, so a
 * choice made for one document is the starting value for the next.
 */
public class OptionsManager implements IOptionsManager {

	private static final String PREFIX = "rendering_option_";

	private final String sourcePath;
	private Context context;

	public OptionsManager(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void saveOption(Option option) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		String value = option.getSelectedValue();
		// A null choice removes the entry, so loadOptionValue then returns null, as if the option
		// had never been chosen.
		if (value == null) {
			editor.remove(PREFIX + option.getKey());
		} else {
			editor.putString(PREFIX + option.getKey(), value);
		}
		// apply writes to disk in the background, and a load right afterwards still sees the value
		// through the in-memory preferences.
		editor.apply();
	}

	@Override
	public String loadOptionValue(Option option) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREFIX + option.getKey(), null);
	}

	public String getSourcePath() {
		return sourcePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sourcePath);
	}

	public static final Parcelable.Creator<OptionsManager> CREATOR = new Parcelable.Creator<OptionsManager>() {
		@Override
		public OptionsManager createFromParcel(Parcel in) {
			return new OptionsManager(in.readString());
		}

		@Override
		public OptionsManager[] newArray(int size) {
			return new OptionsManager[size];
		}
	};
}
