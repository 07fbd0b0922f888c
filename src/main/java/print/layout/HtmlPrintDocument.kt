/*
 * Renders an HTML string or a URL as printable page bitmaps by loading it into one offscreen
 * WebView that is laid out at a fixed 300 dpi and is as wide as the printable content. renderPages
 * works out the orientation and the content bounds in points from the three option settings. It
 * then waits for the page to finish loading, measures the full content height and slices it into
 * pages of content height. Each requested band of a page is cut from the WebView drawing, scaled
 * to the printer dpi and rotated for landscape. A mutex guards the shared WebView from the first
 * load until it has been reset to a blank page.
 */
package print.layout

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import options.ResolutionOption.Resolution
import options.MediaCapabilities.PaperSize
import app.analytics.AnalyticsLogger.PrintJob2.HtmlContent
import app.printing.PreviewSource
import app.printing.UnitConverter.pointsToPixels
import app.util2.WebViewKt.enableSlowDraw

/**
 * JavaScript is turned on in the WebView settings below, and this lint suppression covers that.
 */
@SuppressLint("SetJavaScriptEnabled")
class HtmlPrintDocument(
    app: Application,
    private val html: String?,
    private val url: String?,
    source: String,
) : BasePrintDocument(source) {

    override val contentType: String = "html"

    override val settingsKey: String = "DEFAULT"

    /**
     * Read in renderPages, where the auto choice never rotates the page.
     */
    val orientation = OptionSetting(
        "orientation",
        arrayOf(
            "orientation_auto",
            "orientation_portrait",
            "orientation_landscape",
        ),
        "orientation_auto",
    )
    /**
     * Converted to points by OptionSetting.marginPoints and applied on every side of the content
     * area.
     */
    val margin = OptionSetting(
        "margin",
        arrayOf(
            "margin_zero",
            "margin_quarter",
            "margin_third",
            "margin_half",
        ),
        "margin_zero",
    )
    /**
     * Chooses whether the margin is measured from the paper edge alone or added to the paper's own
     * marginLeft, marginTop, marginRight and marginBottom.
     */
    val contentArea = OptionSetting(
        "content_area",
        arrayOf(
            "content_area_paper_fully",
            "content_area_paper_content_area",
        ),
        "content_area_paper_fully",
    )

    override val options: List<OptionSetting> = listOf(orientation, margin, contentArea)

    /**
     * Reports the source and the current value of each option.
     */
    override fun getContentInfo() = HtmlContent(
        source,
        orientation.value,
        margin.value,
        contentArea.value,
    )

    override fun renderPages(
        paper: PaperSize,
        printout: Resolution,
        renderPagesConsumer: PreviewSource.RenderCallback,
    ) {
        // The page is rotated only when the choice disagrees with the paper shape: portrait on
        // paper wider than tall, or landscape on paper taller than wide. Continuous paper (height
        // -1) and auto never rotate.
        val landscape = when {
            paper.height == -1 -> false
            orientation.value == "orientation_portrait" -> paper.width > paper.height
            orientation.value == "orientation_landscape" -> paper.height > paper.width
            else -> false
        }
        val marginSize = OptionSetting.marginPoints(margin.value)

        // Content position and width in points, plus the vertical space taken by the margins
        val (boundsX, boundsY, boundsWidth, boundsHeight) = when (contentArea.value) {
            "content_area_paper_fully" -> {
                // Example: 612 by 792 point paper with an 18 point margin gives x 18, y 18, width
                // 576 and 36 points of margin height. In landscape the width comes from the paper
                // height instead: 792 - 36 = 756.
                if (landscape) {
                    val rightEdge = paper.height - marginSize * 2
                    intArrayOf(marginSize, marginSize, rightEdge, marginSize * 2)
                } else {
                    val rightEdge = paper.width - marginSize * 2
                    intArrayOf(marginSize, marginSize, rightEdge, marginSize * 2)
                }
            }
            "content_area_paper_content_area" -> {
                // In landscape the page's left side runs along the paper's top, so the paper's top
                // and bottom margins limit the width, and its left and right margins fill the
                // vertical margin space.
                if (landscape) {
                    val rightEdge = paper.marginLeft + paper.marginRight + marginSize * 2
                    val bottomEdge = paper.marginTop + paper.marginBottom + marginSize * 2
                    intArrayOf(
                        paper.marginTop + marginSize,
                        paper.marginRight + marginSize,
                        paper.height - bottomEdge,
                        rightEdge,
                    )
                } else {
                    val rightEdge = paper.marginLeft + paper.marginRight + marginSize * 2
                    val bottomEdge = paper.marginTop + paper.marginBottom + marginSize * 2
                    intArrayOf(
                        paper.marginLeft + marginSize,
                        paper.marginTop + marginSize,
                        paper.width - rightEdge,
                        bottomEdge,
                    )
                }
            }

            else -> intArrayOf(0, 0, 0, 0)
        }

        // Fixed WebView resolution. Measured pixels are turned back into points at 72 per inch
        // below, and every source rectangle is scaled by this value against the printer dpi.
        val webViewDpi = 300
        var locked = false
        try {
            runBlocking(Dispatchers.Main) {
                // Held for the whole render, including the page callbacks, and released after the
                // blank page loads below or when the render fails, because every call shares the
                // one WebView.
                mutex.lock()
                locked = true
                // The first layout height is one page of content, or on continuous paper a square
                // of the content width, because the real length is known only after measuring.
                val size = if (paper.height != -1) {
                    (if (landscape) paper.width else paper.height) - boundsHeight
                } else {
                    boundsWidth
                }
                webView.layout(0, 0, pointsToPixels(boundsWidth, webViewDpi), pointsToPixels(size, webViewDpi))

                // Guards the continuation: onPageFinished can fire more than once for one load,
                // and resuming a continuation twice throws.
                val resumed = Ref.BooleanRef()
                suspendCoroutine { cont ->
                    webView.webViewClient = PageFinishedListener(resumed, cont)
                    if (html != null) {
                        webView.loadDataWithBaseURL("file://", html, null, null, null)
                    }
                    if (url != null) {
                        webView.loadUrl(url)
                    }
                }

                // Wait for 1 second for settle down
                delay(1000)
            }
            // Expected size of the web view given the requested page width
            runBlocking(Dispatchers.Main) {
                // An exact width with an unspecified height makes measuredHeight the full content
                // height at that width.
                webView.measure(
                    View.MeasureSpec.makeMeasureSpec(webView.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
            }

            // Example: a measured 6250 pixels at 300 dpi is 6250 * 72 / 300 = 1500 points.
            val contentHeight = webView.measuredHeight * 72 / webViewDpi
            // Continuous paper is as long as the whole content
            val pageHeight = if (paper.height == -1) (contentHeight + boundsHeight) else paper.height
            // A landscape page runs down the paper's width.
            val pageContentHeight = (if (landscape) paper.width else pageHeight) - boundsHeight

            // Ceiling division: 1500 points of content over 756 points per page gives (1500 + 755)
            // / 756 = 2 pages, and no content gives 0 pages.
            val pageCount = (contentHeight + pageContentHeight - 1) / pageContentHeight

            // In landscape the content's horizontal axis lies along the paper's vertical axis, so
            // the printer dpis swap. paperWidth stays on the unrotated axis because it is used to
            // flip paper coordinates.
            val horizontalDpi = if (landscape) printout.verticalDpi else printout.horizontalDpi
            val verticalDpi = if (landscape) printout.horizontalDpi else printout.verticalDpi
            val contentLeft = pointsToPixels(boundsX, horizontalDpi)
            val contentTop = pointsToPixels(boundsY, verticalDpi)
            val contentWidth = pointsToPixels(boundsWidth, horizontalDpi)
            val renderedPageHeight = pointsToPixels(pageContentHeight, verticalDpi)
            val paperWidth = pointsToPixels(paper.width, printout.horizontalDpi)

            val paint = BasePrintDocument.createPaint()
            // Each page callback gets the page index and a band given as left, top, right and
            // bottom in printer pixels, and returns a bitmap exactly the size of that band.
            renderPagesConsumer.onRender(pageCount, pageCount, pageHeight) { index, consumer ->
                consumer.onResult(landscape) { left, top, right, bottom ->
                    val bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888)
                    val canvas = Canvas(bitmap)
                    // Rotating by 90 degrees and then shifting up by the bitmap width maps a page
                    // point (x, y) to bitmap point (width - y, x), so the unrotated page is drawn
                    // sideways into the band.
                    canvas.rotate(if (landscape) 90f else 0f)
                    canvas.translate(0f, if (landscape) -bitmap.width.toFloat() else 0f)
                    // The white fill keeps every part of the band outside the content clip blank.
                    canvas.drawColor(Color.WHITE)

                    // Requested area in the unrotated page coordinates
                    val pageLeft = if (landscape) top else left
                    // This inverts that rotation: the band's columns become page rows, and its
                    // rows, flipped against paperWidth, become page columns.
                    val pageTop = if (landscape) paperWidth - right else top
                    val pageRight = if (landscape) bottom else right
                    val pageBottom = if (landscape) paperWidth - left else bottom

                    // Intersection of the band with the content rectangle of one page.
                    val clipLeft = max(contentLeft, pageLeft)
                    val clipTop = max(contentTop, pageTop)
                    val clipRight = min(contentLeft + contentWidth, pageRight)
                    val clipBottom = min(contentTop + renderedPageHeight, pageBottom)

                    // Same area in web view pixels, shifted down to the current page
                    val pageOffset = renderedPageHeight * index
                    // Example: at 600 printer dpi, a clip 200 pixels right of contentLeft starts
                    // 200 * 300 / 600 = 100 WebView pixels in. Page index 2 adds two page heights
                    // before the same scaling.
                    val srcLeft = (clipLeft - contentLeft) * webViewDpi / horizontalDpi
                    val srcTop = (clipTop - contentTop + pageOffset) * webViewDpi / verticalDpi
                    val srcRight = (clipRight - contentLeft) * webViewDpi / horizontalDpi
                    val srcBottom = (clipBottom - contentTop + pageOffset) * webViewDpi / verticalDpi
                    val pageWidth = srcRight - srcLeft
                    val pageHeightInner = srcBottom - srcTop

                    // Shifting by the source origin makes WebView.draw fill this bitmap with only
                    // the source rectangle. drawBitmap then scales it onto the clip, placed
                    // relative to the band origin.
                    val pageBitmap = Bitmap.createBitmap(pageWidth, pageHeightInner, Bitmap.Config.ARGB_8888)
                    val pageCanvas = Canvas(pageBitmap)
                    pageCanvas.translate(-srcLeft.toFloat(), -srcTop.toFloat())
                    webView.draw(pageCanvas)
                    canvas.drawBitmap(
                        pageBitmap,
                        Rect(0, 0, pageWidth, pageHeightInner),
                        Rect(clipLeft - pageLeft, clipTop - pageTop, clipRight - pageLeft, clipBottom - pageTop),
                        paint,
                    )
                    bitmap
                }
            }

            // Loading about:blank and waiting for it ends the document before the mutex is
            // released. locked is cleared first so the finally block does not unlock a second
            // time, which Mutex would reject.
            runBlocking(Dispatchers.Main) {
                val resumed = Ref.BooleanRef()
                suspendCoroutine { cont ->
                    webView.webViewClient = BlankPageFinishedListener(resumed, cont)
                    webView.loadUrl("about:blank")
                }
                locked = false
                mutex.unlock()
            }
        } finally {
            // Unlocks only when a failure left the mutex held.
            if (locked) {
                locked = false
                mutex.unlock()
            }
        }
    }

    /**
     * One mutex per document, paired with its single WebView.
     */
    private val mutex = Mutex()
    /**
     * enableSlowDraw runs before the WebView is constructed, and its result is not used.
     */
    private val webView = enableSlowDraw().let {
        WebView(app).apply {
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            settings.setSupportZoom(false)
            // A wide viewport with overview mode honours the page's viewport and fits it to the
            // laid-out width. Zoom is off so the scale stays fixed.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.javaScriptEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
        }
    }

    /**
     * Resumes the load wait at the first onPageFinished. The resumed flag is shared with the
     * caller, so later callbacks are ignored.
     */
    private class PageFinishedListener(
        private val resumed: Ref.BooleanRef,
        private val cont: Continuation<Unit>,
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!resumed.element) {
                cont.resume(Unit)
                resumed.element = true
            }
        }
    }

    /**
     * The same one-shot resume, used for the about:blank reset.
     */
    private class BlankPageFinishedListener(
        private val resumed: Ref.BooleanRef,
        private val cont: Continuation<Unit>,
    ) : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (!resumed.element) {
                cont.resume(Unit)
                resumed.element = true
            }
        }
    }
}
