// Stand-in for com.ortiz.touchview.TouchImageView (the TouchImageView library is not served by the
// registry): an ImageView that fits its image and zooms it with a pinch and pans it with a drag.
package com.ortiz.touchview

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

open class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    AppCompatImageView(context, attrs, defStyle) {

    private val zoom = Matrix()
    private var lastX = 0f
    private var lastY = 0f
    var currentZoom = 1f
        private set

    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = (currentZoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM) / currentZoom
            currentZoom *= factor
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            applyZoom()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // The super constructor may set an image before this class's fields exist.
        @Suppress("SENSELESS_COMPARISON")
        if (zoom != null) resetZoom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetZoom()
    }

    /** Fits the whole image into the view, centred. */
    fun resetZoom() {
        currentZoom = 1f
        zoom.reset()
        applyZoom()
    }

    private fun applyZoom() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val fit = Matrix()
        val scale = minOf(width.toFloat() / d.intrinsicWidth, height.toFloat() / d.intrinsicHeight)
        fit.setScale(scale, scale)
        fit.postTranslate((width - d.intrinsicWidth * scale) / 2, (height - d.intrinsicHeight * scale) / 2)
        fit.postConcat(zoom)
        imageMatrix = fit
    }

    /**
     * Only a pinch and a drag are handled here; the library also zooms on a double tap and flings
     * the image.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && currentZoom > 1f) {
                // Pans without limit here; the library keeps the image from being dragged past the
                // view's edges.
                zoom.postTranslate(event.x - lastX, event.y - lastY)
                applyZoom()
                lastX = event.x; lastY = event.y
            }
        }
        return true
    }

    companion object {
        private const val MAX_ZOOM = 5f
    }
}
