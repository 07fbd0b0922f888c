/*
 * Tests the scan screen end to end. @Before compiles the native stub from stubs/native into the
 * lib_sane folder with gcc, and each test writes PPM or PGM files under devices/, each of which is
 * listed as a scanner. The activity lists the devices, opens one, scans pages and saves them. save
 * confirms the watermark warning when needed, picks the format from a dialog and answers the
 * create-document request with a registered content URI. PDF output is checked through
 * ShadowPdfDocument, and the watermark through real pixels under native graphics. After each test
 * Sane.exit is called and any failure is ignored.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.widget.RecyclerView
import com.hammermill.premium.R
import com.torrofen.printhand.ScanActivity.ScanState
import com.torrofen.printhand.ScanActivity.ScanViewModel
import com.torrofen.printhand.ScanActivity.ScreenState
import com.torrofen.scanning.sane.Sane
import java.io.File
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import print.session.ShadowPdfDocument

// The scan screen through the SANE stand-in (stubs/native), built into the lib_sane pack directory
// of LibraryManager; each file in its devices/ folder is a scanner.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class ScanActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * dir is lib_sane itself: mkdirs creates devices/ beneath it, and parentFile steps back up.
     */
    private val dir = File(app.filesDir, "lib_sane/devices").apply { mkdirs() }.parentFile!!

    @Before
    fun buildStandIn() {
        forgetViewModelFactory()
        val jdk = System.getProperty("java.home")
        // Needs gcc on the path, JNI headers under java.home and libjpeg. A non-zero exit fails
        // the test during setup.
        val gcc = ProcessBuilder("gcc", "-shared", "-fPIC", "-I$jdk/include", "-I$jdk/include/linux",
            File("stubs/native/sanejni_standin.c").absolutePath, "-ljpeg", "-o", File(dir, "libsanejni.so").path)
            .inheritIO().start()
        assertEquals(0, gcc.waitFor())
    }

    /**
     * runCatching swallows any failure from Sane.exit.
     */
    @After
    fun exitSane() { runCatching { runBlocking { Sane.exit() } } }

    /**
     * Unlike the shared await, this one polls every 10 ms and asserts at the end, so a timeout
     * fails the test at the wait itself.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private fun ScanActivity.viewModel() = ViewModelProvider(this).get(ScanViewModel::class.java)

    /**
     * Negative values are dialog button constants such as BUTTON_POSITIVE, and zero or more picks
     * a list row by index. The looper is drained so the click's effects run before returning.
     */
    private fun clickDialog(which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        if (which < 0) dialog.getButton(which).performClick() else dialog.listView.performItemClick(null, which, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private lateinit var activity: ScanActivity
    /**
     * Looked up on each use through the current activity's provider.
     */
    private val model get() = activity.viewModel()

    /** Opens the stand-in scanner a.ppm (white, 300x200). */
    private fun openScanner() {
        // The header is followed by 300 * 200 * 3 = 180 000 bytes, all 0xFF, hence white. b.pgm
        // adds a second device in gray.
        File(dir, "devices/a.ppm").writeBytes("P6 300 200 255\n".toByteArray() + ByteArray(300 * 200 * 3) { -1 })
        File(dir, "devices/b.pgm").writeBytes("P5 300 200 255\n".toByteArray() + ByteArray(300 * 200) { -1 })
        activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        await { model.screenStateLiveData.value == ScreenState.DEVICES_LIST }
        val list = activity.findViewById<RecyclerView>(R.id.devices_list)
        // Layout gives the rows view holders. The a.ppm row is located by its name standin:a.ppm
        // rather than assumed to be first.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        assertEquals(2, list.adapter!!.itemCount)
        val index = model.devicesLiveData.value!!.indexOfFirst { it.name == "standin:a.ppm" }
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        await { model.screenStateLiveData.value == ScreenState.SCAN_JOB }
    }

    /**
     * Each click must finish, with state IDLE and the list grown to n + 1, before the next; the
     * page file names are returned in scan order.
     */
    private fun scanPages(count: Int) = (0 until count).map { n ->
        activity.findViewById<View>(R.id.scan_button).performClick()
        await { model.scanStateLiveData.value == ScanState.IDLE && model.pagesLiveData.value!!.size == n + 1 }
        model.pagesLiveData.value!![n].file.name
    }

    /** Saves the pages through the save button as the dialog's item [which] (0 PDF, 1 ZIP/JPG). */
    private fun save(which: Int): File {
        // nanoTime keeps file names distinct when one test saves several times.
        val out = File(app.cacheDir, "saved${System.nanoTime()}")
        val uri = Uri.parse("content://docs/${out.name}")
        // Writes through the content resolver to this URI end up in out.
        shadowOf(app.contentResolver).registerOutputStream(uri, out.outputStream())
        // Cleared here; the final wait returns once the model sets it again after the result is
        // handled.
        model.isDirty = false
        activity.findViewById<View>(R.id.save_button).performClick()
        if (model.wifiLiveData.value != true) clickDialog(DialogInterface.BUTTON_POSITIVE) // the unpaid watermark warning
        clickDialog(which)
        // The save starts a create-document request, answered with the registered URI as a
        // document picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        await { model.isDirty }
        return out
    }

    @Test
    fun scansTwoPagesSavesThemAsZipAndPdfAndDeletesOne() {
        openScanner()
        // The option change is asynchronous, so the list is re-read until mode reports Gray, and
        // the subtitle then starts with the gray label.
        model.setOption(model.optionsLiveData.value!!.first { it.name == "mode" }, "Gray")
        await { model.optionsLiveData.value!!.first { it.name == "mode" }.value == "Gray" }
        assertTrue(activity.supportActionBar!!.subtitle!!.startsWith(activity.getString(R.string.value_gray)))
        val pages = scanPages(2)
        // Item 1 with two pages yields a ZIP whose entries are numbered 001.jpg and 002.jpg.
        ZipFile(save(1)).use { zip -> assertEquals(listOf("001.jpg", "002.jpg"), zip.entries().toList().map { it.name }) }
        // ISO-8859-1 maps every byte to one char, so the PDF bytes can be searched with a regex.
        val pdf = save(0).readText(Charsets.ISO_8859_1)
        // PdfDocument's pages (through ShadowPdfDocument): 300x200 px at the stand-in's 150 dpi are 144x96 pt
        assertEquals(2, Regex("/Type /Page /Parent 2 0 R /MediaBox \\[0 0 144 96]").findAll(pdf).count())

        // selectionTracker is a lazy property, so its backing field selectionTracker$delegate
        // holds a Lazy whose value is the tracker. actionMode, which exists once a page is
        // selected, is read the same way.
        @Suppress("UNCHECKED_CAST")
        val tracker = ScanActivity::class.java.getDeclaredField("selectionTracker\$delegate")
            .apply { isAccessible = true }.get(activity).let { (it as Lazy<SelectionTracker<String>>).value }
        tracker.select(model.pagesLiveData.value!![0].file.name)
        val mode = ScanActivity::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(activity) as ActionMode
        mode.menu.performIdentifierAction(R.id.delete, 0)
        // Confirms the deletion, leaving only the second scanned page.
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(pages[1]), model.pagesLiveData.value!!.map { it.file.name })
    }

    // Native graphics draw real pixels: the page saved unpaid differs from the scan along the diagonal only.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unpaidSavedPageCarriesTheDiagonalWatermark() {
        openScanner()
        scanPages(1)
        fun decode(file: File) = file.inputStream().use { BitmapFactory.decodeStream(it) } // decodeFile needs java.io opened
        // Reads all 300x200 pixels as ARGB ints, row by row.
        fun pixels(file: File) = IntArray(300 * 200).also { decode(file).getPixels(it, 0, 300, 0, 0, 300, 200) }
        val scanned = pixels(model.pagesLiveData.value!![0].file)
        // A pixel differs when its blue, green or red byte (shifts 0, 8, 16) is more than 24 from
        // the scan's. Index i becomes x = i % 300 and y = i / 300; for i = 601, x = 1 and y = 2.
        fun differing(saved: File) = pixels(saved).withIndex().filter { (i, a) ->
            (0..16 step 8).any { abs((a shr it and 255) - (scanned[i] shr it and 255)) > 24 }
        }.map { it.index % 300 to it.index / 300 }
        val marked = differing(save(1)) // JPG, one page
        // The mark covers more than 300 pixels, spread over more than 100 columns.
        assertTrue(marked.size > 300 && marked.maxOf { it.first } - marked.minOf { it.first } > 100)
        assertTrue(marked.all { (x, y) -> abs(y * 300 - x * 200) / 360 < 12 }) // within 12 px of the diagonal

        // setPremium is called by reflection; once premium, the saved JPG matches the scan
        // everywhere.
        ReflectionHelpers.callInstanceMethod<Unit>((app as App).renderSession, "setPremium", ClassParameter.from(Boolean::class.java, true))
        assertEquals(emptyList<Pair<Int, Int>>(), differing(save(1)))
    }

    @Test
    fun noDeviceFoundShowsTheEmptyState() {
        // This test writes no device files, so the listing ends in DEVICES_EMPTY with the empty
        // view shown and refresh hidden.
        val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
        await { activity.viewModel().screenStateLiveData.value == ScreenState.DEVICES_EMPTY }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.devices_empty).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.devices_refresh).visibility)
    }
}

