/*
 * Hands a two-page IDocument stub to the older preview through DocumentHolder and checks the paper
 * size the document is given, the dashboard text, the drawn pages and the premium gate on
 * printing. choosePrinter first makes a loopback printer current through printersManager and waits
 * on a latch for the driver result, because the preview reads that printer's driver context. The
 * premium flag in the app preferences decides whether Print opens the gate or the print options.
 * labels counts the graphic recalls in the jobs the loopback printer received, which stands for
 * the number of printed pages. close shuts the printer and clears the static holder after each
 * test.
 */
package com.torrofen.printhand.ui

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.hammermill.premium.R
import com.torrofen.intentapi.IDocument
import com.torrofen.intentapi.IPrinterContext
import com.torrofen.intentapi.Result
import com.torrofen.printhand.App
import com.torrofen.printhand.DocumentHolder
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintTest
import com.torrofen.printservice.DriverInstallListener
import com.torrofen.printservice.core.Printer
import com.torrofen.printservice.core.transporttype.TransportTypeRAW
import com.torrofen.printservice.util.User
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import standin.printer.LoopbackPrinter
import util.getAppPreferences

/** A document another app hands in through the Intent API: the older preview shows its pages and prints them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActivityPreviewIDocumentTest {
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * JUnit creates a new test instance for each test, so each test gets its own loopback printer,
     * which close shuts.
     */
    private val printer = LoopbackPrinter()

    @After
    fun close() {
        printer.close()
        // DocumentHolder.current is static, so it is cleared here to keep a finished test's
        // document from reaching the next activity.
        DocumentHolder.current = null
    }

    /** Two pages, drawn by the other app at the size and on the printer it is told about. */
    private class TwoPages : IDocument.Stub() {
        /**
         * These fields record what the preview passes in through initDeviceContext, so the test
         * can compare the paper size afterwards.
         */
        var printerContext: IPrinterContext? = null
        var thumbnailSize = 0 to 0
        /**
         * Every page the preview asks to render is appended here in call order.
         */
        val fragments = mutableListOf<Int>()

        override fun getTotalPages() = 2
        override fun getDescription() = "Quarterly report"
        /**
         * Until initDeviceContext runs, thumbnailSize is 0 by 0, and maxOf(1, ...) keeps
         * createBitmap from getting a zero size, so an early call yields a 1 by 1 bitmap. Page 0
         * is black and every other page dark gray.
         */
        override fun getPageThumbnail(page: Int): Bitmap =
            Bitmap.createBitmap(maxOf(1, thumbnailSize.first), maxOf(1, thumbnailSize.second), Bitmap.Config.ARGB_8888)
                .apply { eraseColor(if (page == 0) Color.BLACK else Color.DKGRAY) }
        override fun renderPageFragment(page: Int, clip: Rect): Bitmap {
            fragments += page
            // The fragment is an all-black bitmap exactly the size of the requested clip.
            return Bitmap.createBitmap(clip.width(), clip.height(), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        }
        override fun initDeviceContext(context: IPrinterContext?, width: Int, height: Int) {
            printerContext = context
            thumbnailSize = width to height
        }
    }

    /**
     * Polls every round until the condition holds, for up to 30 seconds; each round advances the
     * main looper's clock by 50 ms, which also runs delayed tasks, and sleeps 20 ms so background
     * threads can make progress. On timeout, check throws IllegalStateException naming what was
     * awaited.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** The older engine's current printer: a Zebra label printer on the loopback's raw port. */
    private fun choosePrinter() {
        // The raw transport points at the loopback printer's address and raw port, so whatever the
        // app sends arrives in printer.jobs.
        val transport = TransportTypeRAW("zebra", "socket://${printer.address}:${printer.rawPort}")
        val zebra = Printer(6).apply {
            title = "Zebra ZP 450"
            model = "Zebra ZP 450"
            owner = User()
            id.add(transport.id)
            addTransportType(transport)
            setCurrentTransportTypeName(transport.name)
        }
        val done = CountDownLatch(1)
        var result: Result? = null
        // The listener may be called from another thread, so the latch hands the result back; the
        // test waits up to 30 seconds and requires Result.OK.
        app.printersManager.selectPrinter(zebra, false, object : DriverInstallListener {
            override fun onStart() {}
            override fun onProgress(progress: Int) {}
            override fun onFinish(r: Result) { result = r; done.countDown() }
        })
        assertTrue(done.await(30, TimeUnit.SECONDS))
        assertEquals(Result.OK, result)
    }

    /**
     * Each job's bytes are decoded as ISO-8859-1, which maps every byte to one character, so
     * binary data cannot break the match; the counts are summed over all jobs, so two jobs with
     * one recall each give 2.
     */
    private fun labels() = printer.jobs.sumOf { Regex("\\^XG000\\.GRF").findAll(String(it.data, Charsets.ISO_8859_1)).count() }

    private fun clickPrint(screen: ActivityPreviewIDocument) {
        // The button is looked up inside the horizontal dashboard, and the looper is drained so
        // the dialog the click posts is shown.
        screen.findViewById<ViewGroup>(R.id.preview_dashboard_h).findViewById<View>(R.id.button_print).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun documentFromAnotherAppShowsItsPagesAndPrintsOnlyWhenPaid() {
        choosePrinter()
        val document = TwoPages()
        DocumentHolder.current = document
        // The activity takes the document from DocumentHolder.current, so that must be set before
        // setup() runs the lifecycle.
        val screen = Robolectric.buildActivity(ActivityPreviewIDocument::class.java).setup().get()

        // The document learns the printer's paper through the printer context it is handed.
        val paper = app.printersManager.readyPrinter!!.driverContext
        // The paper sizes in the context handed to the document must equal the ready printer's
        // driver context, which choosePrinter set up.
        assertEquals(paper.paperWidth, document.printerContext!!.paperWidth)
        assertEquals(paper.paperHeight, document.printerContext!!.paperHeight)
        val dashboard = screen.findViewById<ViewGroup>(R.id.preview_dashboard_h)
        assertEquals("Quarterly report", dashboard.findViewById<TextView>(R.id.dashboard_title).text.toString())
        // The second line is built from getTotalPages, which returns 2 here.
        assertEquals("2 pages", dashboard.findViewById<TextView>(R.id.dashboard_line2).text.toString())
        val pages = screen.findViewById<ViewGroup>(R.id.preview_pages)
        await("both pages drawn") {
            // The pages count as drawn only when both ImageViews exist and each holds a drawable.
            pages.childCount == 2 && (0 until 2).all { (pages.getChildAt(it) as ImageView).drawable != null }
        }

        // Unpaid: the print button stops at the premium gate, and no page reaches the printer (choosing it only opened a connection).
        clickPrint(screen)
        // The cast throws if the gate dialog is not shown under its tag, so reaching the next line
        // proves that the click stopped there.
        val gate = screen.supportFragmentManager.findFragmentByTag(DialogFragmentPrintTest.TAG) as DialogFragment
        assertEquals(app.getString(R.string.need_upgrade_or_print_test_page_text),
            gate.dialog!!.findViewById<TextView>(R.id.label_message).text.toString())
        gate.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Once the gate is dismissed, no recall may have reached the printer, since nothing was
        // printed.
        assertEquals(0, labels())

        // Paid: the print options dialog, then both pages go to the printer as one job.
        app.getAppPreferences().edit().putBoolean("premium${app.packageName}", true).commit()
        // The premium key is "premium" followed by the package name, and commit() writes it before
        // this click, so this time Print goes past the gate to the options dialog.
        clickPrint(screen)
        val options = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.print_options), shadowOf(options).title.toString())
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Each page reaches the printer as one ZPL label, recalled from its downloaded graphic.
        await("both pages at the printer") { labels() >= 2 }
        // The wait stops at two or more labels; asserting exactly 2 then rules out a page being
        // sent twice.
        assertEquals(2, labels())
    }
}
