/*
 * Decides which print sources, printer connections and print features this build offers, and
 * classifies files by extension and MIME type. Each instance probes device hardware and the
 * manifest once in its constructor. It combines those fixed results with the live
 * managed-configuration flags of a RestrictionSettings it owns, so most checks need both the
 * hardware and the restriction to say yes. Many other flags are constants of this build. The
 * nested MimeTypes helper, reached through mimeHelper and the static wrappers at the end, matches
 * extensions and MIME types against the shared static arrays.
 */
package com.torrofen.printhand;

import androidx.core.content.ContextCompat;

import app.printing.PrinterSettings;

import kotlin.collections.ArraysKt;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.resources2.ProductIds;

import app.analytics.AnalyticsLogger;

import kotlin.text.StringsKt;

import app.premium.ProductInfo;

public final class PrintCapabilities implements ProductInfo, PrinterSettings {
    private final Application app;
    /**
     * Hardware and manifest facts, fixed at construction; later restriction changes do not touch
     * them.
     */
    private final boolean hasBluetooth;
    private final boolean hasCallLog;
    private final boolean hasMms;
    private final boolean hasTelephony;
    private final boolean hasUsbHost;
    private final boolean hasWiFiDirect;
    private final boolean readCallLogMissing;
    private final boolean readSmsMissing;
    /**
     * Owns the managed-configuration flags. Its values can change after construction when the
     * restrictions broadcast arrives, so the checks below read it on every call.
     */
    private final RestrictionSettings restrictionSettings;
    /**
     * Shared stateless helper behind the static MIME wrappers at the end of the class.
     */
    public static final MimeTypes mimeHelper = new MimeTypes(null);
    /**
     * In each of the three Office lists, the first entry is the one getMimeTypeForExtension
     * returns for that family, for example "application/msword" for "docx".
     */
    private static final String[] WORD_MIME_TYPES = {"application/msword", "application/ms-word", "application/vnd.ms-word", "application/vnd.ms-word.document.macroenabled.12", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
    private static final String[] EXCEL_MIME_TYPES = {"application/msexcel", "application/ms-excel", "application/vnd.ms-excel", "application/vnd.ms-excel.sheet.macroenabled.12", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
    private static final String[] POWERPOINT_MIME_TYPES = {"application/mspowerpoint", "application/ms-powerpoint", "application/vnd.ms-powerpoint", "application/vnd.ms-powerpoint.presentation.macroenabled.12", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
    /**
     * Concatenates to 19 entries in this order: the four base types, then the five Word, five
     * Excel and five PowerPoint types. Static fields initialize top to bottom, so this line must
     * stay below the three arrays it joins, which would otherwise still be null here.
     */
    private static final String[] ALL_MIME_TYPES = (String[]) ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(new String[]{"image/*", "text/plain", "text/html", "application/pdf"}, WORD_MIME_TYPES), EXCEL_MIME_TYPES), POWERPOINT_MIME_TYPES);
    // "image/" — prefix shared by all image MIME types
    private static final String IMAGE_MIME_PREFIX = StringsKt.replace("image/*", "*", "", false);
    /**
     * Extensions are lowercase with no dot, and all matching uses exact equality, so "PNG" or
     * ".png" matches no list.
     */
    private static final String[] IMAGE_EXTENSIONS = {"bmp", "gif", "png", "jpg", "jpeg", "jpe", "webp"};
    private static final String[] HTML_EXTENSIONS = {"htm", "html"};
    private static final String[] WORD_EXTENSIONS = {"doc", "docm", "docx"};
    private static final String[] EXCEL_EXTENSIONS = {"xls", "xlsm", "xlsx"};
    private static final String[] POWERPOINT_EXTENSIONS = {"ppt", "pptm", "pptx"};

    public PrintCapabilities(Application app) {
        Intrinsics.checkNotNullParameter(app, "app");
        this.app = app;
        // RestrictionSettings reads app through getApplication while this constructor is still
        // running, so app must be assigned on the line above before this call.
        this.restrictionSettings = new RestrictionSettings(this);
        this.hasWiFiDirect = app.getPackageManager().hasSystemFeature("android.hardware.wifi.direct");
        boolean z = true;
        // USB host support needs both the system feature and a UsbManager service.
        this.hasUsbHost = app.getPackageManager().hasSystemFeature("android.hardware.usb.host") && ContextCompat.getSystemService(app, UsbManager.class) != null;
        boolean z2 = false;
        // Bluetooth counts only with the feature, a BluetoothManager and a default adapter; a
        // missing manager or adapter gives false.
        if (app.getPackageManager().hasSystemFeature("android.hardware.bluetooth")) {
            BluetoothManager bluetoothManager = (BluetoothManager) ContextCompat.getSystemService(app, BluetoothManager.class);
            this.hasBluetooth = (bluetoothManager != null ? bluetoothManager.getAdapter() : null) != null;
        } else {
            this.hasBluetooth = false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) ContextCompat.getSystemService(app, TelephonyManager.class);
        // z starts true and turns false only when a TelephonyManager exists and reports phone type
        // 0 (PHONE_TYPE_NONE); a device with no TelephonyManager at all is treated as having
        // telephony.
        if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
            z = false;
        }
        this.hasTelephony = z;
        // A non-null type from the content resolver is taken to mean the provider is present; the
        // same test on the call log URI sets hasCallLog.
        this.hasMms = app.getContentResolver().getType(Telephony.MmsSms.CONTENT_URI) != null;
        this.hasCallLog = app.getContentResolver().getType(CallLog.Calls.CONTENT_URI) != null ? true : z2;
        // Both permission checks look at what the manifest requests, not at runtime grants, and
        // run only once, here.
        this.readSmsMissing = isPermissionMissing(app, "android.permission.READ_SMS");
        this.readCallLogMissing = isPermissionMissing(app, "android.permission.READ_CALL_LOG");
    }

