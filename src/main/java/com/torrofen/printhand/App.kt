/*
 * Builds the app's shared services lazily, the first time each is read, and wires them together.
 * The print service receives the capabilities object, the client info, the Windows credential
 * store and the library manager's link-error handler, and the premium manager receives the
 * capabilities object too. createRenderDelegate picks a renderer from a document's MIME type and
 * the renderer setting, and getLibraryNames maps a renderer back to its library folder names.
 * onCreate sets analytics properties, sends standard output and error to logcat, and starts a
 * premium sync. Nested contracts build the intents for opening documents, picking images and
 * creating files.
 */
package com.torrofen.printhand

import app.analytics.AnalyticsLogger
import config.AppConfig
import com.torrofen.printservice.PrintersManager
import logging.ErrorLogger
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import app.assetdownload.LibraryManager
import discovery.WindowsAuth
import print.layout.PrintDocument
import drivers.PrinterDriverRegistry
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import pdfrender.AndroidPdfLoader
import pdfrender.ModpdfiumPdfLoader
import pdfrender.NativePdfLoader
import app.premium.PremiumManager
import printapi.PrinterService
import app.printing.PrinterManager
import app.render.RenderSource
import util.getAppPreferences
import util.getLanguageCode
import util.getSimCountry
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class App : Application() {
    /**
     * appConfig, renderSession and printService all read this object, so it exists before any of
     * them is built.
     */
    val printHand: PrintCapabilities by lazy { createPrintHand(this) }

    /**
     * Its storeName doubles as the device id in analytics and in the client info, and isPremium
     * feeds the client info.
     */
    val renderSession: PremiumManager by lazy { createRenderSession(this) }
    val driverRegistry: PrinterDriverRegistry by lazy { createDriverRegistry() }
    /**
     * createRenderDelegate reads pdfRenderer on every call, so a changed setting applies to the
     * next document rendered.
     */
    val engineSettings: AppPreferences by lazy { createEngineSettings(this) }
    val fileManager: LibraryManager by lazy { createFileManager(this) }
    /** The older screens' feature switches, answered by [printHand] and [engineSettings]. */
    val appConfig: AppConfig by lazy { AppConfig(printHand, engineSettings) }

    /**
     * Building it also builds printHand and fileManager, because createPrintService reads both.
     */
    val printService: PrinterManager by lazy { createPrintService(this) }

    /**
     * Built when App is constructed, but its country, locale, device id and premium flag are
     * computed on each read.
     */
    val appInfo: PrinterService.ClientAppInfo = ClientAppInfoImpl()
    val windowsAuth: WindowsAuth.WindowsAuthStore = WindowsAuthStoreImpl()

    /**
     * Shared by the library manager and the premium sync in onCreate; work launched here runs on
     * the main thread.
     */
    val coroutineScope = MainScope()

    /**
     * The older print engine's manager (printers, discovery, driver setup), on which the older
     * screens' printer calls run; made when one of them first asks for it. Its errors are
     * recorded like the app's others.
     */
    val printersManager: PrintersManager by lazy { PrintersManager(this, EngineErrorLogger, null) }

    /** The older screens read [appConfig] under this name too. */
    fun getConfig(): AppConfig = appConfig

    private fun createEngineSettings(application: App): AppPreferences {
        return AppPreferences(application)
    }

    private fun createDriverRegistry(): PrinterDriverRegistry {
        return PrinterDriverRegistry()
    }

    private fun createPrintHand(application: App): PrintCapabilities {
        return PrintCapabilities(application)
    }

    private fun createPrintService(application: App): PrinterManager {
        // The bound reference fileManager::handleLinkError reads fileManager at this point, so the
        // library manager is created together with the print service.
        return PrinterManager(application, printHand, appInfo, windowsAuth, application.fileManager::handleLinkError)
    }

    /**
     * Tags the error with the same folder name that createRenderDelegate hands the Pdfium loader.
     */
    private fun reportPdfiumLoadError(application: App, error: UnsatisfiedLinkError) {
        application.fileManager.handleLinkError("lib_modpdfium", error)
    }

    /**
     * Tags the error with the folder name of the native loader's main library.
     */
    private fun reportK2RenderLoadError(application: App, error: UnsatisfiedLinkError) {
        application.fileManager.handleLinkError("lib_k2render", error)
    }

    private fun createRenderSession(application: App): PremiumManager {
        return PremiumManager(application, printHand)
    }

    private fun createFileManager(application: App): LibraryManager {
        return LibraryManager(
            application,
            application.coroutineScope,
        )
    }

    /**
     * Only a PDF can get the system or Pdfium renderer. Every other MIME type, and a PDF with any
     * other setting, gets the native loader. The setting is compared exactly, case included. For
     * example, a PDF with "Pdfium" gets ModpdfiumPdfLoader, while an image with the same setting
     * gets NativePdfLoader.
     */
    fun createRenderDelegate(mimeType: String): PrintDocument.RenderDelegate {
        if (PrintCapabilities.mimeHelper.isPdfMime(mimeType) &&
            engineSettings.pdfRenderer == "System"
        ) {
            return AndroidPdfLoader()
        }

        return if (PrintCapabilities.mimeHelper.isPdfMime(mimeType) &&
            engineSettings.pdfRenderer == "Pdfium"
        ) {
            ModpdfiumPdfLoader(
                fileManager.getInternalDir("lib_modpdfium"),
            ) { error -> reportPdfiumLoadError(this, error) }
        } else {
            // The !! throws a NullPointerException when externalCacheDir is null, so this branch
            // needs external storage to be available.
            NativePdfLoader(
                fileManager.getInternalDir("lib_k2render"),
                fileManager.getExternalDir("lib_k2render"),
                fileManager.getExternalDir("lib_extra_fonts"),
                externalCacheDir!!,
            ) { error -> reportK2RenderLoadError(this, error) }
        }
    }

    /**
     * Passes through only the four listed driver ids. Any other id, a null source or a null
     * backend gives null.
     */
    fun resolveDriverName(source: RenderSource?): String? {
        return when (source?.backend?.getDriverId()) {
            "drv_gutenprint" -> "drv_gutenprint"
            "drv_escpr" -> "drv_escpr"
            "drv_hplip" -> "drv_hplip"
            "drv_splix" -> "drv_splix"
            else -> null
        }
    }

    /**
     * Gives (main library, fonts) for the renderers createRenderDelegate makes. The system
     * renderer needs no downloaded folders.
     */
    fun getLibraryNames(delegate: PrintDocument.RenderDelegate): Pair<String?, String?> {
        return when (delegate) {
            is NativePdfLoader -> Pair("lib_k2render", "lib_extra_fonts")
            is ModpdfiumPdfLoader -> Pair("lib_modpdfium", null)
            else -> Pair(null, null)
        }
    }

    override fun onCreate() {
        super.onCreate()
        PrintHand.setApplication(this)
        AnalyticsLogger.setCollectionEnabled(this, true)
        // Reading renderSession.storeName here creates the premium manager, and with it printHand,
        // during startup.
        AnalyticsLogger.setUserProperties(
            this,
            mapOf(
                "flavor" to "hammerprintFreemiumGoogleRetail",
                "flavor_product" to "hammerprint",
                "flavor_type" to "freemium",
                "flavor_store" to "google",
                "flavor_customer" to "retail",
                "device_id" to renderSession.storeName,
            ),
        )
        // From here on, anything printed to System.err reaches logcat at ERROR under "stderr", and
        // System.out at INFO under "stdout".
        System.setErr(LogPrintStream(Log.ERROR, "stderr"))
        System.setOut(LogPrintStream(Log.INFO, "stdout"))
        // launch returns at once, so onCreate does not wait for the sync to finish.
        coroutineScope.launch { renderSession.syncPremium() }
    }

    /**
     * Routes the older engine's errors to the same crash reporting as the rest of the app.
     */
    private object EngineErrorLogger : ErrorLogger {
        override fun onError(t: Throwable) {
            AnalyticsLogger.recordException(t)
        }

        /**
         * The tag is logged first, so it appears among the messages recorded before the exception.
         */
        override fun onError(t: Throwable, tag: String) {
            AnalyticsLogger.logMessage(tag)
            AnalyticsLogger.recordException(t)
        }
    }

    // Buffers written bytes and forwards each completed line to logcat.
    private class LogPrintStream(priority: Int, tag: String) :
        PrintStream(
            object : ByteArrayOutputStream() {
            /**
             * toString decodes the buffered bytes with the platform default charset. Text without
             * a final newline stays buffered until a later newline arrives.
             */
            private fun flushLine() {
                Log.println(priority, tag, toString())
                reset()
            }

            override fun write(oneByte: Int) {
                // The newline itself is never stored, so logged lines carry no trailing newline. A
                // carriage return, though, stays in the text.
                if (oneByte == '\n'.code) {
                    flushLine()
                } else {
                    super.write(oneByte)
                }
            }

            /**
             * Splits on every newline in the slice. For example, "ab\ncd" with offset 0 and len 5
             * buffers "ab", logs it, sets start to 3, then buffers "cd" for the next line.
             */
            override fun write(bytes: ByteArray, offset: Int, len: Int) {
                val end = offset + len
                var start = offset
                var index = offset
                while (index < end) {
                    if (bytes[index] == '\n'.code.toByte()) {
                        super.write(bytes, start, index - start)
                        flushLine()
                        start = index + 1
                    }
                    index++
                }
                if (start < end) {
                    super.write(bytes, start, end - start)
                }
            }
        },
        )

    /**
     * appName and version are fixed text, while the other properties are read fresh each time.
     */
    private inner class ClientAppInfoImpl : PrinterService.ClientAppInfo {
        override val appName = "10"
        override val version = "14.9.1"
        override val country: String get() = getSimCountry(this@App)
        override val locale: String get() = getLanguageCode(this@App)
        override val deviceId: String get() = renderSession.storeName
        override val isPremium: Boolean get() = renderSession.isPremium()
    }

    /**
     * Keeps one domain, user name and password per host in the app preferences, under keys built
     * from the host.
     */
    private inner class WindowsAuthStoreImpl : WindowsAuth.WindowsAuthStore {
        private val prefs by lazy { getAppPreferences(this@App) }

        /**
         * The host is lowercased with Locale.ROOT, so "PC1" and "pc1" both read
         * "win_auth_pc1_domain" and its siblings. A host with nothing saved gets three empty
         * strings.
         */
        override fun load(host: String): WindowsAuth.Credentials {
            val key = host.lowercase(Locale.ROOT)
            return WindowsAuth.Credentials(
                domain = prefs.getString("win_auth_${key}_domain", "") ?: "",
                username = prefs.getString("win_auth_${key}_username", "") ?: "",
                password = prefs.getString("win_auth_${key}_password", "") ?: "",
            )
        }

        /**
         * Overwrites all three values for the host. apply writes in the background, but a load
         * right after sees the new values.
         */
        override fun save(host: String, domain: String, username: String, password: String) {
            val key = host.lowercase(Locale.ROOT)
            prefs.edit()
                .putString("win_auth_${key}_domain", domain)
                .putString("win_auth_${key}_username", username)
                .putString("win_auth_${key}_password", password)
                .apply()
        }
    }

    /**
     * Prefers the document picker limited to the supported MIME types. When no activity resolves
     * it, it falls back to a GET_CONTENT chooser that accepts any type.
     */
    class OpenDocumentContract : ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            val openIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("*/*")
                .putExtra(
                    Intent.EXTRA_MIME_TYPES,
                    PrintCapabilities.mimeHelper.supportedMimeTypes,
                )
                .putExtra("android.content.extra.SHOW_ADVANCED", true)
            return if (openIntent.resolveActivity(context.packageManager) != null) {
                openIntent
            } else {
                Intent.createChooser(
                    Intent(Intent.ACTION_GET_CONTENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*"),
                    null,
                )
            }
        }

        /**
         * Gives null on cancel, or when the result carries no data.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
            intent?.data.takeIf { resultCode == Activity.RESULT_OK }
    }

    /**
     * Lets the user pick several images, and no other media.
     */
    class DriverPickContract : ActivityResultContract<Void?, List<Uri>?>() {
        private val picker = ActivityResultContracts.PickMultipleVisualMedia()

        override fun createIntent(context: Context, input: Void?): Intent =
            picker.createIntent(context, PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

        /**
         * An empty selection becomes null, so callers only need to check for null.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri>? =
            picker.parseResult(resultCode, intent).takeUnless { it.isEmpty() }
    }

    class CreateDocumentContract :
        ActivityResultContract<CreateDocumentContract.DocumentRequest, Uri?>() {
        enum class DocumentFormat(
            val mimeType: String,
            val extension: String,
        ) {
            PDF("application/pdf", ".pdf"),
            ZIP("application/zip", ".zip"),
            JPG("image/jpeg", ".jpg"),
        }

        class DocumentRequest(
            val baseName: String?,
            val format: DocumentFormat,
        )

        /**
         * The suggested title joins the base name and a timestamp with "-" and then adds the
         * extension. For example, base name "scan" with PDF gives "scan-", the timestamp and
         * ".pdf".
         */
        override fun createIntent(context: Context, input: DocumentRequest): Intent {
            return Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(input.format.mimeType)
                .putExtra(
                    Intent.EXTRA_TITLE,
                    listOf(
                        input.baseName,
                        fileNameDateFormat.format(Date()),
                    ).joinToString("-") + input.format.extension,
                )
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            // Any result other than RESULT_OK gives null, even when an intent came back.
            return intent.takeIf { resultCode == Activity.RESULT_OK }?.data
        }

        companion object {
            /**
             * Locale.US keeps the digits in file names ASCII, whatever the device locale.
             */
            private val fileNameDateFormat = SimpleDateFormat("yyMMdd_HHmm", Locale.US)
        }
    }
}
