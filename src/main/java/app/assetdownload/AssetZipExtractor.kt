/*
 * Locates and opens zip archives shipped in the app's assets: fetchPack streams "<name>.zip" to a
 * callback off the main thread, and hasAssetZip checks the asset root for it; both log errors and
 * return false.
 */
package app.assetdownload

import android.app.Application
import app.analytics.AnalyticsLogger
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AssetZipExtractor(
    private val app: Application
) : AssetExtractor {
    override suspend fun fetchPack(
        assetName: String,
        onProgress: (Int) -> Unit,
        onNewEntry: (InputStream, Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            val zipStream = app.assets.openFd("$assetName.zip").createInputStream()
            // The callback gets the whole archive as one stream with index 0, and that stream is
            // closed once the callback returns.
            zipStream.use { onNewEntry(it, 0) }

            true
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)

            false
        }
    }

    override fun hasAssetZip(distributionId: String) = try {
        // Only top-level assets are listed, and a null listing counts as absent.
        app.assets.list("")?.contains("$distributionId.zip") ?: false
    } catch (e: IOException) {
        AnalyticsLogger.recordException(e)
        false
    }
}
