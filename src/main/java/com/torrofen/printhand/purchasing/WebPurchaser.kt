/*
 * Checks and activates a web-sold license for the app and loads its web pricing, keeping the
 * license state in the app preferences. checkLicense and startPurchase both go through
 * resolveLicense. It picks credentials from the arguments, a purchase token stored within the last
 * 30 minutes, or the stored active code and token. It then posts them to the activate endpoint and
 * saves what the server returns. loadProducts builds BillingVariantImpl entries from the pricing
 * endpoint, and purchase turns one of them into a browser purchase flow whose result is checked
 * the same way.
 */
package com.torrofen.printhand.purchasing

import app.analytics.AnalyticsLogger
import app.analytics.AnalyticsLogger.PurchaseItem
import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.premium.BillingVariant
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.SecureRandom
import java.util.Currency
import java.util.Locale

import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import util.getAppPreferences
import util.getSimCountry

object WebPurchaser {

    /**
     * One client is shared by every call. executeRequest runs it with the blocking execute(), so
     * callers switch to Dispatchers.IO first.
     */
    private val httpClient = OkHttpClient()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private fun putActiveCode(context: Context, code: String?) {
        context.getAppPreferences().edit()
            .putString("web_active_code", code)
            .apply()
    }

    private fun putActiveToken(context: Context, token: String?) {
        context.getAppPreferences().edit()
            .putString("web_active_token", token)
            .apply()
    }

    private fun putChecked(context: Context, checked: Boolean) {
        context.getAppPreferences().edit()
            .putBoolean("web_checked", checked)
            .apply()
    }

    /**
     * The time is written even when the token is cleared with null, because getRecentPurchaseToken
     * only compares against this timestamp.
     */
    private fun putPurchaseToken(context: Context, purchaseToken: String?) {
        context.getAppPreferences().edit()
            .putString("web_purchase_token", purchaseToken)
            .putLong("web_purchase_token_time", System.currentTimeMillis())
            .apply()
    }

    private fun getActiveCode(context: Context): String? {
        return context.getAppPreferences().getString("web_active_code", null)
    }

    private fun getActiveToken(context: Context): String? {
        return context.getAppPreferences().getString("web_active_token", null)
    }

    /**
     * A token saved at 10:00 is returned up to 10:29:59 and is null from 10:30 on. If no time was
     * ever stored, the default 0 makes elapsed huge, so this returns null.
     */
    private fun getRecentPurchaseToken(context: Context): String? {
        val prefs = context.getAppPreferences()
        val tokenTime = prefs.getLong("web_purchase_token_time", 0)
        val elapsed = System.currentTimeMillis() - tokenTime
        return if (elapsed < 30 * 60 * 1000) {
            prefs.getString("web_purchase_token", null)
        } else {
            null
        }
    }

    private fun isChecked(context: Context): Boolean {
        return context.getAppPreferences().getBoolean("web_checked", false)
    }

    /**
     * Only the SIM country "CN" gets the .cn host; any other code, including an empty one, gets
     * api.printhand.com.
     */
    private fun buildApiHost(countryCode: String): String {
        val tld = if (countryCode == Locale.CHINA.country) "cn" else "com"
        return "api.printhand.$tld"
    }

    /**
     * The purchase API's base address: the "web_api_url" setting when one is stored (a test
     * server, say), otherwise https on the host for the SIM country.
     */
    private fun apiUrl(context: Context, countryCode: String): HttpUrl =
        context.getAppPreferences().getString("web_api_url", null)?.toHttpUrlOrNull()
            ?: HttpUrl.Builder().scheme("https").host(buildApiHost(countryCode)).build()

