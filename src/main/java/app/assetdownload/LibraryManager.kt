package app.assetdownload

import android.app.Application
import android.os.Build
import android.text.TextUtils
import app.analytics.AnalyticsLogger
import app.resources2.ProductIds
import app.util2.PreferencesKt
import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tracks download, install and uninstall of optional native libraries, reporting each status
 * change by library id to the registered listeners.
 */
class LibraryManager(private val app: Application, private val scope: CoroutineScope) {
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()
    private val prefs = PreferencesKt.getAppPreferences(app)

    private val store = AssetZipExtractor(app)
    private val grab = AssetPackFetcher(app)
    /**
     * The URL for this fetcher comes from the "lib_packs_url" preference, read once when the
     * manager is built, so a later change to it takes effect only in a new instance.
     */
    private val state = HttpPackFetcher(prefs.getString("lib_packs_url", null))

    // Per-library status: 0..100 = download progress, -2 = uninstall pending, -3 = load failed
    private val statuses = ConcurrentHashMap<String, Int>()
    /**
     * Reduces the first supported ABI to one of four suffixes: "arm64-v8a" gives "arm_64",
     * "x86_64" gives "x86_64", "armeabi-v7a" gives "arm". It must be set before specs, which reads
     * it during construction.
     */
    private val abi = Build.SUPPORTED_ABIS[0].let { (if(it.contains("x86")) "x86" else "arm") + if(it.contains("64")) "_64" else "" }

    fun addListener(listener: (String) -> Unit) { listeners += listener }
    fun removeListener(listener: (String) -> Unit) { listeners -= listener }

    /**
     * The callback receives progress as (percent, null) while loading and (null, success) exactly
     * once at the end.
     */
    fun load(libId: String, callback: ((Int?, Boolean?) -> Unit)? = null) {
        statuses[libId] = 0
        notifyListeners(libId)

        scope.launch {
            var action: Job? = null
            var progress = 0
            // Progress only moves forward, so a lower value is ignored. Each new value cancels the
            // still-pending update job and launches a new child one, so listeners see the latest
            // value rather than every step.
            val report = { value: Int ->
                if (value > progress) {
                    progress = value
                    action?.cancel()
                    action = launch {
                        statuses[libId] = progress
                        notifyListeners(libId)
                        callback?.invoke(progress, null)
                    }
                }
            }

            // An installed asset zip is extracted locally. Otherwise the asset-pack fetcher is
            // tried first, and the HTTP fetcher runs only if that fails.
            val ok = if (isInstalled(libId)) loadLibrary(store, libId, report) else loadLibrary(grab, libId, report) || loadLibrary(state, libId, report)

            // Cancelling the last pending progress job keeps a late progress update from landing
            // after the final status below.
            action?.cancel()
            if (ok) {
                statuses.remove(libId)
                // Records the installed libName under a per-ABI key, which isUpToDate compares
                // against.
                prefs.edit().putString("${libId}_$abi", getLibName(libId)).apply()
            } else statuses[libId] = -3
            notifyListeners(libId)
            callback?.invoke(null, ok)
        }
    }

    fun uninstall(libId: String) {
        statuses[libId] = -2
        notifyListeners(libId)

        scope.launch {
            // Both directories are removed before the preference keys are cleared and the -2
            // status is dropped.
            deleteTree(getExternalDir(libId))
            deleteTree(getInternalDir(libId))

            prefs.edit().remove("${libId}_$abi").remove(libId).apply()
            statuses.remove(libId)
            notifyListeners(libId)
        }
    }

    fun handleLinkError(libId: String, e: UnsatisfiedLinkError) {
        // Rethrows unless the message mentions both "32" and "64". Only such errors lead to
        // uninstalling the library and logging the exception.
        if (e.message?.contains("32") != true || e.message?.contains("64") != true) throw e
        uninstall(libId)
        AnalyticsLogger.recordException(e)
    }

    fun clearFailed() { statuses.entries.removeAll(::isFailedEntry) }
    fun isLoaded(libId: String) = statuses[libId] == -2
    // Clears the failed state of libId and returns whether it was set
    fun hasFailed(libId: String) = statuses.entries.removeAll { e -> isFailedFor(libId, e) }
    /**
     * Throws if libId has no entry in specs.
     */
    fun isInstalled(libId: String) = store.hasAssetZip(getSpecFile(libId)!!)
    /**
     * Matches the stored per-ABI name, or the value under the bare libId key with dots and hyphens
     * turned into underscores, so "1.2-3" matches a libName of "1_2_3".
     */
    fun isUpToDate(libId: String) = TextUtils.equals(getLibName(libId), prefs.getString("${libId}_$abi", "")) || TextUtils.equals(getLibName(libId), prefs.getString(libId, "")?.replace("[.\\-]".toRegex(), "_"))
    /**
     * Returns -1 when there is no entry or when it holds a negative marker such as -2 or -3.
     */
    fun getStatus(libId: String) = statuses[libId].takeIf{ e -> e != null && e >= 0 } ?: -1
    fun getInternalDir(libId: String) = app.filesDir.childDir(libId)
    fun getExternalDir(libId: String) = app.getExternalFilesDir(null).childDir(libId)

    private fun getSpecFile(libId: String) = specs[libId]?.fileName
    fun getVersion(libId: String) = specs[libId]?.version ?: 0
    private fun getLibName(libId: String) = specs[libId]?.libName

