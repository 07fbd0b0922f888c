package app.net

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Applies one timeout, in milliseconds, to connecting, reading and writing.
 */
fun OkHttpClient.Builder.withTimeouts(timeout: Long): OkHttpClient.Builder =
    connectTimeout(timeout, TimeUnit.MILLISECONDS)
        .readTimeout(timeout, TimeUnit.MILLISECONDS)
        .writeTimeout(timeout, TimeUnit.MILLISECONDS)