    /**
     * Returns (answered, active, message). The first two are true/false from the server's reply,
     * or (true, false, null) from the shortcut below; if the request fails, both become
     * defaultIfNoActivation and the message is null.
     */
    private suspend fun resolveLicense(
        context: Context,
        purchaseToken: String? = null,
        licenseCode: String? = null,
        defaultIfNoActivation: Boolean = false
    ): Triple<Boolean, Boolean, String?> {
        // Credentials are chosen in priority order: an explicit license code together with the
        // given token, else a purchase token saved in the last 30 minutes, else the stored active
        // code and token.
        val (code, token) = if (licenseCode != null) {
            licenseCode to purchaseToken
        } else {
            val recentToken = getRecentPurchaseToken(context)
            if (recentToken != null) {
                null to recentToken
            } else {
                getActiveCode(context) to getActiveToken(context)
            }
        }

        // With nothing to send and an anonymous check already done, the server is not asked again
        // until clearChecked resets the flag.
        if (code == null && token == null && isChecked(context)) {
            return Triple(true, false, null)
        }

        val apiUrl = apiUrl(context, context.getSimCountry())
        val host = apiUrl.host
        return withContext(Dispatchers.IO) {

            // Wait until the API host resolves, retrying once a second
            for (i in 0..5) {
                // There are up to six lookups, one second apart. Only UnknownHostException and
                // SecurityException are retried; any other error escapes before the try below and
                // reaches the caller. After the sixth failure the request is still attempted.
                try {
                    InetAddress.getAllByName(host)
                    AnalyticsLogger.logLicensingCall(context, "v3_check_done_$i")
                    break
                } catch (e: Exception) {
                    if (e is UnknownHostException || e is SecurityException) {
                        if (i == 5) {
                            AnalyticsLogger.logLicensingCall(context, "v3_check_failed")
                            AnalyticsLogger.recordException(e)
                        }
                        delay(1000)
                    } else {
                        throw e
                    }
                }
            }

            try {
                val requestJson = JSONObject()
                // Empty or null credentials are left out of the body entirely, so an anonymous
                // check sends only the device fields.
                if (!code.isNullOrEmpty()) {
                    requestJson.put("license_code", code)
                }
                if (!token.isNullOrEmpty()) {
                    requestJson.put("purchase_token", token)
                }
                requestJson.put("device_id", getDeviceId(context))
                requestJson.put("product", "hammer-print")
                requestJson.put("app_version", "14.9.1")
                requestJson.put("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                requestJson.put("os_version", Build.VERSION.RELEASE)

                val body = requestJson.toString().toRequestBody(jsonMediaType)
                val httpRequest = Request.Builder()
                    .post(body)
                val urlBuilder = apiUrl.newBuilder()
                    .addPathSegment("activate")

                // The HTTP status is not checked here. The outcome depends only on the JSON
                // "status" field, and a body that is not JSON throws into the catch below.
                return@withContext executeWithHttpFallback(httpRequest, urlBuilder).use { httpResponse ->
                    val content = httpResponse.body?.string()
                        ?: throw Exception("Response body is null")
                    val json = JSONObject(content)
                    // On an inactive answer the stored code and token are left untouched, so a
                    // failed activation never wipes a previous license.
                    val isActive = json.optString("status") == "success"
                    if (isActive) {
                        val licenseCode = json.optString("license_code")
                        putActiveCode(context, licenseCode.ifEmpty { null })
                        val purchaseToken = json.optString("purchase_token")
                        putActiveToken(context, purchaseToken.ifEmpty { null })
                        // Once activation succeeds, the pending purchase token is cleared so later
                        // checks use the saved active credentials instead.
                        putPurchaseToken(context, null)
                    }
                    // Only an anonymous check (no code, no token) marks the device as checked,
                    // which enables the shortcut above.
                    if (code == null && token == null) {
                        putChecked(context, true)
                    }
                    AnalyticsLogger.logLicensingCall(context, "v3_call_${httpResponse.request.url.host}_done")
                    return@use Triple(true, isActive, json.optString("message"))
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
                AnalyticsLogger.logLicensingCall(context, "v3_call_failed")
                return@withContext Triple(defaultIfNoActivation, defaultIfNoActivation, null)
            }
        }
    }

    /**
     * Never passes a purchase token itself. Without a licenseCode, it relies on resolveLicense to
     * find a recent or active one.
     */
    suspend fun checkLicense(
        context: Context,
        licenseCode: String? = null,
        defaultIfNoActivation: Boolean = false
    ): Triple<Boolean, Boolean, String?> {
        return resolveLicense(context, null, licenseCode, defaultIfNoActivation)
    }

    /**
     * Forces the next anonymous checkLicense to contact the server again.
     */
    fun clearChecked(context: Context) {
        putChecked(context, false)
    }

    /**
     * Wraps one entry of the pricing response. The price text is shown as given, and a parsed
     * amount and currency are prepared for analytics.
     */
    private class BillingVariantImpl(
        val sku: String,
        override val price: String,
        private val countryCode: String
    ) : BillingVariant {
        /**
         * Any sku other than "sub1" and "sub12" counts as a one-time purchase, which loadProducts
         * puts first.
         */
        override val type = when (sku) {
            "sub1" -> "monthly"
            "sub12" -> "annual"
            else -> "onetime"
        }
        override val item: PurchaseItem

        init {
            // Remove currency markers containing dots before extracting the number
            val cleanPrice = price.replace("ع.د", "").replace(". ", "").replace("د.إ", "")
            // Everything except digits, dots and commas is stripped: "US$ 12.49" becomes "12.49".
            val valueString = cleanPrice.replace(Regex("[^\\d.,]+"), "")
            // A value that still isn't a plain number becomes 0.0. For example, "1,299.00" keeps
            // its comma and fails to parse.
            val value = valueString.toDoubleOrNull() ?: 0.0
            // For "JP" the lookup below gives Locale("", "JP") and then JPY. A country missing
            // from the list, such as "KE", is reported as USD.
            val currencyCode = if (countryCode in listOf("BG", "HR")) {
                "EUR"
            } else {
                // Only the listed countries get their own currency (Currency.getInstance throws for
                // a country code it cannot map, such as the empty one of a device without a SIM);
                // others fall back to USD.
                countryCode.takeIf {
                    it in listOf(
                        "AR", // Argentine
                        "AU", // Australian
                        "BE", // Belgian
                        "BR", // Brazilian
                        "BG", // Bulgarian
                        "CA", // Canadian
                        "CN", // Chinese
                        "HR", // Croatian
                        "CZ", // Czech
                        "DK", // Danish
                        "EG", // Egyptian
                        "EE", // Estonian
                        "FI", // Finnish
                        "FR", // French
                        "DE", // German
                        "GR", // Greek
                        "HK", // Hong Kong
                        "HU", // Hungarian
                        "IN", // Indian
                        "ID", // Indonesian
                        "IR", // Iranian
                        "IQ", // Iraqi
                        "IE", // Irish
                        "IL", // Israeli
                        "IT", // Italian
                        "JP", // Japanese
                        "MY", // Malaysian
                        "MX", // Mexican
                        "NL", // Dutch
                        "NZ", // New Zealand
                        "NO", // Norwegian
                        "PL", // Polish
                        "PT", // Portuguese
                        "RO", // Romanian
                        "RU", // Russian
                        "SA", // Saudi Arabian
                        "RS", // Serbian
                        "SG", // Singapore
                        "SK", // Slovakian
                        "SI", // Slovenian
                        "ZA", // South African
                        "KR", // South Korean
                        "ES", // Spanish
                        "SE", // Swedish
                        "CH", // Swiss
                        "TW", // Taiwanese
                        "TH", // Thai
                        "TR", // Turkish
                        "UA", // Ukrainian
                        "AE", // United Arab Emirates
                        "GB", // United Kingdom
                        "US" // United States
                    )
                }?.let { Currency.getInstance(Locale("", it)) }?.currencyCode ?: "USD"
            }
            item = PurchaseItem(
                "web", sku, type, value, currencyCode
            )
        }

    }

    /**
     * Returns a list whose first element is the one-time variant, or null, followed by the
     * subscriptions in server order. If several one-time entries arrive, the last one wins.
     */
    suspend fun loadProducts(context: Context): List<BillingVariant?> {
        val result = mutableListOf<BillingVariant>()
        var oneTimePurchase: BillingVariant? = null
        withContext(Dispatchers.IO) {
            try {
                val countryCode = context.getSimCountry()
                val httpRequest = Request.Builder()
                    .get()
                val urlBuilder = apiUrl(context, countryCode).newBuilder()
                    .addPathSegment("pricing")
                    .addQueryParameter("product", "hammer-print")
                    .addQueryParameter("country", countryCode)
                executeWithHttpFallback(httpRequest, urlBuilder).use { httpResponse ->
                    if (!httpResponse.isSuccessful) {
                        throw Exception(
                            "Response http ${httpResponse.code} :: ${httpResponse.message}"
                        )
                    }
                    val body = httpResponse.body ?: throw Exception("Response body is null")
                    val arr = JSONArray(body.string())
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { item ->
                            val sku = item.optString("sku")
                            val localPrice = item.optString("price")
                            val variant = BillingVariantImpl(sku, localPrice, countryCode)
                            // Errors are recorded rather than thrown, so a failed request yields
                            // just [null].
                            if (variant.type == "onetime") {
                                oneTimePurchase = variant
                            } else {
                                result.add(variant)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
            }
        }
        return listOf(oneTimePurchase) + result
    }

    /**
     * Uses ANDROID_ID when it is non-blank. Otherwise a random 16-hex-digit id is generated once,
     * saved under "gen_device_id", and returned on every later call.
     */
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).let {
            if (it.isNullOrBlank()) null else it
        } ?: run {
            context.getAppPreferences().let { prefs ->
                prefs.getString("gen_device_id", null) ?: generateDeviceId().also {
                    prefs.edit()
                        .putString("gen_device_id", it)
                        .apply()
                }
            }
        }
    }

    /**
     * Lets callers check a variant before passing it to purchase, which casts it and throws for
     * any other BillingVariant.
     */
    fun isWebVariant(variant: BillingVariant) = variant is BillingVariantImpl

    // Sends the request over the API's scheme: https unless the web_api_url setting names another
    private fun executeWithHttpFallback(
        requestBuilder: Request.Builder,
        urlBuilder: HttpUrl.Builder
    ): Response {
        // The scheme is taken from the built URL, so the value written back by executeRequest
        // leaves it unchanged.
        return executeRequest(requestBuilder, urlBuilder, urlBuilder.build().scheme)
    }

    /**
     * Sets the scheme on the passed builder, then builds and blocks until the response arrives.
     * The caller owns the Response and must close it, as both callers do with use.
     */
    private fun executeRequest(
        requestBuilder: Request.Builder,
        urlBuilder: HttpUrl.Builder,
        scheme: String
    ): Response {
        val request = requestBuilder
            .url(urlBuilder.scheme(scheme).build())
            .build()
        return httpClient.newCall(request).execute()
    }

    suspend fun startPurchase(
        activity: Activity,
        countryCode: String,
        purchaseToken: String,
        sku: String,
        purchaseCallback: () -> Unit
    ): Boolean {
        // Saving the token first lets any license check in the next 30 minutes send it to the
        // server, even if the result of the web flow never arrives.
        putPurchaseToken(activity, purchaseToken)
        // Suspends until the continuation handed to LaunchWebBillingFlowProxyActivity.start is
        // resumed. Its String? value, possibly null, becomes the license code.
        val licenseCode = suspendCoroutine<String?> { continuation ->
            val url = apiUrl(activity, countryCode).newBuilder()
                .addPathSegment("upgrade")
                .addQueryParameter("purchase_token", purchaseToken)
                .addQueryParameter("product", "hammer-print")
                .addQueryParameter("sku", sku)
                .addQueryParameter("country", countryCode)
                .addQueryParameter("app_version", "14.9.1")
                .addQueryParameter("device_model", "${Build.MANUFACTURER} ${Build.MODEL}")
                .build().toString()
            LaunchWebBillingFlowProxyActivity.start(activity, url, continuation)
        }
        // The callback runs before activation is checked, whatever the flow returned.
        purchaseCallback()
        // With a null license code, resolveLicense falls back to the recent purchase token stored
        // above, which is this same token if the 30-minute window hasn't passed. Only the active
        // flag is returned.
        return resolveLicense(activity, purchaseToken, licenseCode).second
    }

    suspend fun purchase(
        activity: Activity,
        variant: BillingVariant,
        purchaseCallback: () -> Unit
    ): Boolean {
        val countryCode = activity.getSimCountry()
        // The purchase token is a fresh 16-hex-digit random value, made by the same generator used
        // for the fallback device id.
        val purchaseToken = generateDeviceId()
        // The sku is only reachable on BillingVariantImpl, so a variant from another billing
        // source throws ClassCastException here.
        val sku = (variant as BillingVariantImpl).sku
        return startPurchase(activity, countryCode, purchaseToken, sku, purchaseCallback)
    }

    /**
     * Draws 16 characters from a 16-symbol alphabet, giving 64 random bits, for example
     * "3fa09c1e7b2d4a58".
     */
    private fun generateDeviceId(): String {
        val random = SecureRandom()
        val chars = "0123456789abcdef"
        return StringBuilder().apply {
            repeat(16) {
                append(chars[random.nextInt(chars.length)])
            }
        }.toString()
    }
}
