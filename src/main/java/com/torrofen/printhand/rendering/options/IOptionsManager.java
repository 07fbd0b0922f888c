/*
 * Declares how rendering option values persist. Callers call setContext after unparcelling, before
 * saving or loading, and treat a null load as no stored value.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcelable;

/**
 * Stores the values of a renderer's options between sessions. It travels with the renderer in a
 * parcel, so it holds no context until setContext is called.
 */
public interface IOptionsManager extends Parcelable {

	void setContext(Context context);

	/** Stores the option's selected value. */
	void saveOption(Option option);

	/** @return the stored value of the option, or null when none is stored */
	String loadOptionValue(Option option);
}
