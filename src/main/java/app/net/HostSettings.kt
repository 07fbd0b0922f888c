/*
 * Adds an OkHttp interceptor that looks up an override base URL for each request's host in the
 * cloud preferences and, when one is set, swaps in its scheme, host and port.
 */
package app.net

import android.content.Context
import app.util2.PreferencesKt
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/**
 * The cloud and mail services' hosts are the code's defaults. A "host:<name>" entry in the cloud
 * preferences (a base URL such as "http://127.0.0.1:8080") sends that host's requests there
 * instead, path and query kept, so that runs can point a service at a stand-in.
 */
fun OkHttpClient.Builder.withHostSettings(context: Context): OkHttpClient.Builder {
    val prefs = PreferencesKt.getCloudPreferences(context.applicationContext ?: context)
    return addInterceptor { chain ->
        val request = chain.request()
        // Read on every request, so a changed entry takes effect without rebuilding the client; a
        // malformed value makes toHttpUrl throw IllegalArgumentException.
        val base = prefs.getString("host:" + request.url.host, null)?.toHttpUrl()
        if (base == null) {
            chain.proceed(request)
        } else {
            val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
            chain.proceed(request.newBuilder().url(url).build())
        }
    }
}
