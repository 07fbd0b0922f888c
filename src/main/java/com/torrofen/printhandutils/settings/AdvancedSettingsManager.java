/*
 * Keeps an ordered, keyed set of advanced settings in memory and mirrors the user's values to an
 * XML file. Each setting has a type, a category, text resources, a default and an optional user
 * value. Settings must be added before load, because load only fills values for keys already
 * present and ignores the rest of the file. Every change through a setting rewrites the whole file
 * at once, under the manager's lock. A value equal to its default is kept as null, so it drops out
 * of the file, and readers get the user value if set, else the default.
 */
package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The advanced settings (timeouts, default paper ...): each is added with its category, type, texts
 * and default, then {@link #load()} reads the values the user changed from the xml file; a changed
 * value is written back to the file at once. The file holds
 * {@code <settings><setting key="...">value</setting>...</settings>}, only values that differ from
 * their default.
 */
public class AdvancedSettingsManager implements ISettingsManager {

	private final File file;
	private final Resources resources;
	/**
	 * Kept as given. getAllChoices turns these into choices, while getSettings matches against
	 * each setting's own category.
	 */
	private final ISettingsManager.Category[] categories;
	/**
	 * LinkedHashMap keeps the order of adding, so getSettings and the stored file list settings in
	 * that order. Adding a key twice replaces the first setting but keeps its place.
	 */
	private final Map<String, AdvancedSetting> settings = new LinkedHashMap<String, AdvancedSetting>();

	public AdvancedSettingsManager(String filePath, Resources resources, ISettingsManager.Category[] categories) {
		this.file = new File(filePath);
		this.resources = resources;
		this.categories = categories;
	}

	public void addSetting(String key, ISettingsManager.Category category, SettingType type, int titleId, int descriptionId, Object defaultValue) {
		settings.put(key, new AdvancedSetting(key, category, type, titleId, descriptionId, defaultValue, null));
	}

	/** A setting whose value is one of the given values. */
	public void addListSetting(String key, List<String> values, ISettingsManager.Category category, int titleId, int descriptionId, Object defaultValue) {
		// The values are copied into a new list, so later changes to the caller's list do not
		// change the allowed values.
		settings.put(key, new AdvancedSetting(key, category, SettingType.STRING_ENUM, titleId, descriptionId, defaultValue, new ArrayList<Object>(values)));
	}

	/** Reads the stored values; a value that does not parse as its setting's type is left at the default. */
	public synchronized void load() {
		// With no file, every setting keeps its default.
		if (!file.exists()) {
			return;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				Document document = XmlUtils.parse(in);
				NodeList nodes = document.getDocumentElement().getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE && "setting".equals(node.getNodeName())) {
						// Elements whose key attribute matches no added setting are skipped.
						AdvancedSetting setting = settings.get(((Element) node).getAttribute("key"));
						if (setting != null) {
							try {
								// For INTEGER and FLOAT, parse trims the text, so " 30 " loads as
								// 30. A bad number throws NumberFormatException, a kind of
								// IllegalArgumentException, and the setting falls back to its
								// default. A BOOLEAN never fails: any text other than true, in any
								// case, reads as false.
								setting.value = setting.parse(node.getTextContent());
							} catch (IllegalArgumentException e) {
								setting.value = null;
							}
						}
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private synchronized void store() {
		try {
			Document document = XmlUtils.newDocument();
			Element root = document.createElement("settings");
			document.appendChild(root);
			// Only modified settings are written, so a value equal to its default never reaches
			// the file.
			for (AdvancedSetting setting : settings.values()) {
				if (setting.isModified()) {
					// The value is written as String.valueOf, the same text that parse reads back:
					// a Float 1.5 becomes 1.5 and a Boolean true becomes true.
					Element element = XmlUtils.addTextChild(root, "setting", String.valueOf(setting.value));
					element.setAttribute("key", setting.key);
				}
			}
			// Missing parent folders are created before the stream opens. Opening it replaces the
			// old file's contents.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				XmlUtils.write(document, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An unknown key is a caller error and throws, rather than giving a null setting.
	 */
	private AdvancedSetting get(String key) {
		AdvancedSetting setting = settings.get(key);
		if (setting == null) {
			throw new IllegalArgumentException("no setting " + key);
		}
		return setting;
	}

	@Override
	public String getStringSetting(String key) {
		Object value = get(key).getValue();
		return value != null ? value.toString() : null;
	}

	@Override
	public int getIntSetting(String key) {
		Object value = get(key).getValue();
		// A value held as a number is returned directly, so a Float 2.7 gives 2. Any other value
		// is parsed from its text. A null value becomes the text "null", which makes parseInt
		// throw NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
	}

	@Override
	public void setBooleanSetting(String key, boolean value) {
		get(key).setBooleanValue(value);
	}

	/** Puts the setting back to its default. */
	@Override
	public void removeSetting(String key) {
		get(key).reset();
	}

	/** The settings of the category with this id. */
	@Override
	public Collection<Setting> getSettings(String group) {
		List<Setting> list = new ArrayList<Setting>();
		for (AdvancedSetting setting : settings.values()) {
			// Settings come out in the order they were added, matched by category id.
			if (setting.category.getId().equals(group)) {
				list.add(setting);
			}
		}
		return list;
	}

	/** The categories, as choices: value is the category id, label its title. */
	@Override
	public Choice[] getAllChoices() {
		// Gives one choice per category, in the array's order, whether or not any setting uses
		// that category.
		Choice[] choices = new Choice[categories.length];
		for (int i = 0; i < categories.length; i++) {
			choices[i] = new CategoryChoice(categories[i]);
		}
		return choices;
	}

	private static class CategoryChoice implements Choice {
		private final ISettingsManager.Category category;

		CategoryChoice(ISettingsManager.Category category) {
			this.category = category;
		}

		@Override
		public String getValue() {
			return category.getId();
		}

		@Override
		public String getLabel() {
			return category.getTitle();
		}
	}

	/**
	 * One setting. Being an inner class, it uses the enclosing manager's resources for its texts
	 * and calls the manager's store on every change.
	 */
	private class AdvancedSetting implements Setting {
		final String key;
		final ISettingsManager.Category category;
		final SettingType type;
		final int titleId;
		final int descriptionId;
		/**
		 * Not final, because setDefaultValue can replace it. That changes what getValue and
		 * isModified report, without writing the file.
		 */
		Object defaultValue;
		/** null while the setting has its default. */
		Object value;
		/**
		 * The allowed values of a list setting; null for any other setting.
		 */
		final List<Object> enumValues;

		AdvancedSetting(String key, ISettingsManager.Category category, SettingType type, int titleId, int descriptionId, Object defaultValue, List<Object> enumValues) {
			this.key = key;
			this.category = category;
			this.type = type;
			this.titleId = titleId;
			this.descriptionId = descriptionId;
			this.defaultValue = defaultValue;
			this.enumValues = enumValues;
		}

		Object parse(String text) {
			switch (type) {
				case INTEGER:
					return Integer.valueOf(text.trim());
				case FLOAT:
					return Float.valueOf(text.trim());
				case BOOLEAN:
					return Boolean.valueOf(text.trim());
				case STRING_ENUM:
					// Membership is checked by exact text with no trimming, so "A4 " is rejected
					// when the list holds "A4". A STRING_ENUM setting with no list accepts any
					// text.
					if (enumValues != null && !enumValues.contains(text)) {
						throw new IllegalArgumentException(text);
					}
					return text;
				default:
					return text;
			}
		}

		@Override
		public void setValue(Object value) {
			// Text given to a typed setting is parsed first, so setValue("45") on an INTEGER
			// stores 45. Text for STRING and STRING_ENUM is kept as given. If parsing fails, the
			// exception reaches the caller before anything is stored or saved.
			this.value = value instanceof String && type != SettingType.STRING && type != SettingType.STRING_ENUM ? parse((String) value) : value;
			// A value equal to the default is kept as null. For example, setting 30 when the
			// default is 30 removes the key from the file on this save.
			if (this.value != null && this.value.equals(defaultValue)) {
				this.value = null;
			}
			save();
		}

		@Override
		public Object getValue() {
			// A null value stands for the default, so a reset setting reports its default without
			// storing it.
			return value != null ? value : defaultValue;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getName() {
			return getKey();
		}

		@Override
		public String getTitle() {
			return resources.getString(titleId);
		}

		public String getDescription() {
			return resources.getString(descriptionId);
		}

		@Override
		public Choice getChoice() {
			// Each call wraps the category in a new choice object.
			return new CategoryChoice(category);
		}

		@Override
		public SettingType getType() {
			return type;
		}

		@Override
		public Object getDefaultValue() {
			return defaultValue;
		}

		@Override
		public void setDefaultValue(Object value) {
			defaultValue = value;
		}

		@Override
		public void save() {
			// Rewrites the file with every modified setting, not just this one.
			store();
		}

		@Override
		public boolean isModified() {
			// Compares with the default again, because setDefaultValue may have made a stored
			// value equal to the default after it was set.
			return value != null && !value.equals(defaultValue);
		}

		@Override
		public List<Object> getEnumValues() {
			return enumValues;
		}

		@Override
		public void reset() {
			// Dropping the value restores the default, and the save below removes the key from the
			// file.
			value = null;
			save();
		}

		@Override
		public void setBooleanValue(boolean value) {
			// Goes through setValue, so a value equal to the default is kept as null and the file
			// is saved.
			setValue(Boolean.valueOf(value));
		}
	}
}
