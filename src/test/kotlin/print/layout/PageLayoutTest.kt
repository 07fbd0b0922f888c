package print.layout

import app.conversations.ConversationList
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageLayoutTest {
    private fun pages(layout: PageLayout, width: Int = 200): Int {
        var count = -1
        layout.loadPreview(PaperSize("p", width, 300, 10, 10, 10, 10), Resolution("r", 72, 72)) { pageCount, _, _, _ -> count = pageCount }
        return count
    }

    @Test
    fun textFillsEveryColumnBeforeANewPage() {
        val section = TextSection(List(200) { "line" }.joinToString("\n"), "text")
        assertEquals(8, pages(section))
        section.columnsSetting.value = "columns_2"
        assertEquals(4, pages(section))
    }

    @Test(timeout = 20000)
    fun aColumnNarrowerThanOneLetterStillTakesItsText() {
        val section = TextSection("ab", "text")
        section.columnsSetting.value = "columns_5"
        assertEquals(1, pages(section, width = 60))
    }
}
