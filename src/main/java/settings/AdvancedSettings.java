/*
 * Exposes fifteen engine settings as typed fields that the advanced settings page reads and
 * writes. Each field is an inner IntSetting or ChoiceSetting that holds only its key, and every
 * call goes back to the shared manager. Nothing is cached, so each read shows the engine's current
 * value. Current values come from the manager's typed getters. Defaults, options and writes first
 * locate the engine's Setting object by key through find. The manager must be supplied before any
 * field is used, because the inner classes reach it through the enclosing instance.
 */
package settings;

import com.torrofen.printhandutils.settings.ISettingsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The advanced settings page's view of the print engine's advanced settings
 * ({@link com.torrofen.printservice.PrintersManager#getSettings()}): discovery and connection
 * timeouts and the default paper, each one read and written through the engine's settings manager
 * under its key, so the engine's transports see what the page sets.
 */
public class AdvancedSettings {

    public final ChoiceSetting defaultPaper;
    public final IntSetting wifiDiscoverTimeout;
    public final IntSetting bluetoothDiscoverTimeout;
    public final IntSetting wifiDirectDiscoverTimeout;
    public final IntSetting printerInitTimeout;
    public final IntSetting bluetoothPrinterInitTimeout;
    public final IntSetting wifiDirectPrinterInitTimeout;
    public final IntSetting bjnpConnectTimeout;
    public final IntSetting bjnpCheckTimeout;
    public final IntSetting ippTimeout;
    public final IntSetting lpdTimeout;
    public final IntSetting rawTimeout;
    public final IntSetting tplTimeout;
    public final IntSetting wprtTimeout;
    public final IntSetting usbDelay;

    /**
     * Shared by every field: the inner, non-static setting classes read it through their enclosing
     * AdvancedSettings.
     */
    private final ISettingsManager manager;

    /**
     * Keys are fixed here and used exactly as written; a key the engine does not define only fails
     * later, when find runs.
     */
    public AdvancedSettings(ISettingsManager manager) {
        this.manager = manager;
        defaultPaper = new ChoiceSetting("default_paper");
        wifiDiscoverTimeout = new IntSetting("timeout_wifi_discover");
        bluetoothDiscoverTimeout = new IntSetting("timeout_bluetooth_discover");
        wifiDirectDiscoverTimeout = new IntSetting("timeout_wifidirect_discover");
        printerInitTimeout = new IntSetting("timeout_init_discover");
        bluetoothPrinterInitTimeout = new IntSetting("timeout_init_bluetooth_discover");
        wifiDirectPrinterInitTimeout = new IntSetting("timeout_init_wifidirect_discover");
        bjnpConnectTimeout = new IntSetting("timeout_bjnp_connect");
        bjnpCheckTimeout = new IntSetting("timeout_bjnp_check");
        ippTimeout = new IntSetting("timeout_ipp");
        lpdTimeout = new IntSetting("timeout_lpd");
        rawTimeout = new IntSetting("timeout_raw");
        tplTimeout = new IntSetting("timeout_tpl");
        wprtTimeout = new IntSetting("timeout_wrpt");
        usbDelay = new IntSetting("delay_usb");
    }

    /** The engine's setting with this key, looked up in every category. */
    private ISettingsManager.Setting find(String key) {
        // Scans each category the manager lists, passing the category's value as its id, and
        // returns the first setting whose key matches; every call repeats the full scan.
        for (ISettingsManager.Choice category : manager.getAllChoices()) {
            for (ISettingsManager.Setting setting : manager.getSettings(category.getValue())) {
                if (key.equals(setting.getKey())) {
                    return setting;
                }
            }
        }
        // An unknown key surfaces as IllegalArgumentException from every default, option and write
        // call.
        throw new IllegalArgumentException("no setting " + key);
    }

    /** A number of milliseconds. */
    public class IntSetting {
        private final String key;

        IntSetting(String key) {
            this.key = key;
        }

        public int getValue() {
            return manager.getIntSetting(key);
        }

        public int getDefault() {
            Object value = find(key).getDefaultValue();
            // A numeric default is truncated to int (5000L gives 5000, 2.5 gives 2); any other
            // value is parsed from its text, so a null default throws NumberFormatException.
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
        }

        /** A time or delay below zero is refused. */
        public void setValue(int value) {
            // Zero passes; only negatives are refused, and that happens before the engine is
            // touched.
            if (value < 0) {
                throw new IllegalArgumentException("negative value " + value + " for " + key);
            }
            find(key).setValue(Integer.valueOf(value));
        }
    }

    /** One value out of a fixed list. */
    public class ChoiceSetting {
        private final String key;

        ChoiceSetting(String key) {
            this.key = key;
        }

        public String getValue() {
            return manager.getStringSetting(key);
        }

        public String getDefault() {
            return String.valueOf(find(key).getDefaultValue());
        }

        public List<String> getOptions() {
            List<String> options = new ArrayList<String>();
            // With no enum values the list stays empty, so setValue then refuses every value.
            List<Object> values = find(key).getEnumValues();
            if (values != null) {
                for (Object value : values) {
                    options.add(String.valueOf(value));
                }
            }
            return options;
        }

        /** A value outside the list is refused. */
        public void setValue(String value) {
            // Options are compared as strings, so a null value is always refused.
            if (!getOptions().contains(value)) {
                throw new IllegalArgumentException("unknown value " + value + " for " + key);
            }
            find(key).setValue(value);
        }
    }
}
