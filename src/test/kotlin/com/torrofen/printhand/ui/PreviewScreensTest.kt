/*
 * Drives each print preview screen from start to drawn page. A bare launcher activity calls a
 * screen's start helper, and the recorded intent is built into the real screen. await then pumps
 * the main looper until the document is laid out and its first page drawn. Print tests first make
 * a loopback printer the default through the print service, then press print and count the labels
 * that reach it. Shadows make WebView report every load as finished and replace the PDF renderer.
 * The Documents provider serves files from filesDir as content URIs.
 */
package com.torrofen.printhand.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.conversations.CalendarData
import app.conversations.CallLogData
import app.conversations.ContactList
import app.conversations.ConversationList
import app.conversations.JsonStorage
import app.conversations.MessageList
import app.conversations.SenderMessageList
import app.render.DriverRegistry
import app.util2.PrinterLabelsKt
import com.hammermill.premium.R
import com.torrofen.printhand.App
import com.torrofen.printhand.PurchaseActivity
import com.torrofen.printhand.ShadowPdfRenderer
import connection.SocketConnection
import java.io.File
import java.time.Duration
import options.AttributeSet2
import options.MediaCapabilities.PaperSize
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import socket.SocketExchange
import standin.printer.LoopbackPrinter

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PreviewScreensTest.LoadingWebView::class, ShadowPdfRenderer::class, ShadowPdfRenderer.Page::class])
class PreviewScreensTest {
    /**
     * The application cast to App; the tests use its print service, engine settings and files dir.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * One loopback printer per test instance, closed in close(). JUnit makes a new instance for
     * each test, so jobs never carry over between tests.
     */
    private val printer = LoopbackPrinter()
    /**
     * A plain activity whose startActivity calls are recorded rather than carried out, so open can
     * read the intent back.
     */
    private val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun close() = printer.close()

    /** Robolectric's WebView reports every page load as finished (it still lays out no content). */
    @Implements(WebView::class)
    class LoadingWebView : ShadowWebView() {
        @Implementation
        override fun loadUrl(url: String?, headers: MutableMap<String, String>?) =
            super.loadUrl(url, headers.also { performSuccessfulPageLoadClientCallbacks() })
        @Implementation
        override fun loadDataWithBaseURL(base: String?, data: String?, mime: String?, encoding: String?, history: String?) =
            super.loadDataWithBaseURL(base, data.also { performSuccessfulPageLoadClientCallbacks() }, mime, encoding, history)
    }

