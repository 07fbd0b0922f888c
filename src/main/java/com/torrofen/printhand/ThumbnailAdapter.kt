package com.torrofen.printhand

import android.util.TypedValue
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import coil3.load
import coil3.request.crossfade

import kotlin.math.min

import app.resources2.DrawableResourceIds
import com.hammermill.premium.R.integer as IntegerRes

// RecyclerView.Adapter that supplies image and footer tiles.
class ThumbnailAdapter(
    private val recyclerView: RecyclerView,
    private val activity: ScanActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Computed on first bind and kept for the adapter's lifetime.
     */
    private val thumbnailSize by lazy { computeThumbnailSize(recyclerView) }
    private val viewTypeImage = 1
    private val viewTypeFooter = 2

    // Converts density-independent pixels to actual pixels.
    private fun dpToPixels(value: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            recyclerView.resources.displayMetrics
        ).toInt()
    }

    // Calculates the thumbnail width from the screen width and the column count.
    private fun computeThumbnailSize(view: RecyclerView): Int {
        val configuration = view.resources.configuration
        // Screens of 960dp and wider get half their smallest width, others all of it.
        val smallestMargin =
            if (configuration.smallestScreenWidthDp >= 960) {
                dpToPixels(configuration.smallestScreenWidthDp) / 2
            } else {
                dpToPixels(configuration.smallestScreenWidthDp) / 1
            }
        // Example at density 2 with 360dp wide screens and 3 columns: smallest 720 px, gutter 240
        // px, so 240 minus twice the dimension.
        val gutterSize =
            dpToPixels(configuration.screenWidthDp) / view.resources.getInteger(IntegerRes.thumbnailColumns)
        return min(smallestMargin, gutterSize) -
                2 * view.resources.getDimensionPixelSize(DrawableResourceIds.drawableIdD)
    }

    // Number of tiles to display.
    override fun getItemCount(): Int {
        return activity.pageItems.size
    }

    // Returns 1 for images and 2 for footer items.
    override fun getItemViewType(position: Int): Int {
        val item = activity.pageItems[position]
        return when (item) {
            is ScanActivity.ScannedPage -> viewTypeImage
            is ScanActivity.AddPageItem -> viewTypeFooter
            else -> throw IllegalArgumentException()
        }
    }

    // Creates a view holder for the given view type.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            viewTypeImage -> com.torrofen.printhand.PageViewHolder(parent)
            viewTypeFooter -> activity.FooterViewHolder(parent)
            else -> throw IllegalArgumentException()
        }
    }

    // Binds the data at the given position to the provided view holder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = activity.pageItems[position]
        if (item is ScanActivity.ScannedPage && holder is ScanActivity.PageViewHolder) {
            val imageView = holder.imageView
            val layoutParams = imageView.layoutParams as ViewGroup.LayoutParams
            layoutParams.width = thumbnailSize
            // Keeps the page's aspect ratio with integer division; width2 must be non-zero.
            layoutParams.height = thumbnailSize * item.height2 / item.width2
            imageView.layoutParams = layoutParams
            imageView.load(item.file) {
                crossfade(true)
            }
            // Page file names are the selection keys.
            holder.cardView.setChecked(activity.selectionTracker.isSelected(item.file.name))
        }
    }
}
