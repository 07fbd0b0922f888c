/*
 * Prints one text page for each of two laser models through printTextPage and checks the job bytes
 * the loopback printer received. The headers are compared byte for byte, and the page size,
 * margins and row width are derived from points at the job's resolution. captBands decodes the
 * band stream at bit level, turning it back into rows of a fixed width. It combines a bit reader
 * over masked bytes, variable-length run counts, and per-band state: the row above, a
 * move-to-front list of recent bytes, two copy-direction toggles and a pending long-run prefix.
 * That state is reset for every band. The second test instead walks 17-byte band headers and the
 * JBIG header inside each band.
 */
package printer.raster2

import com.torrofen.printhand.App
import java.nio.ByteBuffer
import java.nio.ByteOrder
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

/** The Canon CAPT and Panasonic GDI lasers: one text page each, as the loopback printer receives it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptPclDriversTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    private fun print(model: String, driverId: String) = printTextPage(app, printer, model, driverId)

    /**
     * Reads an unsigned little-endian 16-bit value; for example, bytes 0x50, 0x02 give 592.
     */
    private fun u16(data: ByteArray, at: Int) = (data[at].toInt() and 0xff) or ((data[at + 1].toInt() and 0xff) shl 8)

    /**
     * Decodes CAPT bands (codes XORed with 0x43, each band ending in 1111111000 and one bits to a
     * 4-byte boundary) into rows of [width] bytes; returns the rows of each band.
     */
    private fun captBands(data: ByteArray, width: Int): List<List<ByteArray>> {
        var at = 0
        // at is a bit position. Each byte is XORed with 0x43 and read from its most significant
        // bit down, and each call advances at by one.
        fun bit(): Int = ((data[at shr 3].toInt() xor 0x43) shr (7 - (at and 7)) and 1).also { at++ }
        // Reads n bits, most significant first.
        fun bits(n: Int): Int { var v = 0; repeat(n) { v = (v shl 1) or bit() }; return v }
        // a run length: n ones and a zero, then 1 ("0"), 2 ("11"), 3 ("10"), or 2^(n+2)-1 less n+1 bits; six ones for 0
        fun count(): Int {
            var n = 0
            // Examples: "0 0" gives 1, "0 1 1" gives 2 and "0 1 0" gives 3. "1 1 0" followed by
            // 101 gives n = 2 and (1 shl 4) - 1 - 5 = 10. Six ones give 0 without consuming a
            // closing zero.
            while (n < 6 && bit() == 1) n++
            return when {
                n == 6 -> 0
                n > 0 -> (1 shl (n + 2)) - 1 - bits(n + 1)
                bit() == 0 -> 1
                else -> if (bit() == 1) 2 else 3
            }
        }
        // The outer loop runs until every bit is used. Each band starts with a zeroed row above,
        // so vertical copies in its first row give zero bytes.
        val bands = ArrayList<List<ByteArray>>()
        while (at < data.size * 8) {
            val rows = ArrayList<ByteArray>()
            var above = ByteArray(width)
            var line = ByteArray(width)
            var x = 0
            // recent holds up to 16 literal bytes, most recent first; index 15 - bits(4) picks one
            // of them.
            val recent = ArrayList<Byte>()
            var diagonal = false
            var twoLeft = false
            var long = 0
            // Writes one byte; when the row is full, the row is stored, becomes the row above, and
            // a new row begins at x = 0.
            fun put(b: Byte) {
                line[x++] = b
                if (x == width) { rows.add(line); above = line; line = ByteArray(width); x = 0 }
            }
            // Moves b to the front of the recent list, removing any earlier copy and dropping the
            // 17th entry.
            fun literal(b: Byte) { recent.remove(b); recent.add(0, b); if (recent.size > 16) recent.removeAt(16) }
            // Vertical copies take from the row above (one byte to the right when diagonal is
            // set). Horizontal copies repeat the byte one or two to the left. The count adds any
            // pending long prefix, which is then cleared.
            fun copy(vertical: Boolean) {
                repeat(long + count()) { put(if (vertical) above[x + if (diagonal) 1 else 0] else line[x - if (twoLeft) 2 else 1]) }
                long = 0
            }
            while (true) {
                // Opcodes: 0 is a vertical copy; 10 is a recent byte; 1100 toggles diagonal and
                // copies vertically; 1101 is an 8-bit literal; 1110 is a horizontal copy. The
                // fifth bit must be 1: 111110 toggles twoLeft and copies horizontally, 11111100
                // sets a long prefix of 128 * count, 11111101 is a literal zero, and 1111111000
                // ends the band.
                if (bit() == 0) { copy(true); continue }
                if (bit() == 0) { val b = recent[15 - bits(4)]; literal(b); put(b); continue }
                if (bit() == 0) {
                    if (bit() == 0) { diagonal = !diagonal; copy(true) } else { val b = bits(8).toByte(); literal(b); put(b) }
                    continue
                }
                if (bit() == 0) { copy(false); continue }
                assertEquals(1, bit())
                if (bit() == 0) { twoLeft = !twoLeft; copy(false); continue }
                if (bit() == 0) {
                    if (bit() == 0) long = 128 * count() else { literal(0); put(0) }
                    continue
                }
                assertEquals(0, bits(3))
                // After the end code, one bits pad the band to a 32-bit boundary, so the next band
                // starts on a 4-byte edge.
                while (at % 32 != 0) assertEquals(1, bit())
                break
            }
            // A band must end on a row boundary.
            assertEquals(0, x)
            bands.add(rows)
        }
        return bands
    }

    @Test
    fun canonCaptPageArrivesAsCaptBands() {
        val job = print("Canon LBP2900", "internal|||generic_capt")
        // the job header (the 128-byte form): A4 by colour mode 9 and an unnamed paper
        val header = ByteArray(128).also {
            // assertArrayEquals covers all 128 bytes, so every byte not set here must be zero.
            it[0] = 2; it[2] = 128.toByte(); it[4] = 9; it[76] = 7; it[84] = 1; it[88] = 1; it[92] = 1; it[100] = -7; it[101] = 8
        }
        assertArrayEquals(header, job.copyOfRange(0, 128))
        // the page header: A4 at 600 x 400 dpi, its 13/14 pt margins, 592 bytes a row
        val page = job.copyOfRange(128, 200)
        assertArrayEquals(byteArrayOf(-96, -48, 72, 0, 0, 0, -68, 9, 2), page.copyOfRange(0, 9))
        // (842 - 14) * 400 / 72 = 4600, less 14 * 400 / 72 = 77, leaves 4523 rows.
        val height = (842 - 14) * 400 / 72 - 14 * 400 / 72
        // The expected fields are 108 dots of left margin, 77 lines of top margin, 592 bytes a
        // row, 4523 rows, 4958 dots across and 4677 lines down.
        assertEquals(listOf(13 * 600 / 72, 14 * 400 / 72, 592, height, 595 * 600 / 72, 842 * 400 / 72),
            (26..36 step 2).map { u16(page, it) })
        // then bands of up to 128 rows that decode to the page's rows, the text's dots in the top ones
        val bands = captBands(job.copyOfRange(200, job.size), 592)
        assertTrue(bands.all { it.size <= 128 })
        val rows = bands.flatten()
        assertEquals(height, rows.size)
        // The first inked row must fall within the first band, and fewer than a quarter of the
        // rows may carry ink.
        val inked = rows.indexOfFirst { row -> row.any { it != 0.toByte() } }
        assertTrue(inked in 0 until 128 && rows.count { row -> row.any { it != 0.toByte() } } < rows.size / 4)
    }

    @Test
    fun panasonicPageArrivesAsPjlAndJbigBands() {
        val job = print("Panasonic KX-MB2000", "internal|||generic_panasonic_jbig")
        val text = String(job, Charsets.ISO_8859_1)
        // A4 at 600 dpi inside 13/12 pt margins, duplex off
        val width = ((595 - 13) * 600 / 72 - 13 * 600 / 72 + 7) / 8 * 8
        // 830 * 600 / 72 = 6916, less 100 for the top margin, leaves 6816 rows.
        val height = (842 - 12) * 600 / 72 - 12 * 600 / 72
        val start = "\u001b%-12345X@PJL JOB NAME=\"Android\"\r\n@PJL SET ECONOMODE=OFF\r\n@PJL SET DUPLEX=OFF\r\n@PJL ENTER LANGUAGE=GDI\r\n" +
            "\u001b\u001b600\u001b600\u001b\u001b26\u001b\u001b\u001b$height\u001b$width\u001b14400\u001b100\u001b"
        assertTrue(text.startsWith(start))
        // the page in bands: ESC, a 16-byte header (data length, last and first flags, 11, rows), one JBIG image
        var at = start.length
        var rows = 0
        val sizes = ArrayList<Int>()
        // Bands are read until their rows reach the page height; the first-flag and last-flag
        // checks tie the first and last bands to rows 0 and height.
        while (rows < height) {
            assertEquals(27.toByte(), job[at])
            // The band header is 16 little-endian bytes after the ESC byte; its data length counts
            // only the image, which starts at at + 17.
            val band = ByteBuffer.wrap(job, at + 1, 16).order(ByteOrder.LITTLE_ENDIAN)
            val length = band.int
            val last = band.short.toInt()
            assertEquals(if (rows == 0) 1 else 0, band.short.toInt())
            assertEquals(11, band.short.toInt())
            val lines = band.short.toInt()
            assertEquals(0, band.int)
            assertEquals(if (rows + lines == height) 1 else 0, last)
            // the image: one plane, the band's width and rows, stripes of 128, two-line template and typical prediction
            val bih = ByteBuffer.wrap(job, at + 17, 20)
            assertEquals(0x00000100, bih.int)
            assertEquals(width, bih.int)
            assertEquals(lines, bih.int)
            assertEquals(128, bih.int)
            assertEquals(0x48, bih.int)
            assertArrayEquals(byteArrayOf(-1, 2), job.copyOfRange(at + 17 + length - 2, at + 17 + length))
            sizes.add(length)
            rows += lines
            at += 17 + length
        }
        assertEquals(height, rows)
        // a blank band codes to a few bytes; the bands with the text's line are larger
        assertTrue(sizes.first() > sizes.last())
        // end of page, end of job
        assertEquals("\u001b\u001b\u001b", text.substring(at))
    }
}
