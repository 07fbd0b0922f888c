/*
 * The base for printable documents. Subclasses lay out pages for a paper size and resolution.
 * render keeps only the pages in pageList and, when pagesPerSheet is above one, draws several
 * pages scaled into a grid on each sheet. Previews go through the same path. The OptionSetting
 * companion turns option value strings into margins, tile grids and print sizes, and PaintFactory
 * uses those sizes to find print sizes larger than a paper.
 */
package print.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import app.analytics.AnalyticsLogger
import app.printing.PreviewSource
import app.printing.UnitConverter
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A document laid out in pages for a paper size and resolution. [source] names where the content
 * came from (for analytics). Printing can be limited to a list of pages, and several pages can be
 * put on one sheet.
 */
abstract class BasePrintDocument(val source: String) : PreviewSource {
    /** The document's choices the user can change, in display order. */
    abstract val options: List<OptionSetting>

    /** The key under which the document's choices are saved. */
    abstract val settingsKey: String

    /** The kind of content ("text", "files", ...). */
    abstract val contentType: String

    /** Lays out the pages for [paper] at [resolution] and hands them to [callback]. */
    abstract fun renderPages(paper: PaperSize, resolution: Resolution, callback: PreviewSource.RenderCallback)

    /** The pages to print (0-based, in print order); null prints all. */
    var pageList: List<Int>? = null

    /** Pages put on one sheet, in a grid of rows and columns. */
    var pagesPerSheet: Int = 1

    /** The paper the preview screen last chose for this document. */
    var paper: PaperSize? = null

    /**
     * The preview shows the same page selection and sheet grouping as the print, because both go
     * through render.
     */
    override fun loadPreview(preferredPaper: PaperSize, preferredResolution: Resolution, callback: PreviewSource.RenderCallback) =
        render(preferredPaper, preferredResolution, callback)

    /** Renders the chosen pages, [pagesPerSheet] to a sheet. */
    fun render(paper: PaperSize, resolution: Resolution, callback: PreviewSource.RenderCallback) {
        // Entries of pageList outside 0 until pageCount are dropped rather than failing, and
        // duplicates stay, so a page listed twice prints twice. An empty result gives zero pages
        // or sheets.
        renderPages(paper, resolution) { pageCount, documentPageCount, paperHeight, pages ->
            val chosen = pageList?.filter { it in 0 until pageCount } ?: (0 until pageCount).toList()
            // A pagesPerSheet of zero or less is treated as one page per sheet.
            val perSheet = pagesPerSheet.coerceAtLeast(1)
            if (perSheet == 1) {
                // The index passed back is a position in chosen and is mapped here to the real
                // page number.
                callback.onRender(chosen.size, documentPageCount, paperHeight) { index, listener ->
                    pages.onPage(chosen[index], listener)
                }
            } else {
                // This is ceiling division: 7 pages at 4 per sheet give (7 + 3) / 4 = 2 sheets,
                // and the last sheet holds 3 pages.
                val sheets = (chosen.size + perSheet - 1) / perSheet
                val width = UnitConverter.pointsToPixels(paper.width, resolution.horizontalDpi)
                // The sheet height comes from the paperHeight that renderPages reports, not from
                // paper.height.
                val height = UnitConverter.pointsToPixels(paperHeight, resolution.verticalDpi)
                // Each sheet is drawn on demand for a requested band. Its pages are chosen[sheet *
                // perSheet] up to the next multiple of perSheet, clipped at the end of the list.
                callback.onRender(sheets, documentPageCount, paperHeight) { sheet, listener ->
                    listener.onResult(false) { left, top, right, bottom ->
                        drawSheet(chosen.subList(sheet * perSheet, min(chosen.size, (sheet + 1) * perSheet)),
                            perSheet, pages, width, height, left, top, right, bottom)
                    }
                }
            }
        }
    }

    /** Draws [sheetPages] scaled into a grid and returns the band left..right, top..bottom of the sheet. */
    private fun drawSheet(sheetPages: List<Int>, perSheet: Int, pages: PreviewSource.PageListener,
                          width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Bitmap {
        // Columns are the rounded-up square root and rows hold the rest, so 2 per sheet gives 2 x
        // 1, 4 gives 2 x 2 and 6 gives 3 x 2.
        val columns = ceil(sqrt(perSheet.toDouble())).toInt()
        val rows = (perSheet + columns - 1) / columns
        // Integer division can leave a few pixels unused at the right and bottom edges.
        val cellWidth = width / columns
        val cellHeight = height / rows
        // Only the requested band is allocated. createBitmap rejects a zero or negative size, so
        // the band must not be empty.
        val band = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888)
        band.eraseColor(Color.WHITE)
        val canvas = Canvas(band)
        val paint = createPaint()
        // Cells are numbered row by row. Each page is rendered at full sheet size and then scaled
        // into its cell.
        sheetPages.forEachIndexed { cell, page ->
            pages.onPage(page) { _, source ->
                val content = source.createBitmap(0, 0, width, height)
                // Taking the smaller ratio keeps the page's aspect ratio. With 2 x 1 cells on a
                // 1000 x 1400 sheet, the scale is min(500 / 1000, 1400 / 1400) = 0.5.
                val scale = min(cellWidth.toFloat() / width, cellHeight.toFloat() / height)
                // Cell positions are in sheet coordinates, shifted by the band origin. Drawing
                // that falls outside the band is clipped by the canvas.
                val x = (cell % columns) * cellWidth - left
                val y = (cell / columns) * cellHeight - top
                canvas.drawBitmap(content, null,
                    Rect(x, y, x + (width * scale).toInt(), y + (height * scale).toInt()), paint)
                // The full-size page bitmap is recycled right after drawing, because only the band
                // is kept.
                content.recycle()
            }
        }
        return band
    }

