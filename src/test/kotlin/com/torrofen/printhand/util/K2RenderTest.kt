/*
 * Checks that opening a document when the native library file is missing fails with
 * UnsatisfiedLinkError on every call, not only the first. Both calls run in turn on one daemon
 * thread that is joined for at most 5 s. A second call that blocked would leave only one error,
 * and the count check would fail.
 */
package com.torrofen.printhand.util

import java.io.File
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class K2RenderTest {
    @Test
    fun missingLibraryThrowsLinkErrorEachTime() {
        val app = RuntimeEnvironment.getApplication()
        val pdf = File(app.cacheDir, "a.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        val errors = mutableListOf<Throwable?>()
        // A second open must not wait for a document the first one never opened.
        thread(isDaemon = true) {
            repeat(2) {
                errors += runCatching {
                    K2Render.openDocument(File(app.filesDir, "lib_k2render"), arrayOf(), app.cacheDir, pdf, null)
                }.exceptionOrNull()
            }
        }.join(5_000)
        assertEquals(2, errors.count { it is UnsatisfiedLinkError })
    }
}
