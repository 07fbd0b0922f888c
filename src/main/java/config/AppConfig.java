/*
 * Answers the older screens' feature questions through one object built from the capability flags
 * and the app preferences. Most methods forward to a PrintCapabilities getter, often under a
 * different name; some share one flag, and the rest return fixed values. Only the wired-connection
 * Wi-Fi alert reads the preferences. Nothing is cached here, so each call asks the capabilities
 * again, and the static switches need no instance.
 */
package config;

import com.torrofen.printhand.AppPreferences;
import com.torrofen.printhand.PrintCapabilities;

/**
 * The feature switches the older screens read (dashboard tiles, settings pages, the add-printer
 * wizard, About). Each one is answered by the app's {@link PrintCapabilities}, the same flags the
 * built screens use, so the managed restrictions and the device's hardware count here too. What
 * PrintCapabilities does not know (sources and settings pages this build has no switch for) is
 * fixed below for this build.
 */
public class AppConfig {

    // Build switches of the older app shell (ActivityBase).
    /** The "rate the app" reminder may be shown. */
    public static final boolean rateEnabled = true;
    /** No GCM push registration: the manifest declares no push receiver or service. */
    public static final boolean gcmDisabled = true;
    /** Network errors keep their detailed message. */
    public static final boolean simpleNetworkError = false;
    /** The troubleshooting dialog is offered after a failed job. */
    public static final boolean troubleshootingDisabled = false;
    /** Unpacked driver binaries get owner-only execute rights, not world access. */
    public static final boolean fullPermissions = false;

    /**
     * The source of almost every answer below; it is held for the object's lifetime and never
     * replaced.
     */
    private final PrintCapabilities capabilities;
    /**
     * Read only by isEthernetWifiCheckEnabled.
     */
    private final AppPreferences preferences;

    /**
     * Both arguments are kept as given; the object has no other state.
     */
    public AppConfig(PrintCapabilities capabilities, AppPreferences preferences) {
        this.capabilities = capabilities;
        this.preferences = preferences;
    }

    // Sources.

    public boolean isScanEnabled() {
        // Offering the scan source also offers the SANE pack, since isSaneEnabled reads the same
        // flag.
        return capabilities.isScanEnabled();
    }

    public boolean isFilesEnabled() {
        return capabilities.isFilesEnabled();
    }

    public boolean isGalleryEnabled() {
        // The gallery source follows the images flag, and the Google Docs source below follows the
        // drive flag.
        return capabilities.isImagesEnabled();
    }

    public boolean isWebPagesEnabled() {
        return capabilities.isWebEnabled();
    }

    public boolean isGoogleDocsEnabled() {
        return capabilities.isDriveEnabled();
    }

    public boolean isMessagesEnabled() {
        return capabilities.isMessagesEnabled();
    }

    /** Messages and call log are read only when the manifest asks for both permissions. */
    public boolean isSmsAndCallsRestricted() {
        // True when either permission is missing, so losing one of them restricts both sources.
        return capabilities.isSmsPermissionMissing() || capabilities.isCallLogPermissionMissing();
    }

    public boolean isGmailEnabled() {
        return capabilities.isGmailEnabled();
    }

    public boolean isEmailsEnabled() {
        return capabilities.isMailEnabled();
    }

    public boolean isContactsEnabled() {
        return capabilities.isContactsEnabled();
    }

    public boolean isCalendarEnabled() {
        return capabilities.isCalendarEnabled();
    }

    public boolean isCallLogEnabled() {
        return capabilities.isCallLogEnabled();
    }

    public boolean isFacebookEnabled() {
        return capabilities.isFacebookEnabled();
    }

    public boolean isBoxEnabled() {
        return capabilities.isBoxEnabled();
    }

    public boolean isDropboxEnabled() {
        return capabilities.isDropboxEnabled();
    }

    public boolean isSkydriveEnabled() {
        // This older-named source follows the capabilities' OneDrive flag.
        return capabilities.isOneDriveEnabled();
    }

    /** The built main screen has no "last printed" source. */
    public boolean isLastPrintedEnabled() {
        // Fixed off, whatever the capabilities say.
        return false;
    }

    /** No Evernote source in this build: the service's Android SDK and server can't be had. */
    public boolean isEvernoteEnabled() {
        return false;
    }

    // Printer kinds of the add-printer wizard.

    /** Printers on the network (Wi-Fi, print servers, Mac and Linux shares). */
    public boolean isMacSupported() {
        // The general network-printing flag answers this, so that one flag covers all the printer
        // kinds named above.
        return capabilities.isNetworkPrintingEnabled();
    }