    /** A document provider as the system pickers hand out: content URIs with a MIME type. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "text/plain"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.filesDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Only types and file reads are served; query and the writes return null or zero.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    /**
     * Polls the condition. Each round idles the main looper for 50 ms of virtual time and sleeps
     * 20 ms of real time so background threads can make progress. After 30 s of wall time it fails
     * with the given label.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** Starts a preview screen the way ActivityMain does and waits until its first page is drawn. */
    private fun open(pages: Int = 1, start: (Context) -> Unit): PrintPreviewActivity {
        start(launcher)
        // The start helper only records an intent on the launcher; it is read back here and built
        // into the real activity.
        val intent = shadowOf(launcher).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<PrintPreviewActivity>, intent).setup().get()
        val list = screen.findViewById<RecyclerView>(R.id.previewList)
        val summary = screen.findViewById<ViewGroup>(R.id.headerPanel).findViewById<ViewGroup>(R.id.optionsSummary)
        // The options summary is filled once the document is laid out; then the first page is drawn.
        await(intent.component!!.shortClassName + " preview") {
            // With pages 0 the wait ends once the summary is filled and the page count is reached,
            // for screens that lay out no pages. Otherwise it also needs page 0's image to hold a
            // drawable.
            summary.childCount > 0 && list.adapter!!.itemCount >= pages && (pages == 0 ||
                list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.pageImage)?.drawable != null)
        }
        return screen
    }

    /**
     * Writes text (empty by default) into filesDir under the given name, overwriting any earlier
     * file, and returns the file.
     */
    private fun file(name: String, text: String = "") = File(app.filesDir, name).apply { writeText(text) }

    /** A picker's hand-off: the data saved as JSON in a file whose URI starts the screen. */
    private fun saved(serializer: JsonStorage.BaseJsonStorage, data: JsonStorage): Uri =
        Uri.fromFile(file("${data.javaClass.simpleName}.json")).also { serializer.save(data, it) }

    @Test
    fun personalDataScreensShowTheirPages() {
        // Every open here waits for one drawn page, except the two mail screens. Those use pages 0
        // and check only the document name or the title.
        val email = MessageList.EmailAddress("ann@example.com", "Ann")
        open { ActivityPreviewContacts.start(it, "contacts", saved(ContactList.Companion, ContactList(ContactList.NameFormat.FIRST_NAME,
            ContactList.SortOrder.FIRST_NAME_ASC, listOf(ContactList.Contact("Ann Lee", "Lee Ann", null,
                listOf(ContactList.InfoSection("Phone", listOf(ContactList.InfoItem("555 0101", "mobile"))))))))) }
        open { ActivityPreviewMessages.start(it, "messages", saved(ConversationList.SERIALIZER, ConversationList(
            ConversationList.SortOrder.DATE_NEWER_FIRST, listOf(ConversationList.Conversation("Bob", 1000,
                listOf(ConversationList.Message("Bob", "", "See you at six", emptyList(), 1000))))))) }
        open { ActivityPreviewCallLog.start(it, "call_log", saved(CallLogData.READER, CallLogData(listOf(
            CallLogData.Call(CallLogData.CallType.MISSED, "Bob", "555 0102", "mobile", 1000, 0))))) }
        open { ActivityPreviewCalendar.start(it, "calendar", saved(CalendarData.READER, CalendarData(listOf(
            CalendarData.Day(0, listOf(CalendarData.Event(0, "Work", "Meeting", "Room 1", 3_600_000, 7_200_000))))))) }
        val mail = open(pages = 0) { ActivityPreviewEmail.start(it, "emails", saved(MessageList.Companion, MessageList(listOf(
            MessageList.Message(1000, listOf(email), listOf(email), emptyList(), emptyList(), "Lunch", "At noon", emptyList()))))) }
        assertEquals("Lunch", mail.documentName)
        val sender = SenderMessageList.EmailAddress("bob@example.com", "")
        val gmail = open(pages = 0) { ActivityPreviewGmail.launch(it, "gmail", saved(SenderMessageList.Companion, SenderMessageList(listOf(
            SenderMessageList.Message(1000, sender, listOf(sender), emptyList(), emptyList(), "Hi", "Hello", emptyList()))))) }
        // Only the start of the title is checked: the sender's address followed by a comma and a
        // space.
        assertTrue(gmail.titleText.startsWith("bob@example.com, "))
    }

    @Test
    fun documentScreensShowTheirPages() {
        Robolectric.setupContentProvider(Documents::class.java, "docs")
        // A printer is chosen first, so paper() reflects the sizes of the chosen label driver.
        choosePrinter()
        file("notes.txt", "first line\nsecond line\n")
        file("page.html", "<html><body><p>Hello</p></body></html>")
        val text = open { ActivityPreviewText.start(it, "files", Uri.parse("content://docs/notes.txt")) }
        assertEquals("notes.txt", text.documentName)
        val images = (1..3).map { i ->
            Uri.fromFile(File(app.filesDir, "photo$i.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            })
        }
        // Robolectric's WebView measures no content, so an HTML page lays out no pages.
        val html = open(pages = 0) { ActivityPreviewHtml.launchWithTitle(it, "web_pages", "Example", Uri.parse("content://docs/page.html")) }
        assertEquals("Example", html.documentName)
        // One image a page; photos get 4x6 paper by default.
        assertEquals("4x6in", open(pages = 3) { ActivityPreviewImages.startWithUriList(it, "gallery", images) }.paper())
        // The PDF renderer setting is changed before the PDF screen opens, so that screen reads
        // the new value.
        app.engineSettings.pdfRenderer = "System"
        File(app.filesDir, "two.pdf").writeBytes(twoPagePdf())
        val pdf = open(pages = 2) { ActivityPreviewFiles.launch(it, "files", Uri.parse("content://docs/two.pdf")) }
        // The label closest to the PDF's own 612 x 792 pt page on both sides is chosen (the driver's default is 4x2in).
        assertEquals("3x11in", pdf.paper())
    }

    private fun twoPagePdf(): ByteArray {
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        // Records each object's offset before appending the object, and these offsets feed the
        // xref table. For example, object 1 starts at 9, just after the 9-character header line.
        val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
        val xref = out.length
        // The table has one entry more than there are objects. Entry 0 is the head of the free
        // list, with generation 65535.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Each in-use entry is a 10-digit zero-padded offset, generation 00000 and n, making a
        // 20-byte line as the PDF format requires.
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        // startxref gives the offset of the xref keyword, taken before the table was written. The
        // text is ASCII, so character offsets equal byte offsets after toByteArray.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }

    /** The current printer as the printer screen leaves it: a network printer with a driver and a raw connection. */
    private fun choosePrinter() {
        val service = app.printService
        // Creates a job for the loopback printer with one service name; the address comes from the
        // LoopbackPrinter.
        val session = service.createJob(0, setOf("loopback._pdl-datastream._tcp.local."), "Loopback", printer.address, "Zebra ZPL")
        session.initialize(emptyMap<String, String>(),
            listOf(SocketConnection(printer.address, SocketExchange.CommunicateInfo(printer.rawPort), service.preferences.rawTimeoutProvider)),
            DriverRegistry.selectDriver("internal|||generic_zebra_zpl", "Zebra ZPL"))
        // Making this session the default is what later preview screens pick up as the current
        // printer.
        service.setDefaultPrinter(session)
    }

    private fun PrintPreviewActivity.pageCount() = findViewById<RecyclerView>(R.id.previewList).adapter!!.itemCount

    /**
     * Counts ^XG000 graphic recalls across the decoded data of all jobs, each label recalling its
     * graphic once.
     */
    private fun LoopbackPrinter.labels() = jobs.sumOf { Regex("\\^XG000").findAll(it.data.decodeToString()).count() }

    /**
     * items stays null until the printer options have loaded.
     */
    private fun PrintPreviewActivity.awaitOptions() = await("printer options") { items != null }

    private fun PrintPreviewActivity.paper(): String {
        awaitOptions()
        // items is cast to PaperGroup. The first group whose paper is a PaperSize gives the name,
        // for example 4x6in.
        return (items as List<PrintPreviewActivity.PaperGroup>).first { it.paper is PaperSize }.paper.name
    }

    /**
     * Pressing print posts the dialog, and idling shows it before the latest alert is read.
     */
    private fun printDialog(screen: PrintPreviewActivity): AlertDialog {
        screen.findViewById<View>(R.id.printButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun unpaidTestPageReachesThePrinterWhileADocumentAsksForPurchase() {
        choosePrinter()
        val test = open { ActivityPreviewTest.start(it, "print", null) }
        test.awaitOptions()
        val options = printDialog(test)
        // Copies start at 1, and one press of plus makes 2, which doubles the expected label count
        // below.
        options.findViewById<View>(R.id.copiesPlus).performClick()
        assertEquals("2", options.findViewById<EditText>(R.id.copiesInput).text.toString())
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("job at the printer") { printer.jobs.isNotEmpty() }
        // Each copy of each preview page reaches the printer as one label.
        assertEquals(2 * test.pageCount(), printer.labels())

        // A text screen is not free. Pressing print brings up the purchase prompt instead of the
        // options, and accepting it starts PurchaseActivity.
        val text = open { ActivityPreviewText.startWithText(it, "clipboard", null, "Hello") }
        text.awaitOptions()
        val buy = printDialog(text)
        assertEquals(app.getString(R.string.premiumMessage), shadowOf(buy).message.toString())
        buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(text).nextStartedActivity.component!!.className)
    }

    @Test
    fun allPagesChosenOverATickedPagePrintsEveryPage() {
        choosePrinter()
        val test = open { ActivityPreviewTest.start(it, "print", null) }
        test.awaitOptions()
        // Ticking page 0 fills the dialog's range with 1; choosing All must override that range.
        test.findViewById<RecyclerView>(R.id.previewList).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.pageSelect).performClick()
        val options = printDialog(test)
        assertEquals("1", options.findViewById<EditText>(R.id.rangeInput).text.toString())
        options.findViewById<View>(R.id.rangeAll).performClick()
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("job at the printer") { printer.jobs.isNotEmpty() }
        assertEquals(test.pageCount(), printer.labels())
    }

    @Test
    fun optionsScreenChangesThePaperAndAnEmptyRangeIsRefused() {
        choosePrinter()
        val test = open { ActivityPreviewTest.start(it, "print", null) }
        test.awaitOptions()
        test.findViewById<View>(R.id.optionsButton).performClick()
        val optionsIntent = shadowOf(test).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(ActivityOptions::class.java, optionsIntent.intent).setup().get()
        // savedGroups is read through the class, not the screen instance. The test picks the first
        // paper group and any size other than the current one.
        val paper = PrintPreviewActivity.savedGroups.first { it.paper is PaperSize }
        val other = paper.sizes.first { it != paper.paper } as AttributeSet2.Attribute
        val label = PrinterLabelsKt.getOptionLabel(other, app)
        val summary = test.findViewById<ViewGroup>(R.id.headerPanel).findViewById<ViewGroup>(R.id.optionsSummary)
        val shown = { (0 until summary.childCount).map { summary.getChildAt(it).findViewById<TextView>(R.id.optionValue).text.toString() } }
        assertFalse(label in shown())
        // Child 0 of main_container is not a group, so group i sits at child 1 + i.
        screen.findViewById<ViewGroup>(R.id.main_container).getChildAt(1 + PrintPreviewActivity.savedGroups.indexOf(paper)).performClick()
        // Clicking other's index selects that size. Finishing the screen then hands its result
        // code back to the preview, as startActivityForResult would.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(paper.sizes.indexOf(other))
        screen.finish()
        shadowOf(test).receiveResult(optionsIntent.intent, shadowOf(screen).resultCode, null)
        await("preview on the new paper") { label in shown() }

        val dialog = printDialog(test)
        // Range 0 selects no page, so a toast is shown and nothing is sent.
        dialog.findViewById<EditText>(R.id.rangeInput).setText("0")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.noPagesSelected), ShadowToast.getTextOfLatestToast())
        assertTrue(printer.jobs.isEmpty())
        // Pages past the end are dropped: "3-99" prints from page 3 to the last page.
        val range = printDialog(test)
        range.findViewById<EditText>(R.id.rangeInput).setText("3-99")
        range.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await("job at the printer") { printer.jobs.isNotEmpty() }
        // Printing starts at page 3, so pages 1 and 2 are left out; for example, 5 preview pages
        // give 3 labels.
        assertEquals(test.pageCount() - 2, printer.labels())
    }
}
