/*
 * Fetches a pack zip with one blocking GET on the IO dispatcher and hands the body stream to the
 * consumer with percent 0. onProgress is never called here. Success returns true, and any
 * exception is recorded and turned into false.
 */
package app.assetdownload

import app.analytics.AnalyticsLogger
import app.net.withTimeouts
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a pack zip over HTTP and streams the response body straight into the consumer. The
 * pack server's URL comes from a setting, the real host by default.
 */
class HttpPackFetcher(private val packsUrl: String? = null) : AssetExtractor {
    /**
     * Built once per instance with a 15000 ms value given to withTimeouts, and reused for every
     * fetch.
     */
    private val httpClient = OkHttpClient.Builder().withTimeouts(15000L).build()

    override suspend fun fetchPack(
        name: String,
        onProgress: (Int) -> Unit,
        consume: (InputStream, percent: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            // use closes the response after consume returns, so the consumer must finish reading
            // the stream inside that call.
            httpClient
                .newCall(
                    Request.Builder()
                        .url("${packsUrl ?: "https://downloads.example/android/libpacks"}/$name.zip")
                        .header(
                            "User-Agent",
                            "sampleappFreemiumGoogleRetail_14.9.1"
                        )
                        .get()
                        .build()
                )
                .execute()
                .use {
                    // Any non-2xx status throws, carrying the HTTP code and message into the
                    // analytics record.
                    if (it.isSuccessful) {
                        // Percent 0 because nothing was reported before streaming starts, unlike
                        // the asset pack path, which starts consumption at 50.
                        consume(
                            it.body?.byteStream() ?: throw Exception("Response body is null"),
                            0
                        )
                    } else {
                        throw Exception("Response http ${it.code} :: ${it.message}")
                    }
                }
            true
        } catch (e: Exception) {
            // Covers network, timeout, status and consumer failures alike.
            AnalyticsLogger.recordException(e)
            false
        }
    }
}
