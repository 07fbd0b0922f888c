package print.layout

import android.graphics.Bitmap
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

    override fun loadPreview(preferredPaper: PaperSize, preferredResolution: Resolution, callback: PreviewSource.RenderCallback) =
        render(preferredPaper, preferredResolution, callback)

    /** Renders the chosen pages, [pagesPerSheet] to a sheet. */
    fun render(paper: PaperSize, resolution: Resolution, callback: PreviewSource.RenderCallback) {
        renderPages(paper, resolution) { pageCount, documentPageCount, paperHeight, pages ->
            val chosen = pageList?.filter { it in 0 until pageCount } ?: (0 until pageCount).toList()
            val perSheet = pagesPerSheet.coerceAtLeast(1)
            if (perSheet == 1) {
                callback.onRender(chosen.size, documentPageCount, paperHeight) { index, listener ->
                    pages.onPage(chosen[index], listener)
                }
            } else {
                val sheets = (chosen.size + perSheet - 1) / perSheet
                val width = UnitConverter.pointsToPixels(paper.width, resolution.horizontalDpi)
                val height = UnitConverter.pointsToPixels(paperHeight, resolution.verticalDpi)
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
        val columns = ceil(sqrt(perSheet.toDouble())).toInt()
        val rows = (perSheet + columns - 1) / columns
        val cellWidth = width / columns
        val cellHeight = height / rows
        val band = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888)
        band.eraseColor(Color.WHITE)
        val canvas = Canvas(band)
        val paint = createPaint()
        sheetPages.forEachIndexed { cell, page ->
            pages.onPage(page) { _, source ->
                val content = source.createBitmap(0, 0, width, height)
                val scale = min(cellWidth.toFloat() / width, cellHeight.toFloat() / height)
                val x = (cell % columns) * cellWidth - left
                val y = (cell / columns) * cellHeight - top
                canvas.drawBitmap(content, null,
                    Rect(x, y, x + (width * scale).toInt(), y + (height * scale).toInt()), paint)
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
    )

    companion object {
        /** The paint pages are drawn with: filtered, so scaled images stay smooth. */
        @JvmStatic
        fun createPaint(): Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }
}
