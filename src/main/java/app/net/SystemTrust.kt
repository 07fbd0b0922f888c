/*
 * Builds a TLS context on the platform's default X509 trust manager and gives the OkHttp builder
 * its socket factory, wrapped to switch on newer TLS versions, together with that same manager.
 */
package app.net

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.OkHttpClient

/** Trusts the platform's certificate store, through a [TlsSocketFactory]. */
fun OkHttpClient.Builder.useSystemTrustManagers(): OkHttpClient.Builder {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    factory.init(null as KeyStore?)
    // first() throws NoSuchElementException if the platform offers no X509 trust manager.
    val trustManager = factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    val context = SSLContext.getInstance("TLS")
    context.init(null, arrayOf(trustManager), null)
    return sslSocketFactory(TlsSocketFactory(context.socketFactory), trustManager)
}