    /** One choice of the document: [key], the [values] offered and the chosen [value]. */
    class OptionSetting @JvmOverloads constructor(
        val key: String,
        val values: Array<String>,
        var value: String,
        /** Saved with the document's settings for the next time. */
        val isPersistent: Boolean = false,
    ) {
        fun select(value: String) {
            this.value = value
        }

        /** Sizes in points named by option values. */
        companion object {
            /** margin_quarter, margin_third and margin_half are fractions of an inch. */
            @JvmStatic
            fun marginPoints(value: String): Int = when (value) {
                "margin_quarter" -> 18
                "margin_third" -> 24
                "margin_half" -> 36
                else -> 0
            }

            /**
             * Columns and rows for items_per_page_N on a paper of [width] x [height]: the longer
             * side of the paper gets the larger count.
             */
            @JvmStatic
            fun tileLayout(value: String, width: Int, height: Int): Pair<Int, Int> {
                // Only the text after the last underscore counts, so items_per_page_6 gives 2 and
                // 3. An unknown count falls back to a single item.
                val (short, long) = when (value.substringAfterLast('_')) {
                    "2" -> 1 to 2
                    "4" -> 2 to 2
                    "6" -> 2 to 3
                    "9" -> 3 to 3
                    "16" -> 4 to 4
                    else -> 1 to 1
                }
                // A square paper counts as portrait. With width 600 and height 800,
                // items_per_page_6 gives 2 columns and 3 rows, and with the sides swapped it gives
                // 3 columns and 2 rows.
                return if (height >= width) short to long else long to short
            }

            /**
             * The size of one item: a print size (content_size_W_H, in inches) turned like the
             * cell and kept inside it, or the whole cell.
             */
            @JvmStatic
            fun contentSize(value: String, cellWidth: Int, cellHeight: Int): Pair<Int, Int> {
                // Any other value returns the cell unchanged, and getUnsupportedValues relies on
                // this to tell print sizes apart from other values.
                val inches = when (value) {
                    "content_size_3_5" -> 3.5f to 5f
                    "content_size_4_6" -> 4f to 6f
                    "content_size_5_7" -> 5f to 7f
                    "content_size_8_10" -> 8f to 10f
                    "content_size_8_12" -> 8f to 12f
                    "content_size_11_14" -> 11f to 14f
                    else -> return cellWidth to cellHeight
                }
                // Inches become points at 72 per inch, truncated, so 3.5 x 5 becomes 252 x 360.
                val short = (inches.first * 72).toInt()
                val long = (inches.second * 72).toInt()
                // The print size is first turned to match the cell, and then each side is clipped
                // to the cell on its own, so a small cell changes the aspect ratio.
                val (width, height) = if (cellHeight >= cellWidth) short to long else long to short
                return min(width, cellWidth) to min(height, cellHeight)
            }
        }
    }

    object PaintFactory {
        /** The print sizes (content_size_W_H) of [options] that are larger than [paper]. */
        @JvmStatic
        fun getUnsupportedValues(paper: PaperSize, options: List<OptionSetting>): List<String> {
            // A half-range cell lets every real print size pass through contentSize unclipped
            // while staying far from overflow. A value that comes back at that size is not a print
            // size.
            val unbounded = Int.MAX_VALUE / 2
            // Comparing short side to short side and long side to long side makes the orientation
            // irrelevant. On 595 x 842, content_size_11_14 (792 x 1008) is listed and
            // content_size_8_10 (576 x 720) is not.
            val short = min(paper.width, paper.height)
            val long = max(paper.width, paper.height)
            // The values of every option are checked, and a value offered by two options is listed
            // twice.
            return options.flatMap { it.values.asList() }.filter { value ->
                val (width, height) = OptionSetting.contentSize(value, unbounded, unbounded)
                width != unbounded && (width > short || height > long)
            }
        }
    }

    /**
     * Each factory returns a new object on every call, so a caller's changes do not reach other
     * callers.
     */
    companion object {
        /** The paint pages are drawn with: filtered, so scaled images stay smooth. */
        @JvmStatic
        fun createPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        /** Options that read only an image's size. */
        @JvmStatic
        fun createBoundsOptions(): BitmapFactory.Options = BitmapFactory.Options().apply { inJustDecodeBounds = true }

        /** Options that decode an image for drawing. */
        @JvmStatic
        fun createTileOptions(): BitmapFactory.Options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
    }
}
