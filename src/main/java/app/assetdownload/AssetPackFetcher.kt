/*
 * Downloads a named pack through the Play asset pack manager, hands its zip file to a consumer,
 * then removes the pack. The fetch request registers a state listener only once it succeeds. That
 * listener reports download progress and resumes the suspended coroutine on a final status. The
 * zip is then read from the pack's assets folder, and removal runs in every case, even when
 * reading fails. Any exception is recorded to analytics, so callers only see true or false.
 */
package app.assetdownload

import android.app.Application
import app.analytics.AnalyticsLogger
import com.google.android.play.core.assetpacks.AssetPackManagerFactory
import com.google.android.play.core.assetpacks.AssetPackState
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener
import com.google.android.play.core.assetpacks.model.AssetPackStatus
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetPackFetcher(app: Application) : AssetExtractor {
    /**
     * One manager per instance is shared by the fetch, the listener, the location lookup and the
     * removal.
     */
    private val assetPackManager = AssetPackManagerFactory.getInstance(app)

    /**
     * Runs on the IO dispatcher because the zip is opened and read from disk inside the coroutine.
     */
    override suspend fun fetchPack(
        name: String,
        onProgress: (Int) -> Unit,
        consume: (InputStream, percent: Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            // Suspends until the pack reaches COMPLETED, FAILED, CANCELED or a status that needs
            // wifi or user confirmation; any other status leaves the coroutine waiting.
            suspendCoroutine<Unit> { cont ->
                assetPackManager
                    .fetch(listOf(name))
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // Registered only after the fetch task succeeds, so updates from
                            // before that point are not observed.
                            assetPackManager.registerListener(
                                object : AssetPackStateUpdateListener {
                                    override fun onStateUpdate(assetPackState: AssetPackState) {
                                        when (assetPackState.status()) {
                                            // Downloading fills the first half of the progress range
                                            AssetPackStatus.DOWNLOADING ->
                                                onProgress(
                                                    (50.0 * assetPackState.bytesDownloaded() /
                                                        assetPackState.totalBytesToDownload()).toInt()
                                                )
                                            AssetPackStatus.COMPLETED -> {
                                                // Unregistering before resuming stops later updates
                                                // from resuming the same continuation a second time,
                                                // which would throw.
                                                assetPackManager.unregisterListener(this)
                                                cont.resume(Unit)
                                            }
                                            AssetPackStatus.FAILED,
                                            AssetPackStatus.CANCELED,
                                            AssetPackStatus.WAITING_FOR_WIFI,
                                            AssetPackStatus.REQUIRES_USER_CONFIRMATION -> {
                                                assetPackManager.unregisterListener(this)
                                                // The message carries the error code and status so
                                                // the analytics record shows which terminal case
                                                // fired.
                                                cont.resumeWithException(
                                                    Exception("fetch failed by reason ${assetPackState.errorCode()} with status ${assetPackState.status()}")
                                                )
                                            }
                                        }
                                    }
                                }
                            )
                        } else {
                            // A failed fetch task resumes at once with its own exception, and no
                            // listener is ever registered.
                            cont.resumeWithException(task.exception ?: Exception("fetch failed by unknown reason"))
                        }
                    }
            }.also {
                // Runs only if the wait resumed normally, because a resumed exception skips
                // straight to the outer catch.
                try {
                    // Opens assetsPath/<name>.zip, for example fonts.zip for pack "fonts", and
                    // passes percent 50 because download filled the first half. A null location
                    // throws into the outer catch.
                    FileInputStream(
                        assetPackManager.getPackLocation(name)?.let { loc ->
                            File(loc.assetsPath(), "$name.zip")
                        } ?: throw Exception("get pack location is null")
                    ).use { stream -> consume(stream, 50) }
                } finally {
                    // The pack is removed whether or not it could be consumed
                    suspendCoroutine<Unit> { cont ->
                        assetPackManager.removePack(name).addOnCompleteListener { cont.resume(Unit) }
                    }
                }
            }
            true
        } catch (e: Exception) {
            // Catches failures from the fetch, the file open, the consumer and the removal alike,
            // and returns false after recording them.
            AnalyticsLogger.recordException(e)
            false
        }
    }
}
