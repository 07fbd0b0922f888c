// Stand-in for Play asset delivery (com.google.android.play:asset-delivery), which is not served on
// Maven Central. Asset packs come only from Google Play; with no Play Store on this device every
// fetch fails, no pack has a location, and LibraryManager falls back to its HTTP pack server.
package com.google.android.play.core.assetpacks

import android.content.Context
import com.google.android.play.core.tasks.Task

object AssetPackManagerFactory {
    @JvmStatic
    fun getInstance(context: Context): AssetPackManager = AssetPackManager(context.applicationContext)
}

class AssetPackManager internal constructor(context: Context) {
    fun fetch(packNames: List<String>): Task<Map<String, AssetPackState>> =
        Task.forException(
            IllegalStateException("Play asset delivery is not available for ${packNames.joinToString()}")
        )

    // No pack is ever fetched here, so no state update is ever sent.
    fun registerListener(listener: AssetPackStateUpdateListener) {}
    fun unregisterListener(listener: AssetPackStateUpdateListener) {}

    fun getPackLocation(packName: String): AssetPackLocation? = null

    /**
     * Deletes nothing and always succeeds in this stub; Play asset delivery removes the pack's
     * files from the app's storage.
     */
    fun removePack(packName: String): Task<Void?> = Task.forResult()
}

class AssetPackLocation(private val path: String) {
    fun path(): String = path
    // A pack's files that were packaged as assets lie in its assets folder.
    fun assetsPath(): String = java.io.File(path, "assets").path
}

class AssetPackState(
    private val status: Int,
    private val errorCode: Int,
    private val bytesDownloaded: Long,
    private val totalBytesToDownload: Long,
) {
    fun status(): Int = status
    fun errorCode(): Int = errorCode
    fun bytesDownloaded(): Long = bytesDownloaded
    fun totalBytesToDownload(): Long = totalBytesToDownload
}

fun interface AssetPackStateUpdateListener {
    fun onStateUpdate(assetPackState: AssetPackState)
}
