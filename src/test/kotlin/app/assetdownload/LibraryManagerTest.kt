/*
 * Tests LibraryManager against a LibPackServer that serves an empty packs folder in the app cache,
 * so every pack asked for is missing. The server URL is committed to the app preferences before
 * the manager is built, and the server is closed after each test. load turns the manager's
 * callback into a blocking Boolean.
 */
package app.assetdownload

import android.app.Application
import app.util2.PreferencesKt
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import packserver.LibPackServer

@RunWith(RobolectricTestRunner::class)
class LibraryManagerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val packs = File(app.cacheDir, "packs").apply { mkdirs() }
    private val server = LibPackServer(packs)
    private val manager = run {
        PreferencesKt.getAppPreferences(app).edit().putString("lib_packs_url", server.url).commit()
        LibraryManager(app, CoroutineScope(Dispatchers.IO))
    }

    @After
    fun stop() = server.close()

    private fun load(libId: String): Boolean? = runBlocking {
        val done = CompletableDeferred<Boolean>()
        // Only a non-null result completes the wait, so null callbacks are passed over. No result
        // within ten seconds fails with a timeout.
        manager.load(libId) { _, ok -> if (ok != null) done.complete(ok) }
        withTimeout(10_000) { done.await() }
    }

    @Test
    fun missingPackFailsOnce() {
        assertEquals(false, load("lib_k2render"))
        assertTrue(manager.hasFailed("lib_k2render"))
        // Reading the failure clears it, so the second query answers false.
        assertFalse(manager.hasFailed("lib_k2render"))
    }

    @Test
    fun wrongAbiLinkErrorUninstallsPackAndOthersAreRethrown() {
        File(manager.getInternalDir("lib_modpdfium"), "libmodpdfium.so").writeBytes(byteArrayOf(1))
        // A message naming another library is not treated as a wrong-ABI error: it is rethrown,
        // and the pack file stays.
        assertThrows(UnsatisfiedLinkError::class.java) {
            manager.handleLinkError("lib_modpdfium", UnsatisfiedLinkError("library \"libmodpng.so\" not found"))
        }
        assertTrue(File(app.filesDir, "lib_modpdfium/libmodpdfium.so").exists())

        val done = CompletableDeferred<Unit>()
        // The listener is added before the call because the pack is uninstalled asynchronously,
        // and the test has to see the unload.
        manager.addListener { if (!manager.isLoaded(it)) done.complete(Unit) }
        manager.handleLinkError("lib_modpdfium", UnsatisfiedLinkError("\"libmodpdfium.so\" is 32-bit instead of 64-bit"))
        runBlocking { withTimeout(10_000) { done.await() } }
        assertFalse(File(app.filesDir, "lib_modpdfium").exists())
    }
}
