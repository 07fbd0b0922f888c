/*
 * Looks up the SIM country and the app's language. The country is upper-cased with the root
 * locale, so the device's language never changes the letters.
 */
@file:JvmName("DeviceExt")

package util

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * The SIM's country as an upper-case ISO 3166 code ("US", "CN"); empty when there is no SIM or
 * no telephony.
 */
fun Context.getSimCountry(): String =
    (getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.simCountryIso.orEmpty().uppercase(Locale.ROOT)

/**
 * The extension compiles to the same getSimCountry(Context), so this one is renamed on the JVM.
 */
@JvmName("simCountryOf")
fun getSimCountry(context: Context): String = context.getSimCountry()

/** The language of the app's current locale, as an ISO 639 code ("en"). */
fun getLanguageCode(context: Context): String = context.resources.configuration.locales[0].language