    private fun notifyListeners(libId: String) { listeners.forEach { it(libId) } }
    private fun isFailedFor(libId: String, e: MutableMap.MutableEntry<String, Int>) = e.key == libId && e.value == -3
    private fun isFailedEntry(e: MutableMap.MutableEntry<String, Int>) = e.value == -3

    /**
     * Creates the directory on first access, so callers always get a path that exists.
     */
    private fun File.childDir(sub: String) = File(this, sub).apply { if(!exists()) mkdirs() }

    /**
     * Runs on the IO dispatcher and deletes children before their directory, because a directory
     * can only be removed once it is empty.
     */
    private suspend fun deleteTree(file: File): Unit = withContext(Dispatchers.IO) {
        if (!file.exists()) {
            return@withContext
        }
        if (!file.isDirectory) {
            file.delete()
            return@withContext
        }

        // When listFiles returns null, the directory cannot be listed, so only a delete of the
        // directory itself is attempted.
        file.listFiles()?.forEach { deleteTree(it) } ?: run {
            file.delete()
            return@withContext
        }
        file.delete()
    }

    /**
     * Returns false when libId has no spec or the extractor reports failure.
     */
    private suspend fun loadLibrary(extractor: AssetExtractor, libId: String, listener: (Int) -> Unit) =
        getSpecFile(libId)?.let { spec -> extractor.fetchPack(spec, listener) { input, i -> extractArchive(libId, listener, input, i) } } ?: false

    /**
     * Scans every product name for one that starts with libId and ends with the ABI suffix,
     * keeping its name and its number from ProductIds.versions. With no match, fileName is "" and
     * version is 0.
     */
    private class LibraryEntry(libId: String, abi: String) {
        val fileName: String
        val version: Int

        init {
            // The last matching product wins
            var name = ""
            var size = 0
            for (i in ProductIds.names.indices) {
                val candidate = ProductIds.names[i]
                if (candidate.startsWith(libId) && candidate.endsWith(abi)) {
                    size = ProductIds.versions[i]
                    name = candidate
                }
            }
            fileName = name
            version = size
        }

        /**
         * Strips the id prefix and ABI suffix, so "lib_sane_1_2_arm_64" becomes "1_2".
         */
        val libName = fileName.replace(libId + "_", "").replace("_" + abi, "")
    }

    /**
     * The fonts package uses the "any" suffix. Every other library is resolved for this device's
     * ABI.
     */
    private val specs = run {
        val libConnect = { id: String -> LibraryEntry(id, abi) }
        val base = { id: String -> LibraryEntry(id, "any") }
        mapOf(
            "lib_k2render" to libConnect("lib_k2render"),
            "lib_extra_fonts" to base("lib_extra_fonts"),
            "lib_modpdfium" to libConnect("lib_modpdfium"),
            "drv_escpr" to libConnect("drv_escpr"),
            "drv_gutenprint" to libConnect("drv_gutenprint"),
            "drv_hplip" to libConnect("drv_hplip"),
            "drv_splix" to libConnect("drv_splix"),
            "lib_sane" to libConnect("lib_sane")
        )
    }

    /**
     * Entries under "phone/" go to internal storage and entries under "sdcard/" to external
     * storage. Entries with any other prefix are skipped.
     */
    private fun extractArchive(libId: String, listener: (Int) -> Unit, inputStream: InputStream, start: Int) =
        with(ZipInputStream(ProgressInputStream(inputStream, listener, start, libId))) {
            val phone = getInternalDir(libId)
            val drive = getExternalDir(libId)

            generateSequence(nextEntry) { nextEntry }.forEach {
                val dest = with(it.name) {
                    when {
                        startsWith("phone/") -> File(phone, replace("phone/", ""))
                        startsWith("sdcard/") -> File(drive, replace("sdcard/", ""))
                        else -> null
                    }
                }
                // The canonical-path check rejects entries that resolve outside both target
                // directories, such as ones containing "../", and stops the whole extraction.
                dest?.let { f ->
                    if(f.canonicalPath.startsWith(phone.canonicalPath) || f.canonicalPath.startsWith(drive.canonicalPath)) {
                        // Inside this block, copyTo reads from the ZipInputStream receiver, which
                        // copies only the current entry.
                        if(!it.isDirectory) FileOutputStream(f).use { copyTo(it) } else if(!f.exists()) f.mkdirs()
                    } else throw SecurityException("path traversal attack :: ${it.name}")
                }
            }
        }

    /**
     * Maps bytes read onto the range from start to 100, using getVersion as the expected total.
     */
    private inner class ProgressInputStream(stream: InputStream, private val listener: (Int) -> Unit, private val start: Int, private val libId: String): FilterInputStream(stream) {
        private fun notify(total: Int) {
            // For example, with start 20, version 1000 and 500 bytes read, this gives 20 + 80 *
            // 500 / 1000 = 60. The multiplication is done in Long before dividing.
            listener(start + ((100 - start).toLong() * total / getVersion(libId)).toInt())
            bytesRead = total
        }

        private var bytesRead = 0

        override fun read(): Int  = super.read().apply { if(this != -1) notify(bytesRead + 1) }
        /**
         * Routes through the three-argument read so that bytes are counted in only one place.
         */
        override fun read(b: ByteArray) = read(b, 0, b.size)
        override fun read(b: ByteArray, off: Int, len: Int) = super.read(b, off, len).apply { if(this != -1) notify(bytesRead + this) }
    }

    companion object
}
