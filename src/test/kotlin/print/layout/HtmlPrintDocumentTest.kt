/*
 * Tests the HTML-based print documents under Robolectric, reaching their private webView and
 * htmlDocument fields by reflection. paperHeight completes the page load, then runs loadPreview on
 * a worker thread while the test thread pumps the main looper, since the document waits on work
 * posted there. One test checks that a URL document frees its shared WebView between renders. The
 * other checks the HTML an email document builds from a message list.
 */
package print.layout

import android.os.Looper
import android.webkit.WebView
import app.conversations.MessageList
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HtmlPrintDocumentTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Letter paper, 612 x 792 points, with all four margins 18.
     */
    private val letter = PaperSize("letter", 612, 792, 18, 18, 18, 18)

    /**
     * Reads a private field named webView from whatever object is passed, so it serves both
     * document classes.
     */
    private fun webView(doc: Any): WebView =
        doc.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(doc) as WebView

    /** Renders on a worker (the document waits on the main thread) and returns the paper height given. */
    private fun paperHeight(doc: BasePrintDocument, web: WebView): Int {
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        // -9 is a sentinel: if the callback never runs, the returned height shows it.
        var height = -9
        val worker = thread { doc.loadPreview(letter, Resolution("normal", 203, 203)) { _, _, h, _ -> height = h } }
        // Idling in 100 ms steps also advances the looper clock, so delayed main-thread work runs
        // too, until the worker ends.
        while (worker.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return height
    }

    @Test
    fun urlIsLaidOutOnThePaperAndDroppedAfterwards() {
        // Robolectric's WebView measures no content, so no pages come out; the WebView is shared
        // and must be free again (blank page loaded, lock released) for the next render.
        val doc = HtmlPrintDocument(app, null, "file:///sdcard/page.html", "test")
        val web = webView(doc)
        // Two renders in a row: the second would block if the first left the WebView locked.
        repeat(2) { assertEquals(792, paperHeight(doc, web)) }
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun emailPrintsEachMessageWithItsAddressesAndASeparatorBetween() {
        val ann = MessageList.EmailAddress("ann@x.org", "Ann")
        val bob = MessageList.EmailAddress("bob@x.org", "")
        fun message(subject: String) = MessageList.Message(0, listOf(ann), listOf(bob, ann), listOf(), listOf(), subject, "<b>hi</b>", listOf("a.pdf"))
        val doc = EmailPrintDocument(app, MessageList(listOf(message("one"), message("two"))), "email")
        val html = doc.javaClass.getDeclaredField("htmlDocument").apply { isAccessible = true }.get(doc)
        val web = webView(html)
        paperHeight(doc, web)
        val data = shadowOf(web).lastLoadDataWithBaseURL.data
        // A recipient with a display name is written as the name plus the HTML-escaped address in
        // angle brackets; one with an empty name is written as the bare address.
        assertTrue(data, data.contains("To: bob@x.org, Ann &lt;ann@x.org&gt;"))
        // Splitting yields one more part than there are separators, so two messages must give
        // exactly one separator.
        assertEquals(1, data.split("<br/><hr><br/>").size - 1)
        // The second message is present, and the empty recipient lists produce no Cc heading.
        assertTrue(data, data.contains("Subject: two") && !data.contains("Cc:"))
    }
}
