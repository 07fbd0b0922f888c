/*
 * Wraps a file as a printable document whose pages come from a RenderDelegate, which reports a
 * status, page count, auto-fit flag and page loader through a suspend collector. measurePaper runs
 * the delegate once to read the status and size of page 0. renderPages runs it again to place each
 * page on the chosen paper at the chosen resolution. The content size, orientation and content
 * area settings decide margins, rotation and scale during rendering, and getContentInfo reports
 * them. Both entry points wrap the delegate in runBlocking, so they hold the calling thread until
 * rendering returns.
 */
package print.layout

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import app.analytics.AnalyticsLogger
import app.printing.PreviewSource.RenderCallback
import app.printing.UnitConverter
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.runBlocking
import options.MediaCapabilities.PaperSize
import options.ResolutionOption.Resolution

/**
 * The constructor is internal, so instances are built only inside this module; source goes to the
 * base class and is reported again by getContentInfo.
 */
class PrintDocument internal constructor(
    private val renderDelegate: RenderDelegate,
    val file: File,
    val documentType: String,
    source: String
) : BasePrintDocument(source) {
    /**
     * Passed as outputFileName on every render call; null is passed through unchanged.
     */
    var outputName: String? = null

    /**
     * render hands the collector a page loader; loading page i yields its content width and height
     * and a draw function that paints into a bitmap at an offset and target size.
     */
    interface RenderDelegate {
        suspend fun render(
            inputFile: File,
            outputFileName: String?,
            collector: suspend (
                status: Int,
                pageCount: Int,
                autoFit: Boolean,
                pageLoader: suspend (
                    pageIndex: Int,
                    onPage: suspend (
                        contentWidth: Int,
                        contentHeight: Int,
                        draw: suspend (bitmap: Bitmap, x: Int, y: Int, width: Int, height: Int) -> Unit
                    ) -> Unit
                ) -> Unit
            ) -> Unit
        )

        /**
         * Queried twice when contentSizeOption is built, to choose both the offered values and the
         * default.
         */
        fun supportsAutoSize(): Boolean
    }

    // Render status and size of the first page; -2 / -1 while not reported
    val measurePaper: Triple<Int, Int, Int>
        get() {
            // The -2 stays if the delegate never calls the collector; the -1 sizes stay unless the
            // status is 0 and page 0 reports a size.
            var status = -2
            var width = -1
            var height = -1
            // The getter has no cache, so each read renders the file again and blocks the caller
            // meanwhile.
            runBlocking {
                renderDelegate.render(
                    file, outputName,
                    collector = { renderStatus, _, _, pageLoader ->
                        status = renderStatus
                        if (renderStatus == 0) {
                            // Only page 0 is loaded, and its draw function is ignored, so no
                            // bitmap is produced here.
                            pageLoader(0) { pageWidth, pageHeight, _ ->
                                width = pageWidth
                                height = pageHeight
                            }
                        }
                    }
                )
            }
            // For example, a page reported as 612 by 792 gives Triple(0, 612, 792), while a status
            // of 3 gives Triple(3, -1, -1).
            return Triple(status, width, height)
        }

    /**
     * With auto size supported there are three choices and auto is the default; otherwise only
     * original and fit are offered, and fit is the default.
     */
    private val contentSizeOption: OptionSetting =
        OptionSetting(
            "content_size",
            if (renderDelegate.supportsAutoSize()) arrayOf(
                "content_size_auto",
                "content_size_original",
                "content_size_fit"
            ) else arrayOf(
                "content_size_original",
                "content_size_fit"
            ),
            if (renderDelegate.supportsAutoSize()) "content_size_auto" else "content_size_fit"
        )
    /**
     * Consulted only when the paper has a fixed height; when the paper height is -1, rotate is
     * always false.
     */
    val orientationOption: OptionSetting = OptionSetting(
        "orientation", arrayOf("orientation_auto", "orientation_portrait", "orientation_landscape"),
        "orientation_auto"
    )
    /**
     * Decides whether the paper margins shrink the area that content is scaled into and offset
     * from.
     */
    private val contentAreaOption: OptionSetting =
        OptionSetting(
            "content_area",
            arrayOf("content_area_paper_fully", "content_area_paper_content_area"),
            "content_area_paper_fully"
        )
    override val contentType: String = "files"
    override val settingsKey: String = "FILES"

    /**
     * Reads the option values at call time, so it reflects whatever the user has last chosen.
     */
    override fun getContentInfo() = AnalyticsLogger.PrintJob2.DocumentContent(
        source,
        this.contentSizeOption.value,
        this.orientationOption.value,
        this.contentAreaOption.value,
        documentType
    )

    override val options: List<OptionSetting> = listOf(contentSizeOption, orientationOption, contentAreaOption)

    override fun renderPages(
        paper: PaperSize,
        printout: Resolution,
        renderPagesConsumer: RenderCallback
    ) {
        runBlocking {
            renderDelegate.render(
                file,
                outputName,
                collector = { _, pageCount, autoFit, pageLoader ->
                    var paperHeight = paper.height
                    // Paper height -1: derive it from the first page scaled to the paper width
                    if (paperHeight == -1) {
                        // Fit scaling of page 0 to the printable width fixes the length. For
                        // example, paper width 612 with margins of 36 on each side gives marginX
                        // 72 and fitScale 540/540 = 1.0, so a 2000-point page becomes 2000 +
                        // marginY.
                        pageLoader(0) { pageWidth, pageHeight, _ ->
                            val (marginX, marginY) = when (contentAreaOption.value) {
                                "content_area_paper_content_area" -> Pair(
                                    paper.marginLeft + paper.marginRight,
                                    paper.marginTop + paper.marginBottom
                                )
                                "content_area_paper_fully" -> Pair(0, 0)
                                else -> Pair(0, 0)
                            }
                            val fitScale = (paper.width - marginX).toFloat() / pageWidth
                            val scale = when (contentSizeOption.value) {
                                "content_size_auto" -> if (autoFit) fitScale else 1.0f
                                "content_size_original" -> 1.0f
                                "content_size_fit" -> fitScale
                                else -> 0.0f
                            }
                            // An unknown content size value gives scale 0, leaving paperHeight
                            // equal to the vertical margins alone.
                            paperHeight = (pageHeight * scale).toInt() + marginY
                        }
                    }
                    val isPortrait = paperHeight > paper.width
                    val paperWidthPx = UnitConverter.pointsToPixels(paper.width, printout.horizontalDpi)

                    renderPagesConsumer.onRender(pageCount, pageCount, paperHeight) { pageIndex, pageRenderer ->
                        runBlocking {
                            // Called once for each page index the consumer asks for; pageCount is
                            // passed twice above, as both totals.
                            pageLoader(pageIndex) { contentWidth, contentHeight, draw ->
                                val isContentPortrait = contentHeight > contentWidth
                                // In auto mode, rotation happens when paper and content
                                // orientations differ: portrait paper with 800×600 content
                                // rotates.
                                val rotate = if (paper.height != -1) {
                                    when (orientationOption.value) {
                                        "orientation_auto" -> isPortrait != isContentPortrait
                                        "orientation_landscape" -> isPortrait
                                        "orientation_portrait" -> !isPortrait
                                        else -> false
                                    }
                                } else {
                                    false
                                }
                                // Rotation swaps the axes of content and paper, so the two DPIs
                                // are swapped to match.
                                val dpiX = if (rotate) printout.verticalDpi else printout.horizontalDpi
                                val dpiY = if (rotate) printout.horizontalDpi else printout.verticalDpi

                                // All four stay 0 for an unknown content area value, and that
                                // yields a scale of 0 in fit mode.
                                var offsetX = 0
                                var offsetY = 0
                                var areaWidth = 0
                                var areaHeight = 0
                                when (contentAreaOption.value) {
                                    "content_area_paper_content_area" -> {
                                        // When rotated, the paper is turned 90°, so the top margin
                                        // becomes the x offset and the right margin becomes the y
                                        // offset.
                                        offsetX = UnitConverter.pointsToPixels(
                                            if (rotate) paper.marginTop else paper.marginLeft, dpiX
                                        )
                                        offsetY = UnitConverter.pointsToPixels(
                                            if (rotate) paper.marginRight else paper.marginTop, dpiY
                                        )
                                        // Both printable extents are in points and are converted
                                        // with the swapped DPI below.
                                        val printableWidth = paper.width - paper.marginLeft - paper.marginRight
                                        val printableHeight = paperHeight - paper.marginTop - paper.marginBottom
                                        areaWidth = UnitConverter.pointsToPixels(
                                            if (rotate) printableHeight else printableWidth, dpiX
                                        )
                                        areaHeight = UnitConverter.pointsToPixels(
                                            if (!rotate) printableHeight else printableWidth, dpiY
                                        )
                                    }
                                    "content_area_paper_fully" -> {
                                        // The whole sheet is used with no offset, and its sides
                                        // are swapped when rotated.
                                        areaWidth = UnitConverter.pointsToPixels(
                                            if (rotate) paperHeight else paper.width, dpiX
                                        )
                                        areaHeight = UnitConverter.pointsToPixels(
                                            if (rotate) paper.width else paperHeight, dpiY
                                        )
                                    }
                                }

                                // Uses the same DPI as the area so that the scale ratios compare
                                // like units.
                                val contentWidthPx = UnitConverter.pointsToPixels(contentWidth, dpiX)
                                val contentHeightPx = UnitConverter.pointsToPixels(contentHeight, dpiY)
                                // Fit takes the smaller ratio so both sides fit while keeping
                                // aspect. For example, an area of 2400×3000 and content of
                                // 3000×3000 give min(0.8, 1.0) = 0.8, drawn at 2400×2400.
                                val scale = when (contentSizeOption.value) {
                                    "content_size_auto" -> if (autoFit) min(
                                        areaWidth.toFloat() / contentWidthPx,
                                        areaHeight.toFloat() / contentHeightPx
                                    ) else 1.0f
                                    "content_size_original" -> 1.0f
                                    "content_size_fit" -> min(
                                        areaWidth.toFloat() / contentWidthPx,
                                        areaHeight.toFloat() / contentHeightPx
                                    )
                                    else -> 0.0f
                                }
                                // Truncated toward zero, so the drawn size can be up to one pixel
                                // smaller than the exact product.
                                val scaledWidth = (contentWidthPx * scale).toInt()
                                val scaledHeight = (contentHeightPx * scale).toInt()

                                // The consumer asks for one band of the paper in paper pixels, and
                                // the lambda returns that band as a bitmap.
                                pageRenderer.onResult(rotate) { left, top, right, bottom ->
                                    val x = (if (rotate) top else left) - offsetX
                                    // In rotated mode a band's y comes from the paper's right
                                    // edge. Offsets are subtracted so the draw coordinates are
                                    // measured from the origin of the content area.
                                    val y = (if (rotate) paperWidthPx - right else top) - offsetY
                                    // Sides are swapped when rotated so that after the 90° turn
                                    // the bitmap matches the band: a 100×50 band is drawn as
                                    // 50×100 and then rotated back to 100×50.
                                    val bitmap = Bitmap.createBitmap(
                                        if (rotate) bottom - top else right - left,
                                        if (rotate) right - left else bottom - top,
                                        Bitmap.Config.ARGB_8888
                                    )
                                    // ARGB_8888 bitmaps start transparent, so filling with white
                                    // makes uncovered regions print white.
                                    bitmap.eraseColor(Color.WHITE)
                                    // draw is a suspend function called inside a non-suspend
                                    // callback, so it needs its own blocking scope.
                                    runBlocking {
                                        draw(bitmap, x, y, scaledWidth, scaledHeight)
                                    }
                                    if (rotate) {
                                        // Filtering is enabled, and a new rotated bitmap is
                                        // returned in place of the drawn one.
                                        val matrix = Matrix().apply { postRotate(90.0f) }
                                        Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                                    } else {
                                        bitmap
                                    }
                                }
                            }
                        }
                    }
                })
        }
    }

    companion object
}
