package com.torrofen.scanning.sane

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaneTest {
    // The scan screen's init fails when libsanejni.so is missing from the pack directory; a later
    // init (the screen opened again) must fail the same way instead of waiting forever.
    @Test
    fun initWithoutLibraryFailsEachTime() {
        val dir = File(System.getProperty("java.io.tmpdir"), "no_lib_sane").apply { mkdirs() }.absolutePath
        repeat(2) {
            assertThrows(UnsatisfiedLinkError::class.java) {
                runBlocking { withTimeout(5000) { Sane.init(dir, dir, false) } }
            }
        }
    }
}
