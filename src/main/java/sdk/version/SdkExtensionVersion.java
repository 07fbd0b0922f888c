/*
 * Reports SDK extension levels for the running device, and returns 0 wherever the platform level
 * rules the lookup out.
 */
package sdk.version;

import android.os.Build;
import android.os.ext.SdkExtensions;

public final class SdkExtensionVersion {
    public static final SdkExtensionVersion INSTANCE = new SdkExtensionVersion();

    private SdkExtensionVersion() {
    }

    public final int sdkExtensionVersion() {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Only API 31 and 32 query extension 31; for example, SDK_INT 30 or 33 returns 0.
        if (sdkVersion < 31 || sdkVersion > 32) {
            return 0;
        }
        return Extension31Version.INSTANCE.extensionVersion();
    }

    public final int adServicesVersion() {
        // Below API 33 the ad services level is reported as 0 without calling SdkExtensions.
        if (Build.VERSION.SDK_INT < 33) return 0;
        return AdServicesVersion.INSTANCE.extensionVersion();
    }

    /**
     * The nested holders are reached only after the API checks in the outer methods, so each
     * SdkExtensions call runs only on the levels those checks allow.
     */
    private static final class Extension31Version {
        public static final Extension31Version INSTANCE = new Extension31Version();

        private Extension31Version() {
        }

        public final int extensionVersion() {
            return SdkExtensions.getExtensionVersion(31);
        }
    }

    private static final class AdServicesVersion {
        public static final AdServicesVersion INSTANCE = new AdServicesVersion();

        private AdServicesVersion() {
        }

        // Extension level of the AD_SERVICES SDK extension
        public final int extensionVersion() {
            return SdkExtensions.getExtensionVersion(1_000_000);
        }
    }
}