    public boolean isWindowsSupported() {
        return capabilities.isWindowsSharedEnabled();
    }

    public boolean isBluetoothSupported() {
        return capabilities.isBluetoothPrintingEnabled();
    }

    public boolean isWifiDirectSupported() {
        return capabilities.isWifiDirectPrintingEnabled();
    }

    public boolean isUsbSupported() {
        return capabilities.isUsbPrintingEnabled();
    }

    public boolean isRemoteAvailable() {
        return capabilities.isRemotePrintingEnabled();
    }

    /** The business print server, one of the remote ways to print. */
    public boolean isBusinessAvailable() {
        // Shares the remote-printing flag with isRemoteAvailable, so the two always agree.
        return capabilities.isRemotePrintingEnabled();
    }

    /** A printer can be set up by hand (address and protocol), as the built printer screens offer. */
    public boolean isManualSetupEnabled() {
        // This and the three driver answers below are fixed for this build and ignore the
        // capabilities.
        return true;
    }

    /** A printer's driver pack may be downloaded and installed during setup. */
    public boolean isDriverInstallEnabled() {
        return true;
    }

    /** A printer matched only by a generic driver is set up with it; no manual choice is forced. */
    public boolean isDriverSelectionRequired() {
        return false;
    }

    /** Before a generic driver is taken, the user is asked. */
    public boolean askBeforeGenericDriver() {
        return true;
    }

    /** The business print server account given by the managed restrictions, or the product's. */
    public String getUserName() {
        // Passed through unchanged; the password below comes from the same capability source.
        return capabilities.getRemoteUsername();
    }

    public String getPassword() {
        return capabilities.getRemotePassword();
    }

    // Checks before a printer search or a job.

    /** Network printing asks for a Wi-Fi connection first. */
    public boolean isWifiCheckEnabled() {
        return capabilities.isWifiCheckEnabled();
    }

    /** A wired connection counts for network printing only after a check. */
    public boolean isEthernetCheckEnabled() {
        return capabilities.isEthernetCheckEnabled();
    }

    /**
     * On a wired connection the "turn Wi-Fi on" alert is still shown, unless the user ticked
     * "don't show again" (the setting the built dialogs settings keep).
     */
    public boolean isEthernetWifiCheckEnabled() {
        // The only answer taken from the preferences rather than the capabilities, so it follows
        // the user's own choice.
        return preferences.isEnableWifiWithEthernetShown();
    }

    // Settings pages.

    public boolean isMenuSettingsEnabled() {
        // The menu, libraries and dialogs pages are always offered.
        return true;
    }

    public boolean isLibrariesSettingsEnabled() {
        return true;
    }

    public boolean isDialogsSettingsEnabled() {
        return true;
    }

    public boolean isGeneralSettingsEnabled() {
        // The general and protocol pages share the advanced-settings flag, so both appear or
        // vanish together.
        return capabilities.isAdvancedSettingsAllowed();
    }

    public boolean isProtocolSettingsEnabled() {
        return capabilities.isAdvancedSettingsAllowed();
    }

    // Library packs the libraries page offers.

    public boolean isPclEnabled() {
        // Every pack answer here is fixed on except SANE, which follows the scan flag.
        return true;
    }

    public boolean isPostscriptEnabled() {
        return true;
    }

    public boolean isEscprEnabled() {
        return true;
    }

    public boolean isGutenprintEnabled() {
        return true;
    }

    public boolean isHplipEnabled() {
        return true;
    }

    /** The SANE pack serves the scan source, so it is offered with it. */
    public boolean isSaneEnabled() {
        return capabilities.isScanEnabled();
    }

    // Screen texts and links.

    /** The bold slogan line of the splash and printer screens. */
    public boolean isSloganEnabled() {
        // The slogan and website answers are fixed on, while the legal links, feedback and
        // device-id answers follow capability flags.
        return true;
    }

    /** The terms-of-use and legal links are shown in this build. */
    public boolean hasSubscriptionTerms() {
        return capabilities.isOptionOff();
    }

    public boolean isWebsiteEnabled() {
        return true;
    }

    public boolean isFeedbackEnabled() {
        return capabilities.isReportEnabled();
    }

    public boolean isCopyDeviceIdEnabled() {
        // Copying and sharing the device id share one flag, so they cannot be set apart.
        return capabilities.isCopyIdAllowed();
    }

    public boolean isShareDeviceIdEnabled() {
        return capabilities.isCopyIdAllowed();
    }
}
