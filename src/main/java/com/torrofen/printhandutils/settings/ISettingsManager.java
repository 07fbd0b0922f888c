/*
 * Declares the contract for keyed settings: reading int and string values, writing booleans,
 * removing keys and listing settings by group, with nested types for one setting, a choice with
 * value and label, a value type and a display group. Callers can use getIntSetting and
 * getStringSetting directly or go through the getInt and getString shorthands.
 */
package com.torrofen.printhandutils.settings;

import java.util.Collection;
import java.util.List;

public interface ISettingsManager {
    
    String getStringSetting(String key);
    void removeSetting(String key);
    
    public interface Setting {
    	public void setValue(Object value);
    	public Object getValue();
    	public String getName();
    	public Choice getChoice();
    	public SettingType getType();
    	public Object getDefaultValue();
    	public void save();
    	public String getTitle();
    	public boolean isModified();
    	public List<Object> getEnumValues();
    	public void setDefaultValue(Object value);
    	public void reset();
    	public void setBooleanValue(boolean value);
    	public String getKey();
    }
    
    public interface Choice {
    	public String getValue();
    	public String getLabel();
    }
    
    public enum SettingType {
    	INTEGER,
    	STRING,
    	FLOAT,
    	BOOLEAN,
    	STRING_ENUM
    }
    
    public Collection<Setting> getSettings(String group);
    public Choice[] getAllChoices();
    public int getIntSetting(String key);
    public void setBooleanSetting(String key, boolean value);

    /**
     * Both defaults forward unchanged, so an implementation only has to supply getIntSetting and
     * getStringSetting.
     */
    default int getInt(String key) {
        return getIntSetting(key);
    }

    default String getString(String key) {
        return getStringSetting(key);
    }

    /** A group the settings are shown in. */
    public interface Category {
        String getId();
        String getTitle();
    }

}
