package app.premium

import app.analytics.AnalyticsLogger
import android.app.Activity
import android.app.Application
import android.content.SharedPreferences
import com.torrofen.printhand.purchasing.WebPurchaser
import java.util.concurrent.CopyOnWriteArrayList
import util.getAppPreferences
import util.getSimCountry

/**
 * Holds the premium state of the app.
 *
 * Responsibilities:
 *  - Pick the active [PremiumMode] based on whether an embedded license
 *    code is set in [ProductInfo].
 *  - Persist the premium boolean in [SharedPreferences] so [isPremium] is
 *    synchronous.
 *  - Drive license verification (embedded code or store-side check).
 *  - Drive the store purchase flow.
 *  - Notify [addListener] callbacks when the premium flag is stored.
 */
class PremiumManager(
    private val application: Application,
    private val features: ProductInfo
) {
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private val prefs: SharedPreferences = application.getAppPreferences()

    val mode: PremiumMode =
        if (features.activationCode.isNullOrEmpty()) BillingHelper.defaultMode()
        else PremiumMode.EMBEDDED_CODE

    /**
     * The key includes the package name, so builds with different package names keep separate
     * flags in the same preferences file. A missing key reads as false.
     */
    fun isPremium(): Boolean = prefs.getBoolean("premium${application.packageName}", false)

    private fun setPremium(value: Boolean) {
        prefs.edit().putBoolean("premium${application.packageName}", value).apply()
        // Listeners run on the calling thread after the value is written, so a listener reading
        // isPremium sees the new value. The copy-on-write list lets a listener remove itself
        // during this loop.
        listeners.forEach { it(value) }
    }

    fun addListener(handler: (Boolean) -> Unit) { listeners.add(handler) }
    fun removeListener(handler: (Boolean) -> Unit) { listeners.remove(handler) }

    /**
     * Checks the license with the embedded code if one is set, otherwise
     * through [BillingHelper]. Stores the premium boolean when the check
     * succeeded and returns it.
     */
    suspend fun syncPremium(initialCheck: Boolean = false): Boolean {
        val code = features.activationCode
        val licensed: Pair<Boolean, Boolean> = if (!code.isNullOrEmpty()) {
            val r = WebPurchaser.checkLicense(application, code)
            r.first to r.second
        } else {
            BillingHelper.queryOwnedPurchases(application, initialCheck)
        }
        // The first flag says whether the check produced an answer; only then is the stored value
        // replaced, so a failed check keeps the last stored state while still returning its own
        // result.
        val (similar, ok) = licensed
        if (similar) setPremium(ok)
        return ok
    }

    /**
     * Verify a user-entered key. Stores the premium boolean when the check
     * succeeded and returns it together with the text from the check.
     */
    suspend fun verifyCode(code: String): Pair<Boolean, String?> {
        val result = WebPurchaser.checkLicense(application, code)
        // Same rule as in syncPremium: the stored flag changes only when the first element is
        // true; the returned pair drops that first element.
        if (result.first) setPremium(result.second)
        return result.second to result.third
    }

    /** Loads the purchase variants and logs them when any are available. */
    suspend fun startPurchase(
        activity: Activity,
        redirect: String
    ): Pair<List<BillingVariant>, List<BillingVariant>> {
        val variants = BillingHelper.queryProductDetails(activity, activity.getSimCountry())
        // With no variants at all, nothing is logged and the empty pair is returned as is.
        if (variants.first.isEmpty() && variants.second.isEmpty()) {
            return variants
        }
        AnalyticsLogger.logViewItemList(
            application,
            redirect,
            (variants.first + variants.second).map { it.item }
        )
        return variants
    }

    val storeName: String get() = WebPurchaser.getDeviceId(application)

    /** The id the settings screen shows and copies for support: the device id the purchase server knows. */
    fun getLicenseId(): String = storeName

    /**
     * Trigger the store-native purchase UI. Returns true if the purchase
     * was acknowledged.
     */
    suspend fun verifyPurchase(
        activity: Activity,
        redirect: String,
        variant: BillingVariant,
        orderIdCallback: () -> Unit
    ): Boolean {
        AnalyticsLogger.logSelectItem(application, redirect, variant.item)
        val ok = BillingHelper.verifyAndPurchase(activity, variant, orderIdCallback)
        // Premium is stored only on success; a failed purchase leaves the stored flag unchanged.
        if (ok) {
            AnalyticsLogger.logPurchase(application, redirect, variant.item)
            setPremium(true)
        }
        return ok
    }
}
