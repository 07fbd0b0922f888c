package printer.raster2

import com.torrofen.printhand.App
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.InflaterInputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.printer.LoopbackPrinter

/** The families printed by the older engine's drivers, and the OKI 9-pin, Rego and Able Systems ones: one text page each, as the loopback printer receives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OlderLanguageDriversTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    private fun print(model: String, driverId: String, paper: String? = null, content: String = "page") =
        printTextPage(app, printer, model, driverId, paper, content)

    private fun u16(data: ByteArray, at: Int) = (data[at].toInt() and 0xff) or ((data[at + 1].toInt() and 0xff) shl 8)

    @Test
    fun epsonMobilePageArrivesAsEscPosRasterGraphics() {
        val job = print("Epson TM-P80", "internal|||generic_escpos")
        // GS W: 576 dots across
        assertArrayEquals(byteArrayOf(0x1d, 0x57, 0x40, 0x02), job.copyOfRange(0, 4))
        // then GS 8 L raster graphics (fn 112, monochrome) of 72 bytes a row, up to 512 rows each
        var at = 4
        var rows = 0
        var ink = false
        while (at < job.size) {
            val height = u16(job, at + 15)
            assertArrayEquals(byteArrayOf(0x1d, 0x38, 0x4c), job.copyOfRange(at, at + 3))
            assertEquals(10 + 72 * height, u16(job, at + 3))
            assertArrayEquals(byteArrayOf(0, 0, 0x30, 0x70, 0x30, 1, 1, 0x31, 0x40, 0x02), job.copyOfRange(at + 5, at + 15))
            ink = ink || job.copyOfRange(at + 17, at + 17 + 72 * height).any { it != 0.toByte() }
            rows += height
            at += 17 + 72 * height
        }
        // the driver's default paper, 3 x 11 in, at 203 dpi within its 22 pt top and 6 pt bottom margins
        assertEquals(792 * 203 / 72 - 22 * 203 / 72 - 6 * 203 / 72, rows)
        assertTrue(ink)
    }

    @Test
    fun ableSystemsPageArrivesInBandsOf24DotsToItsLastRow() {
        val job = print("Able Systems AP1300", "internal|||able_systems")
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x1b, 0x21, 3), job.copyOfRange(0, 5))
        // ESC * 32: 384 columns of 24 dots, 3 bytes each
        var at = 5
        var bands = 0
        while (job[at] == 0x1b.toByte() && job[at + 1] == 0x2a.toByte()) {
            assertArrayEquals(byteArrayOf(0x1b, 0x2a, 32, 0x80.toByte(), 1), job.copyOfRange(at, at + 5))
            bands++
            at += 5 + 1152
        }
        // the default paper, 164 x 230 pt within 14 pt margins, at 203 dpi: 570 rows in 24 bands, the last partly filled; then ESC J 112
        assertEquals(24, bands)
        assertArrayEquals(byteArrayOf(0x1b, 0x4a, 112), job.copyOfRange(at, job.size))
    }

    @Test
    fun fujitsuPageArrivesAsRunLengthRows() {
        val job = print("Fujitsu FTP-628MCL", "internal|||generic_fujitsu2inch")
        // GS W: 384 dots across
        assertArrayEquals(byteArrayOf(0x1d, 0x57, 0x80.toByte(), 0x01), job.copyOfRange(0, 4))
        // each row: 47 and its 48 bytes, or -47 and the one byte repeated across it
        var at = 4
        var rows = 0
        var ink = false
        while (job[at] == 47.toByte() || job[at] == (-47).toByte()) {
            val bytes = if (job[at] == 47.toByte()) 48 else 1
            ink = ink || job.copyOfRange(at + 1, at + 1 + bytes).any { it != 0.toByte() }
            rows++
            at += 1 + bytes
        }
        // the 2 x 3 in roll at 203 dpi, then a feed (ESC J 160) and a blank row
        assertEquals(230 * 203 / 72, rows)
        assertTrue(ink)
        assertArrayEquals(byteArrayOf(0x1b, 0x4a, 0xa0.toByte()) + ByteArray(48), job.copyOfRange(at, job.size))
    }

    @Test
    fun ricohPageArrivesAsPjlAndJbig() {
        val job = print("RICOH Aficio SP 100", "internal|||generic_ricoh_jbig")
        val text = String(job, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("\u001b%-12345X@PJL\r\n@PJL SET FILENAME=Document\r\n@PJL SET COMPRESS=JBIG\r\n"))
        val header = "@PJL SET PAPER=LETTER\r\n@PJL SET PAPERWIDTH=5100\r\n@PJL SET PAPERLENGTH=6600\r\n@PJL SET RESOLUTION=600\r\n"
        var at = text.indexOf(header) + header.length
        assertTrue(at > header.length)
        // the image in IMAGELEN pieces
        val image = ByteArrayOutputStream()
        while (text.startsWith("@PJL SET IMAGELEN=", at)) {
            val end = text.indexOf("\r\n", at)
            val length = text.substring(at + 18, end).toInt()
            image.write(job, end + 2, length)
            at = end + 2 + length
        }
        val jbig = image.toByteArray()
        // a JBIG header: one plane 5100 x 6600, stripes of 128 lines, two-line template and typical prediction
        assertArrayEquals(byteArrayOf(0, 0, 1, 0), jbig.copyOfRange(0, 4))
        val bih = ByteBuffer.wrap(jbig, 4, 16)
        assertEquals(5100, bih.int)
        assertEquals(6600, bih.int)
        assertEquals(128, bih.int)
        assertArrayEquals(byteArrayOf(0, 0, 0, 0x48), ByteArray(4).also { bih.get(it) })
        // each of the 52 stripes ends in ESC SDNORM (an ESC in the data is followed by a 0)
        assertEquals(6600 / 128 + 1, (20 until jbig.size - 1).count { jbig[it] == 0xff.toByte() && jbig[it + 1] == 0x02.toByte() })
        assertArrayEquals(byteArrayOf(0xff.toByte(), 0x02), jbig.copyOfRange(jbig.size - 2, jbig.size))
        val dots = Regex("^@PJL SET DOTCOUNT=(\\d+)\r\n@PJL SET PAGESTATUS=END\r\n@PJL EOJ\r\n\u001b%-12345X$").find(text.substring(at))!!
        assertTrue(dots.groupValues[1].toLong() > 0)
    }

    /** OPL's "key=value;" records; a Data record's bytes are kept apart under "RasterObject.Data". */
    private fun oplRecords(job: ByteArray): List<Pair<String, ByteArray?>> {
        val text = String(job, Charsets.ISO_8859_1)
        assertTrue(text.startsWith("LockPrinterWait?") && text.endsWith("UnlockPrinter?"))
        val records = ArrayList<Pair<String, ByteArray?>>()
        var at = "LockPrinterWait?".length
        while (at < text.length - "UnlockPrinter?".length) {
            if (text.startsWith("RasterObject.Data#", at)) {
                val equals = text.indexOf('=', at)
                val length = text.substring(at + 18, equals).toInt()
                records.add("RasterObject.Data" to job.copyOfRange(equals + 1, equals + 1 + length))
                assertEquals(';', text[equals + 1 + length])
                at = equals + 2 + length
            } else {
                val end = text.indexOf(';', at)
                records.add(text.substring(at, end) to null)
                at = end + 1
            }
        }
        return records
    }

    @Test
    fun kodakPageArrivesAsOplInBothItsRasterForms() {
        // gziptok: 8-bit rows, deflated; a row is its inked pixels (count, 0) in three planes, then a white run (count, 1)
        var records = oplRecords(print("KODAK ESP C310", "internal|||generic_oplgziptok", "photo"))
        var keys = records.map { it.first }
        assertEquals(listOf("Event=StartOfJob", "MediaType=custom-media-type-og0-plain-1-paper-0", "MediaSize=na_index4x6_4x6in"), keys.take(3))
        assertTrue(keys.containsAll(listOf("Resolution=600x600", "PrintColorspace=Color", "RasterObject.Compression=GZIPTok",
            "RasterObject.Width=2400", "RasterObject.Height=3600")))
        assertEquals(listOf("Event=EndOfPage", "Event=EndOfJob"), keys.takeLast(2))
        val deflated = ByteArrayOutputStream()
        records.filter { it.second != null }.forEach { deflated.write(it.second!!) }
        val rows = InflaterInputStream(deflated.toByteArray().inputStream()).readBytes()
        var at = 0
        var count = 0
        var inked = 0
        while (at < rows.size) {
            var width = 0
            if (rows[at + 2] == 0.toByte()) {
                width = u16(rows, at)
                at += 4 + 3 * width
                inked++
            }
            if (width < 2400) {
                assertEquals(1.toByte(), rows[at + 2])
                assertEquals(2400 - width, u16(rows, at))
                at += 4
            }
            count++
        }
        assertEquals(3600, count)
        assertTrue(inked > 0)

        // jbig: 1-bit planes at 300 dpi, every line four times; blank bands are skipped, the others coded as one JBIG image
        printer.jobs.clear()
        records = oplRecords(print("KODAK ESP 5250", "internal|||generic_opl", "photo"))
        keys = records.map { it.first }
        assertEquals("MediaType=custom-media-type-kodak-brightwhiteplain-0-paper-0", keys[1])
        assertTrue(keys.containsAll(listOf("Resolution=300x300", "RasterObject.Compression=JBIG", "RasterObject.Width=1200",
            "RasterObject.Height=7200")))
        val bands = keys.mapNotNull { Regex("RasterObject.(Extent=skip,|BandHeight=)(\\d+)").matchEntire(it)?.groupValues?.get(2)?.toInt() }
        assertEquals(7200, bands.sum())
        assertTrue(keys.contains("Event=EndOfBand"))
        // the image's header: 5 planes of 160 bytes side by side (6400 dots), 7200 lines, variable length
        val jbig = records.first { it.second != null }.second!!
        val bih = ByteBuffer.wrap(jbig, 0, 20)
        assertEquals(0x00000100, bih.int)
        assertEquals(6400, bih.int)
        assertEquals(7200, bih.int)
        assertEquals(128, bih.int)
        assertEquals(0x68, bih.int)
    }

    @Test
    fun okiPageArrivesAsNinePinLines() {
        // A4 with a top margin wider than the left one
        val job = print("OKI ML 320", "internal|||generic_oki9pin")
        // lines of dots (ESC density, length, dots, CR), each followed by a feed (ESC J n); the page ends in a form feed
        assertTrue(job.toList().windowed(2).any { it == listOf<Byte>(0x1b, 0x4a) })
        assertEquals(0x0c.toByte(), job.last())
    }

    @Test
    fun regoSkipOfMoreThan255BlankRowsIsFedIn255LineSteps() {
        val job = print("RG-MLP80A", "internal|||rego", "custom_roll_2in", "top" + "\n".repeat(30) + "end")
        // each inked row: ESC $ n (offset), then feeds of 255 lines while the skip is longer, then 0x15 skip 0x16 length and its bytes
        var at = 0
        var rows = 0
        var longFeeds = 0
        while (job[at] == 0x1b.toByte()) {
            assertEquals(0x24.toByte(), job[at + 1])
            at += 3
            while (job[at] == 0x15.toByte() && job[at + 2] == 0x15.toByte()) {
                assertEquals(0xff.toByte(), job[at + 1])
                longFeeds++
                at += 2
            }
            assertEquals(0x15.toByte(), job[at])
            assertEquals(0x16.toByte(), job[at + 2])
            at += 4 + (job[at + 3].toInt() and 0xff)
            rows++
        }
        assertTrue(job.copyOfRange(at, job.size).all { it == 0.toByte() })
        assertTrue(rows > 0)
        assertTrue(longFeeds > 0)
    }
}
