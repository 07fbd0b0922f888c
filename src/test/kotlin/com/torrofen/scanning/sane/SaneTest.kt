/*
 * Exercises the Sane scanning wrapper under Robolectric. One test checks that init fails with a
 * link error every time when no native library is present, and does so within a timeout. The other
 * compiles a C library with gcc into a temporary directory and drives the full call order against
 * it: init, getDevices, open, getOptions and setOption, scan, close, exit. It then reads the JPEG
 * the scan wrote with ImageIO.
 */
package com.torrofen.scanning.sane

import android.os.Looper
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Sane loads its library once per process, so the test without a library runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class SaneTest {
    // The scan screen's init fails when libsanejni.so is missing from the pack directory; a later
    // init (the screen opened again) must fail the same way instead of waiting forever.
    @Test
    fun initWithoutLibraryFailsEachTime() {
        // The directory is created but left empty, and it is passed as both directory arguments,
        // so Sane has nothing to load.
        val dir = File(System.getProperty("java.io.tmpdir"), "no_lib_sane").apply { mkdirs() }.absolutePath
        repeat(2) {
            assertThrows(UnsatisfiedLinkError::class.java) {
                // withTimeout turns a hang on the second attempt into a
                // TimeoutCancellationException, which fails assertThrows because it is not an
                // UnsatisfiedLinkError.
                runBlocking { withTimeout(5000) { Sane.init(dir, dir, false) } }
            }
        }
    }

    // Through the stand-in library (stubs/native): find the device, read and set an option, scan
    // a 40x30 colour page in gray to a JPEG.
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun scansAPageFromTheStandIn() {
        val dir = Files.createTempDirectory("lib_sane").toFile()
        val jdk = System.getProperty("java.home")
        // Building needs gcc, the JDK's JNI headers and libjpeg on the host; a non-zero exit code
        // fails the test before any Sane call.
        val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-I$jdk/include", "-I$jdk/include/linux",
            File("stubs/native/sanejni_standin.c").absolutePath, "-ljpeg", "-o", File(dir, "libsanejni.so").path)
            .inheritIO().start()
        assertEquals(0, gcc.waitFor())
        File(dir, "devices").mkdirs()
        // A binary PPM header declares 40x30 pixels with a maximum of 255, followed by exactly
        // 40*30*3 = 3600 RGB bytes filled with a repeating 0..250 ramp.
        File(dir, "devices/page.ppm").writeBytes("P6 40 30 255\n".toByteArray() + ByteArray(40 * 30 * 3) { (it % 251).toByte() })
        val out = File(dir, "page.jpg")
        runBlocking {
            assertEquals(0, Sane.init(dir.path, dir.path, false))
            val (status, devices) = Sane.getDevices()
            // Status and device names are compared as one pair, so a failure shows both values.
            assertEquals(0 to listOf("standin:page.ppm"), status to devices.map { it.name })
            assertEquals(0, Sane.open(devices[0].name))
            val mode = Sane.getOptions().second.first { it.name == "mode" }
            assertEquals(listOf("Color", "Gray"), mode.possibleValues)
            assertEquals(0, Sane.setOption(mode.index, "Gray"))
            assertEquals("Gray", Sane.getOptions().second.first { it.name == "mode" }.value)
            // The progress callback runs on the main looper, which this test thread drives.
            val scan = CoroutineScope(Dispatchers.IO).async { Sane.scan(out.path) { false } }
            // The loop polls instead of blocking on the result, because blocking this thread would
            // leave the main looper idle and the scan could never finish; the 5 ms sleep keeps the
            // loop from spinning.
            while (!scan.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
            // The status comes first, then 40 and 30, the dimensions of the PPM page.
            assertEquals(Triple(0, 40, 30), scan.getCompleted())
            Sane.close()
            Sane.exit()
        }
        val image = ImageIO.read(out)
        // A single band means the JPEG was written in grayscale, matching the Gray mode set before
        // the scan.
        assertEquals(listOf(40, 30, 1), listOf(image.width, image.height, image.raster.numBands))
    }
}
