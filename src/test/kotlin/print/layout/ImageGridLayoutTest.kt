/*
 * Checks how ImageGridLayout turns images and sheet settings into a sheet count and, on roll
 * paper, into a paper height, both read from the loadPreview callback at 300 dpi.
 */
package print.layout

import android.net.Uri
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageGridLayoutTest {
    /**
     * Letter size, 612 × 792 pt, with 18 on every edge.
     */
    private val letter = PaperSize("letter", 612, 792, 18, 18, 18, 18)
    private val normal = Resolution("normal", 300, 300)

    private fun sheets(layout: ImageGridLayout): Int {
        // Starts at -1 so a callback that never runs fails the count check.
        var count = -1
        layout.loadPreview(letter, normal) { pageCount, _, _, _ -> count = pageCount }
        return count
    }

    @Test
    fun itemsPerPageAndPageListDecideTheSheets() {
        val images = List(5) { Uri.parse("file:///sdcard/$it.jpg") }
        val layout = ImageGridLayout(RuntimeEnvironment.getApplication(), images, "gallery")
        assertEquals(5, sheets(layout))
        layout.options.first { it.key == "items_per_page" }.value = "items_per_page_2"
        // Two images per page: 5 images take 3 pages, the last holding one.
        assertEquals(3, sheets(layout))
        // Only the pages at indexes 2 and 0 are printed, so 2 sheets.
        layout.pageList = listOf(2, 0)
        assertEquals(2, sheets(layout))
        // Four pages per sheet fit both chosen pages on one sheet.
        layout.pagesPerSheet = 4
        assertEquals(1, sheets(layout))
    }

    @Test
    fun rollPaperIsAsLongAsThePrintSize() {
        // A height of -1 marks a roll; 288 pt is 4 in at 72 pt per inch, with no margins.
        val roll = PaperSize("roll", 288, -1, 0, 0, 0, 0)
        val layout = ImageGridLayout(RuntimeEnvironment.getApplication(), listOf(Uri.parse("file:///sdcard/0.jpg")), "gallery")
        var length = -1
        layout.loadPreview(roll, normal) { _, _, paperHeight, _ -> length = paperHeight }
        // the default 4 x 6 in print on a 4 in roll: 6 in
        assertEquals(432, length)
    }
}
