/*
 * Configures OkHttp builders for printers. withScopedAddress rewrites an IPv6 printer URL into a
 * form OkHttp parses, and records the result in a pass-through ScopedUrl interceptor that
 * getIpv6Address later reads off the built client. For a zoned address, only the alias host in
 * that recorded URL is resolved to the scoped address, so requests must use it rather than the URL
 * passed in. withTimeouts sets all three timeouts at once.
 */
package app.net

import java.net.Inet6Address
import java.net.InetAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Printer URLs are built as "scheme://address:port/path" where the address may be an IPv6
 * literal, possibly with a zone ("fe80::1%wlan0"), which okhttp's URL parser does not take.
 * The builder keeps the URL it is aimed at; a zoned address is reached through a stand-in
 * host name that the client's Dns resolves to the scoped address.
 */
private class ScopedUrl(val url: String) : Interceptor {
    /**
     * Passes every request through unchanged; the interceptor only carries url on the client.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

fun OkHttpClient.Builder.withScopedAddress(url: String): OkHttpClient.Builder {
    val schemeEnd = url.indexOf("://")
    val start = if (schemeEnd < 0) 0 else schemeEnd + 3
    // With no slash after the authority there is no path, and the authority runs to the end.
    val pathStart = url.indexOf('/', start).let { if (it < 0) url.length else it }
    val authority = url.substring(start, pathStart)
    var host = authority
    var port = ""
    // A bracketed authority is already in URL form and is left whole, so host keeps its brackets
    // and skips the rewrite below.
    if (!authority.startsWith("[")) {
        // The callers always give a port: the last colon separates it.
        val colon = authority.lastIndexOf(':')
        // Only an all-digit tail after the last colon counts as a port; e.g. authority
        // "fe80::1%wlan0:631" gives host "fe80::1%wlan0" and port ":631".
        if (colon >= 0 && authority.substring(colon + 1).let { it.isNotEmpty() && it.all(Char::isDigit) }) {
            host = authority.substring(0, colon)
            port = authority.substring(colon)
        }
    }
    var resolved = url
    // A colon still in the host marks a bare IPv6 literal; names and IPv4 addresses skip the
    // rewrite and the URL is kept as given.
    if (!host.startsWith("[") && host.contains(':')) {
        if (host.contains('%')) {
            val address = InetAddress.getByName(host) as Inet6Address
            // The alias is derived from the host text, so the same scoped address always gets the
            // same alias.
            val alias = "scoped-" + Integer.toHexString(host.hashCode()) + ".ipv6"
            // Sets the builder's Dns, replacing any set before; only the alias maps to the scoped
            // address, and every other name goes to the system resolver.
            dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    if (hostname == alias) listOf(address) else Dns.SYSTEM.lookup(hostname)
            })
            // Scheme, port and path are kept around the alias; in the other branch an unzoned host
            // is wrapped in brackets instead, e.g. "[fe80::1]:631".
            resolved = url.substring(0, start) + alias + port + url.substring(pathStart)
        } else {
            resolved = url.substring(0, start) + "[" + host + "]" + port + url.substring(pathStart)
        }
    }
    return addInterceptor(ScopedUrl(resolved))
}

/** The URL given to [withScopedAddress], in the form okhttp requests take. */
fun OkHttpClient.getIpv6Address(): String =
    interceptors.filterIsInstance<ScopedUrl>().lastOrNull()?.url
        ?: throw IllegalStateException("No address set on this client")

/**
 * Without this JVM name the function would compile to the same static signature as the extension
 * above; Java calls it as getIpv6AddressOf(client).
 */
@JvmName("getIpv6AddressOf")
fun getIpv6Address(client: OkHttpClient): String = client.getIpv6Address()

/**
 * Connect, read and write all take the same value, in milliseconds.
 */
fun OkHttpClient.Builder.withTimeouts(timeout: Long): OkHttpClient.Builder =
    connectTimeout(timeout, TimeUnit.MILLISECONDS)
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .writeTimeout(timeout, TimeUnit.MILLISECONDS)

fun OkHttpClient.Builder.withTimeouts(timeout: Int): OkHttpClient.Builder = withTimeouts(timeout.toLong())

/** Printers serve self-signed certificates: TLS to them accepts any certificate and host name. */
fun trustAllCertificates(builder: OkHttpClient.Builder, trustAll: Boolean): OkHttpClient.Builder {
    if (trustAll) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS")
        context.init(null, arrayOf(trustManager), SecureRandom())
        builder.sslSocketFactory(context.socketFactory, trustManager)
        builder.hostnameVerifier { _, _ -> true }
    }
    return builder
}

fun OkHttpClient.Builder.trustAllCertificatesWithDefaults(): OkHttpClient.Builder = trustAllCertificates(this, true)
