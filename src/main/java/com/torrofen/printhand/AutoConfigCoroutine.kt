package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
import android.util.Xml
import app.analytics.AnalyticsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

/**
 * Returns "" when the element holds no text, and leaves the parser on its end tag.
 */
private fun readText(parser: XmlPullParser): String {
    var result = ""
    if (parser.next() == XmlPullParser.TEXT) {
        result = parser.text
        parser.nextTag()
    }
    return result
}

/**
 * Expects the parser on a start tag and consumes through the matching end tag.
 */
private fun skipElement(parser: XmlPullParser) {
    var depth = 1
    while (depth != 0) {
        when (parser.next()) {
            XmlPullParser.END_TAG -> depth--
            XmlPullParser.START_TAG -> depth++
        }
    }
}

/**
 * Falls back to IMAP and POP3 settings holding only the email address when the lookup fails.
 */
internal suspend fun autoConfigCoroutine(vm: EmailPickerViewModel, email: String) {
    // An address without "@" makes parts[1] throw outside the try block.
    val parts = email.split("@")
    val user = parts[0]
    val domain = parts[1]
    var settings = SettingsPair(
        ConnectivitySettings(Protocol.IMAP, email),
        ConnectivitySettings(Protocol.POP3, email)
    )
    try {
        vm.client.newCall(Request.Builder().url(vm.autoConfigUrl + domain).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
            val body = response.body ?: throw Exception("Response body is null")
            val parser = Xml.newPullParser().apply {
                setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                setInput(body.byteStream(), null)
                nextTag()
            }
            // Each level reads children until its parent's end tag; unknown elements are skipped
            // whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                if (parser.name == "emailProvider") {
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.eventType != XmlPullParser.START_TAG) continue
                        if (parser.name == "incomingServer") {
                            val protocol = parser.getAttributeValue(null, "type")
                            var security = SecurityMode.UNSECURED
                            var username = ""
                            var server = ""
                            var port = ""
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.eventType != XmlPullParser.START_TAG) continue
                                when (parser.name) {
                                    "username" -> username =
                                        readText(parser).replace("%EMAILLOCALPART%", user).replace("%EMAILADDRESS%", email)
                                    "hostname" -> server = readText(parser).replace("%EMAILDOMAIN%", domain)
                                    "port" -> port = readText(parser)
                                    "socketType" -> security = when (readText(parser)) {
                                        "SSL" -> SecurityMode.SSL
                                        "STARTTLS" -> SecurityMode.STARTTLS
                                        else -> SecurityMode.UNSECURED
                                    }
                                    else -> skipElement(parser)
                                }
                            }
                            // Keep the server with the strongest security seen so far for each protocol
                            when (protocol) {
                                "imap" -> if (security.code >= settings.imap.security.code) {
                                    settings = SettingsPair(
                                        ConnectivitySettings(Protocol.IMAP, username, "", server, port, security),
                                        settings.pop3
                                    )
                                }
                                "pop3" -> if (security.code >= settings.pop3.security.code) {
                                    settings = SettingsPair(
                                        settings.imap,
                                        ConnectivitySettings(Protocol.POP3, username, "", server, port, security)
                                    )
                                }
                            }
                        } else skipElement(parser)
                    }
                } else skipElement(parser)
            }
        }
    } catch (e: Exception) {
        // Any network or parse failure keeps the settings built so far.
        AnalyticsLogger.recordException(e)
    }
    // State updates run on the main thread and still happen after a failure.
    withContext(Dispatchers.Main) { emailResultCoroutine(vm, settings) }
}