    // True when the manifest does not request the given permission; false if it does or the package lookup fails.
    private final boolean isPermissionMissing(Context context, String str) {
        String[] strArr;
        try {
            // 4096 is PackageManager.GET_PERMISSIONS, which is needed for requestedPermissions to
            // be filled in; a null array means nothing is requested and counts as missing.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 4096);
            if (packageInfo == null || (strArr = packageInfo.requestedPermissions) == null) {
                return true;
            }
            for (String str2 : strArr) {
                if (Intrinsics.areEqual(str, str2)) {
                    return false;
                }
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsLogger.recordException(e);
            return false;
        }
    }

    public final boolean isMessagesEnabled() {
        // All three must hold: telephony, an MMS provider, and the messages source allowed by
        // restrictions.
        return this.hasTelephony && this.hasMms && this.restrictionSettings.isSourceMessages();
    }

    public final boolean isSmsPermissionMissing() {
        return this.readSmsMissing;
    }

    public final boolean isCallLogEnabled() {
        // Same pattern as messages: telephony, a call-log provider and the call-log restriction
        // flag.
        return this.hasTelephony && this.hasCallLog && this.restrictionSettings.isSourceCallLog();
    }

    public final boolean isCallLogPermissionMissing() {
        return this.readCallLogMissing;
    }

    public final boolean isBluetoothPrintingEnabled() {
        // Needs both hardware and the restriction; a restriction can turn Bluetooth printing off
        // but cannot turn it on without an adapter.
        return this.hasBluetooth && this.restrictionSettings.isPrintersBluetooth();
    }

    public final boolean isNetworkPrintingEnabled() {
        // No hardware test: network printing depends only on the restriction flag, as does print
        // to file below.
        return this.restrictionSettings.isPrintersNetwork();
    }

    public final boolean isPrintToFileEnabled() {
        return this.restrictionSettings.isPrintersPrintToFile();
    }

    public final boolean isRemotePrintingEnabled() {
        return this.restrictionSettings.isPrintersRemote() && false;
    }

    public final boolean isScanEnabled() {
        return this.restrictionSettings.isScan() && false;
    }

    // The callers (the main menu's scan tile, the purchase screen's platform list) read these two
    // as "offered": they are the scan and remote printing flags above under the callers' names.
    public final boolean isScanUnavailable() {
        return isScanEnabled();
    }

    public final boolean isRemotePrintingUnavailable() {
        return isRemotePrintingEnabled();
    }

    public final boolean isUsbPrintingEnabled() {
        // Needs both USB host support from the constructor and the USB restriction flag; the Wi-Fi
        // Direct check below follows the same rule.
        return this.hasUsbHost && this.restrictionSettings.isPrintersUsb();
    }

    public final boolean isWifiDirectPrintingEnabled() {
        return this.hasWiFiDirect && this.restrictionSettings.isPrintersWifiDirect();
    }

    public final boolean isWindowsSharedEnabled() {
        // From here on, the source flags pass the restriction value through unchanged with no
        // hardware test; each stays true unless a managed configuration sets its key to false.
        return this.restrictionSettings.isPrintersWindowsShared();
    }

    public final boolean isBoxEnabled() {
        return this.restrictionSettings.isSourceBox();
    }

    public final boolean isCalendarEnabled() {
        return this.restrictionSettings.isSourceCalendar();
    }

    public final boolean isClipboardEnabled() {
        return this.restrictionSettings.isSourceClipboard();
    }

    public final boolean isContactsEnabled() {
        return this.restrictionSettings.isSourceContacts();
    }

    public final boolean isDropboxEnabled() {
        return this.restrictionSettings.isSourceDropbox();
    }

    public final boolean isFacebookEnabled() {
        return this.restrictionSettings.isSourceFacebook();
    }

    public final boolean isFilesEnabled() {
        return this.restrictionSettings.isSourceFiles();
    }

    public final boolean isDriveEnabled() {
        return this.restrictionSettings.isSourceDrive();
    }

    public final boolean isGmailEnabled() {
        return this.restrictionSettings.isSourceGmail();
    }

    public final boolean isImagesEnabled() {
        return this.restrictionSettings.isSourceImages();
    }

    public final boolean isMailEnabled() {
        return this.restrictionSettings.isSourceMail();
    }

    public final boolean isOneDriveEnabled() {
        return this.restrictionSettings.isSourceOnedrive();
    }

    public final boolean isWebEnabled() {
        return this.restrictionSettings.isSourceWeb();
    }

    public boolean isAvailableInBuild() {
        // Build constants, true regardless of device or restrictions.
        return true;
    }

    public boolean isSupportedByDefault() {
        return true;
    }

    public final boolean isEnabledOnAllDevices() {
        return true;
    }

    public final boolean isVisibleInMenu() {
        return true;
    }

    public final String getCopies() {
        // Default job settings are returned as strings, including numeric ones such as copies "1"
        // and margin "0"; they are the same on every device.
        return "1";
    }

    public final String getScaling() {
        return "auto";
    }

    public final String getCropMode() {
        return "crop";
    }

    public final String getHorizontalAlignment() {
        return "left";
    }

    public final String getVerticalAlignment() {
        return "top";
    }

    public final String getPaperSize() {
        return "4_6";
    }

    public final String getMargin() {
        return "0";
    }

    /** The terms-of-use gate and the legal links are shown in this build. */
    public final boolean isOptionOff() {
        return true;
    }

    /** The data-policy link is shown in this build. */
    public final boolean isOptionOff2() {
        return true;
    }

    /** This build is the free edition, which the main screen names. */
    public final boolean isOptionOff3() {
        return true;
    }

    // Screen flags of this build: the error dialog's report button, the add-printer notes, the
    // desktop client tile, photo paper for images, Letter for US locales, the Wi-Fi/Ethernet checks
    // before network printing and the page viewer of the preview are all on.
    public final boolean isReportEnabled() {
        return true;
    }

    public final boolean isNotesEnabled() {
        return true;
    }

    public final boolean isPrintHandClientEnabled() {
        return true;
    }

    public final boolean isPhotoPaperDefault() {
        return true;
    }

    public final boolean isLetterForUsLocale() {
        return true;
    }

    public final boolean isWifiCheckEnabled() {
        return true;
    }

    public final boolean isEthernetCheckEnabled() {
        return true;
    }

    public final boolean isPageViewerEnabled() {
        return true;
    }

    public final boolean isDemoModeEnabled() {
        // Constant false in this build, like the cloud print, NFC and test mode flags below.
        return false;
    }

    public final boolean isCloudPrintSupported() {
        return false;
    }

    public final boolean isNfcSupported() {
        return false;
    }

    public final boolean isTestModeEnabled() {
        return false;
    }

    // The J0 printers row of the purchase screen's platform list is off in this build.
    public final boolean isJ0Disabled() {
        return false;
    }

    // Product flags the settings screen reads (the third feature switch, copying the licence id), on
    // in this build like the other "allowed" flags.
    public final boolean isAdvancedSettingsAllowed() {
        return true;
    }

    public final boolean isCopyIdAllowed() {
        return true;
    }

    public final boolean isPrintingAllowed() {
        // Action flags, constant for this build: every one from here to isZoomAllowed returns true
        // except isFaxSupported, which returns false.
        return true;
    }

    public final boolean isCancelAllowed() {
        return true;
    }

    public final boolean isCollateAllowed() {
        return true;
    }

    public final boolean isBorderlessAllowed() {
        return true;
    }

    public final boolean isFaxSupported() {
        return false;
    }

    public final boolean isDuplexAllowed() {
        return true;
    }

    public final boolean isPreviewAllowed() {
        return true;
    }

    public final boolean isPrintAllowed() {
        return true;
    }

    public final boolean isRotateAllowed() {
        return true;
    }

    public final boolean isSaveAllowed() {
        return true;
    }

    public final boolean isScanAllowed() {
        return true;
    }

    public final boolean isShareAllowed() {
        return true;
    }

    public final boolean isStapleAllowed() {
        return true;
    }

    public final boolean isZoomAllowed() {
        return true;
    }

    @Override
    public String getSearchName() {
        // Search name and addresses come straight from ProductIds constants.
        return ProductIds.SEARCH_NAME;
    }

    @Override
    public String[] getSearchAddresses() {
        return ProductIds.SEARCH_ADDRESSES;
    }

    @Override
    public boolean isWifiEnabled() {
        // Constants for the implemented interface, separate from the hardware-aware checks above:
        // isBluetoothEnabled stays false even when isBluetoothPrintingEnabled is true.
        return true;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return false;
    }

    @Override
    public String getActivationCode() {
        // Null unless a managed configuration supplies activation_code.
        return this.restrictionSettings.getActivationCode();
    }

    /**
     * Static accessor that RestrictionSettings uses while this class is still being constructed;
     * at that point only app has been set.
     */
    public static final Application getApplication(PrintCapabilities capabilities) {
        return capabilities.app;
    }

    public final String getRemotePassword() {
        String remotePassword = this.restrictionSettings.getRemotePassword();
        // A configured value wins only when it is non-empty: null or "" falls back to the
        // ProductIds default.
        if (!(remotePassword == null || remotePassword.length() == 0)) {
            return this.restrictionSettings.getRemotePassword();
        }
        return ProductIds.REMOTE_PASSWORD;
    }

    public final String getRemoteUsername() {
        String remoteUsername = this.restrictionSettings.getRemoteUsername();
        // Same fallback as the password: a null or empty configured username uses
        // ProductIds.REMOTE_USERNAME.
        if (!(remoteUsername == null || remoteUsername.length() == 0)) {
            return this.restrictionSettings.getRemoteUsername();
        }
        return ProductIds.REMOTE_USERNAME;
    }

    public static final String[] getPowerPointExtensions() {
        // These accessors return the shared static arrays themselves; writing into one changes
        // what every later match in this class accepts.
        return POWERPOINT_EXTENSIONS;
    }

    public static final String[] getExcelExtensions() {
        return EXCEL_EXTENSIONS;
    }

    public static final String[] getWordExtensions() {
        return WORD_EXTENSIONS;
    }

    public static final String[] getHtmlExtensions() {
        return HTML_EXTENSIONS;
    }

    public static final String[] getImageExtensions() {
        return IMAGE_EXTENSIONS;
    }

    public static final String getImageMimePrefix() {
        return IMAGE_MIME_PREFIX;
    }

    public static final String[] getAllMimeTypes() {
        return ALL_MIME_TYPES;
    }

    public static final String[] getPowerPointMimeTypes() {
        return POWERPOINT_MIME_TYPES;
    }

    public static final String[] getExcelMimeTypes() {
        return EXCEL_MIME_TYPES;
    }

    public static final String[] getWordMimeTypes() {
        return WORD_MIME_TYPES;
    }

    /**
     * Stateless: all checks read the outer class's static arrays, so one shared instance serves
     * every caller.
     */
    public static final class MimeTypes {
        private MimeTypes() {
        }

        public MimeTypes(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String[] getSupportedMimeTypes() {
            // The same array that getAllMimeTypes returns.
            return PrintCapabilities.ALL_MIME_TYPES;
        }

        public final String getMimeTypeForExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return isImageExtension(extension) ? "image/*" : isTextExtension(extension) ? "text/plain" : isHtmlExtension(extension) ? "text/html" : isPdfExtension(extension) ? "application/pdf" : isWordExtension(extension) ? "application/msword" : isExcelExtension(extension) ? "application/msexcel" : isPowerPointExtension(extension) ? "application/mspowerpoint" : "unknown/unknown";
        }

        public final boolean isPdfExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            // Only the exact lowercase "pdf" matches.
            return Intrinsics.areEqual(extension, "pdf");
        }

        public final boolean isPowerPointExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintCapabilities.POWERPOINT_EXTENSIONS, extension);
        }

        public final boolean isExcelExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintCapabilities.EXCEL_EXTENSIONS, extension);
        }

        public final boolean isWordExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintCapabilities.WORD_EXTENSIONS, extension);
        }

        public final boolean isImageExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintCapabilities.IMAGE_EXTENSIONS, extension);
        }

        public final boolean isHtmlExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            return ArraysKt.contains(PrintCapabilities.HTML_EXTENSIONS, extension);
        }

        public final boolean isTextExtension(String extension) {
            Intrinsics.checkNotNullParameter(extension, "extension");
            // Only "txt" counts as plain text; other text extensions fall through to
            // "unknown/unknown" in getMimeTypeForExtension.
            return Intrinsics.areEqual(extension, "txt");
        }

        public final boolean isPrintableMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Covers only PDF and the Office families: image types, "text/plain" and "text/html"
            // return false even though the supported list includes them.
            return isPdfMime(mimeType) || isWordMime(mimeType) || isExcelMime(mimeType) || isPowerPointMime(mimeType);
        }

        public final boolean isPdfMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return Intrinsics.areEqual(mimeType, "application/pdf");
        }

        public final boolean isPowerPointMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Exact match against the five PowerPoint types, as in the Excel and Word checks
            // below; different letter case or added parameters make it fail.
            return ArraysKt.contains(PrintCapabilities.POWERPOINT_MIME_TYPES, mimeType);
        }

        public final boolean isExcelMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return ArraysKt.contains(PrintCapabilities.EXCEL_MIME_TYPES, mimeType);
        }

        public final boolean isWordMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return ArraysKt.contains(PrintCapabilities.WORD_MIME_TYPES, mimeType);
        }

        public final boolean isImageMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return StringsKt.startsWith(mimeType, PrintCapabilities.IMAGE_MIME_PREFIX, false);
        }

        public final boolean isHtmlMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            // Exact match, so a type with parameters such as "text/html; charset=utf-8" returns
            // false.
            return Intrinsics.areEqual(mimeType, "text/html");
        }

        public final boolean isPlainTextMime(String mimeType) {
            Intrinsics.checkNotNullParameter(mimeType, "mimeType");
            return Intrinsics.areEqual(mimeType, "text/plain");
        }
    }

    public static final boolean isPrintableMime(String str) {
        // The static wrappers from here down delegate to mimeHelper; a null argument fails the
        // helper's not-null check and throws.
        return mimeHelper.isPrintableMime(str);
    }

    public static final boolean isPdfMime(String str) {
        return mimeHelper.isPdfMime(str);
    }

    public static final boolean isPowerPointMime(String str) {
        return mimeHelper.isPowerPointMime(str);
    }

    public static final boolean isExcelMime(String str) {
        return mimeHelper.isExcelMime(str);
    }

    public static final boolean isWordMime(String str) {
        return mimeHelper.isWordMime(str);
    }

    public static final boolean isImageMime(String str) {
        return mimeHelper.isImageMime(str);
    }

    public static final boolean isHtmlMime(String str) {
        return mimeHelper.isHtmlMime(str);
    }

    public static final boolean isPlainTextMime(String str) {
        return mimeHelper.isPlainTextMime(str);
    }
}
