/*
 * Tests page counting for TextSection and the order of the text ContactsCanvas produces. pages
 * previews a layout on small paper at 72 dpi and returns the page count the callback reports. The
 * contacts test collects the strings passed to the two text-bearing ContentSink methods and
 * ignores the rest.
 */
package print.layout

import app.conversations.ConversationList
import android.graphics.Bitmap
import app.conversations.ContactList
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PageLayoutTest {
    private fun pages(layout: PageLayout, width: Int = 200): Int {
        var count = -1
        // The paper is width x 300 with 10 on every margin, at 72 dpi both ways; -1 remains if the
        // callback never runs.
        layout.loadPreview(PaperSize("p", width, 300, 10, 10, 10, 10), Resolution("r", 72, 72)) { pageCount, _, _, _ -> count = pageCount }
        return count
    }

    @Test
    fun textFillsEveryColumnBeforeANewPage() {
        val section = TextSection(List(200) { "line" }.joinToString("\n"), "text")
        // 200 one-word lines take 8 pages in one column; two columns hold twice the lines per
        // page, which halves the count to 4.
        assertEquals(8, pages(section))
        section.columnsSetting.value = "columns_2"
        assertEquals(4, pages(section))
    }

    /**
     * The timeout fails the test if the layout loops on a column too narrow for a single
     * character.
     */
    @Test(timeout = 20000)
    fun aColumnNarrowerThanOneLetterStillTakesItsText() {
        val section = TextSection("ab", "text")
        section.columnsSetting.value = "columns_5"
        // Five columns across 60 wide, less the margins, are narrower than one letter, yet the two
        // characters must still fit on one page.
        assertEquals(1, pages(section, width = 60))
    }

    @Test
    fun contactsSortWithoutCaseAndLabelTheFirstLineOfAValue() {
        val texts = mutableListOf<String>()
        val sink = object : PageLayout.ContentSink {
            override fun addBitmaps(bitmaps: List<*>) {}
            override fun addColorRects(rectColors: List<*>) {}
            override fun addIndentedText(text: String, size: Int, style: Int, indent: Int) { texts += text }
            override fun addImageWithCaption(bitmap: Bitmap?, imageWidth: Int, imageMaxHeight: Int, text: String, textSize: Int, textStyle: Int) { texts += text }
            override fun addSpace(size: Int) {}
            override fun addText(text: String, size: Int, style: Int) {}
            override fun addTextBlock(rectColor: Int, rectWidth: Int, rectHeight: Int, text: String, textSize: Int, textStyle: Int) {}
        }
        val address = ContactList.InfoSection("Address", listOf(ContactList.InfoItem("1 Main St\nTown", "home")))
        val contacts = ContactList(ContactList.NameFormat.LAST_NAME, ContactList.SortOrder.LAST_NAME_ASC, listOf(
            ContactList.Contact("Bob Zed", "Zed, Bob", null, emptyList()),
            ContactList.Contact("ann adams", "adams, ann", null, listOf(address))))
        ContactsCanvas(RuntimeEnvironment.getApplication(), contacts, "contacts").buildContent(sink)
        // Contacts are sorted ignoring case, so the lowercase last name comes first. The label is
        // joined to the first line of a multi-line value by a non-breaking space, and the next
        // line follows on its own. A contact with no sections yields only its name.
        assertEquals(listOf("adams, ann", "Address", "home:\u00a01 Main St", "Town", "Zed, Bob"), texts)
    }
}
