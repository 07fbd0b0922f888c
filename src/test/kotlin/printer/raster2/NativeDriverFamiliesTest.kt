/*
 * Prints one text page with each of four driver packs and checks characteristic command sequences
 * in the bytes the loopback printer receives. Before each test, installPacks lays out the files
 * the packs expect. It packs the tables into an asset path, links each pack's library file in
 * filesDir to a host filter program, and compiles PPDs with ppdc into gzipped files under external
 * files. It also links one pack's data directory to a host directory. The tests depend on those
 * host programs, ppdc and the drv files existing at the paths shown.
 */
package printer.raster2

import com.torrofen.printhand.App
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import print.session.PrintSession
import standin.printer.LoopbackPrinter

/**
 * The families whose driver packs run native drivers (ESC/P-R, HPLIP, SpliX, Gutenprint): one text
 * page each through the registry and PrintSession, as the loopback printer receives it from the
 * Debian driver the runtime stand-in runs for the pack.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeDriverFamiliesTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val printer = LoopbackPrinter()

    @After
    fun close() = printer.close()

    /**
     * Installs the four packs as a download leaves them: the driver tables (small ones for these
     * tests) join the app's assets as an asset pack, each pack's library is in filesDir/<pack> (a
     * link to the Debian program the runtime stand-in runs for it) and its data in
     * externalFilesDir/<pack>: the hpcups and SpliX PPDs their packages' drv files give, and
     * Gutenprint's XML data.
     */
    @Before
    fun installPacks() {
        // The zip is written to cacheDir with its entries under assets/, so adding it as an asset
        // path exposes each table as an asset named after its pack.
        val tables = File(app.cacheDir, "driver-tables.apk")
        ZipOutputStream(FileOutputStream(tables)).use { zip ->
            for (pack in listOf("drv_escpr", "drv_hplip", "drv_splix", "drv_gutenprint")) {
                zip.putNextEntry(ZipEntry("assets/$pack.dat"))
                // Without a leading slash the resource is looked up next to this test class; a
                // missing resource makes !! throw.
                javaClass.getResourceAsStream("packs/$pack.dat")!!.use { it.copyTo(zip) }
            }
        }
        // addAssetPath returns a nonzero cookie when the path was added.
        assertTrue(app.assets.addAssetPath(tables.path) != 0)

        // Each pair maps a pack's library path to the host filter program it is linked to.
        for ((pack, program) in listOf("drv_escpr/libescpr.so" to "epson-escpr", "drv_hplip/libhplip.so" to "hpcups",
                "drv_splix/libsplix.so" to "rastertoqpdl", "drv_gutenprint/libgutenprint.so" to "rastertogutenprint.5.3")) {
            val library = File(app.filesDir, pack)
            // The pack's folder must exist before the link can be created inside it.
            library.parentFile.mkdirs()
            Files.createSymbolicLink(library.toPath(), File("/usr/lib/cups/filter/$program").toPath())
        }
        // The data files go under the app's external files directory, one folder per pack.
        val data = app.getExternalFilesDir(null)!!
        installPpd("/usr/share/cups/drv/hpcups.drv", "hp-deskjet_4100_series.ppd", File(data, "drv_hplip/ppd"))
        installPpd("/usr/share/cups/drv/splix-dell.drv", "1100.ppd", File(data, "drv_splix/ppd"))
        // Here the pack's whole data folder is itself a link to the host XML directory.
        Files.createSymbolicLink(File(data, "drv_gutenprint").toPath(), File("/usr/share/gutenprint/5.3/xml").toPath())
    }

    /** Compiles a drv file with ppdc and puts the PPD named [name] gzipped into [folder]. */
    private fun installPpd(drv: String, name: String, folder: File) {
        // ppdc writes every PPD the drv file defines into a temporary folder; only the named one
        // is kept.
        val out = Files.createTempDirectory("ppd").toFile()
        val ppdc = ProcessBuilder("ppdc", "-d", out.path, drv).redirectErrorStream(true).start()
        // Reading the merged output drains the pipe so ppdc cannot block on a full buffer before
        // waitFor.
        ppdc.inputStream.readBytes()
        assertEquals(0, ppdc.waitFor())
        folder.mkdirs()
        // The PPD is gzipped into the folder as name.gz, and the temporary folder is deleted
        // afterwards.
        GZIPOutputStream(FileOutputStream(File(folder, "$name.gz"))).use { File(out, name).inputStream().use { ppd -> ppd.copyTo(it) } }
        out.deleteRecursively()
    }

    private fun print(model: String, driverId: String) = printTextPage(app, printer, model, driverId)

    /**
     * ISO-8859-1 keeps one char per byte, so escape bytes can be matched as string chars.
     */
    private fun ByteArray.text() = String(this, Charsets.ISO_8859_1)

    @Test
    fun epsonEscprPageArrivesInEscpr() {
        val job = print("EPSON WF-2010", "drv_escpr|3").text()
        assertTrue(job.contains("\u001b\u0001@EJL 1284.4\n"))
        assertTrue(job.contains("\u001b(R\u0008\u0000\u0000REMOTE1"))
        assertTrue(job.contains("\u001b(R\u0006\u0000\u0000ESCPR"))
        // [\s\S] matches any byte, newlines included, so {4} skips exactly four bytes of any
        // value.
        assertTrue(Regex("\u001bd[\\s\\S]{4}dsnd").containsMatchIn(job))
    }

    @Test
    fun hplipPageArrivesInPcl3gui() {
        val job = print("HP Deskjet 4200 Series", "drv_hplip|3").text()
        assertTrue(job.startsWith("\u001bE\u001b%-12345X@PJL"))
        assertTrue(job.contains("@PJL ENTER LANGUAGE=PCL3GUI\n"))
        // The regex matches an escape command carrying a decimal count followed by W.
        assertTrue(Regex("\u001b\\*b\\d+W").containsMatchIn(job))
    }

    @Test
    fun splixPageArrivesInQpdl() {
        val job = print("Dell 3130", "drv_splix|3").text()
        assertTrue(job.startsWith("\u001b%-12345X@PJL"))
        assertTrue(job.contains("@PJL ENTER LANGUAGE = QPDL\n\u0000"))
        // The job must end with the same escape sequence that opens it.
        assertTrue(job.endsWith("\u001b%-12345X"))
    }

    @Test
    fun gutenprintPageArrivesInEscp2() {
        val job = print("Epson Stylus C80", "drv_gutenprint|3").text()
        assertTrue(job.contains("\u001b@"))
        assertTrue(job.contains("\u001b(G\u0001\u0000\u0001"))
        // Each of the last two character classes accepts either of two byte values.
        assertTrue(Regex("\u001bi[\\s\\S][\u0000\u0001][\u0001\u0002]").containsMatchIn(job))
    }
}
