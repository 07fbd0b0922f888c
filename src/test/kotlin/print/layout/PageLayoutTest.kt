package print.layout

import app.conversations.ConversationList
import android.graphics.Bitmap
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

    @Test
    fun testPageListsItsSettingsByName() {
        val texts = mutableListOf<String>()
        val sink = object : PageLayout.ContentSink {
            override fun addBitmaps(bitmaps: List<*>) {}
            override fun addColorRects(rectColors: List<*>) {}
            override fun addIndentedText(text: String, size: Int, style: Int, indent: Int) { texts += text }
            override fun addImageWithCaption(bitmap: Bitmap?, imageWidth: Int, imageMaxHeight: Int, text: String, textSize: Int, textStyle: Int) {}
            override fun addSpace(size: Int) {}
            override fun addText(text: String, size: Int, style: Int) {}
            override fun addTextBlock(rectColor: Int, rectWidth: Int, rectHeight: Int, text: String, textSize: Int, textStyle: Int) {}
        }
        val page = ColorsAndTextSection(RuntimeEnvironment.getApplication(), "test")
        page.orientationSetting.value = "orientation_landscape"
        page.buildContent(sink)
        assertTrue(texts.joinToString("|"), texts.containsAll(listOf("Orientation", "Landscape", "Content area", "Whole paper")))
    }
}
