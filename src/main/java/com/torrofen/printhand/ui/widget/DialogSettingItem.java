/*
 * Holds one settings row's title, preference key and default as fixed values. toString returns the
 * title so that an ArrayAdapter row shows it.
 */
package com.torrofen.printhand.ui.widget;

/**
 * One on/off row of the dialogs settings page: its text, the preference key it is stored under and
 * the value used while the key has never been saved.
 */
public class DialogSettingItem {

    private final String title;
    private final String key;
    private final boolean defaultValue;

    public DialogSettingItem(String title, String key, boolean defaultValue) {
        this.title = title;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String getTitle() {
        return title;
    }

    public String getKey() {
        return key;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        // ArrayAdapter rows show each item's toString, so the title is the row text.
        return title;
    }
}
