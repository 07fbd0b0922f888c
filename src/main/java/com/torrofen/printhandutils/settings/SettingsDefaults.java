package com.torrofen.printhandutils.settings;

/** Gives the default of an advanced setting; a host app may change the engine's defaults. */
public interface SettingsDefaults {

	/**
	 * @param key the setting
	 * @param defaultValue the engine's own default
	 * @return the default to use
	 */
	Object getDefault(String key, Object defaultValue);
}
