package app.assetdownload

import java.io.InputStream

/**
 * A source of library pack zips: the APK's assets, Play asset delivery or the HTTP pack server.
 */
interface AssetExtractor {
    /**
     * Hands the zip of pack [name] to [consume] with the progress already reached; returns whether
     * it was consumed.
     */
    suspend fun fetchPack(
        name: String,
        onProgress: (Int) -> Unit,
        consume: (InputStream, percent: Int) -> Unit
    ): Boolean

    // Only the APK's assets hold pack zips ahead of a download.
    fun hasAssetZip(distributionId: String): Boolean = false
}
