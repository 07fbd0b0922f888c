/*
 * Keeps the scan options sheet's layout in step while it moves. Each slide recomputes bottom
 * margins from the sheet's live top edge, and each state change updates toolbar visibility, using
 * the same helpers ScanLayoutListener calls at first layout.
 */
package com.torrofen.printhand

import android.view.View

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class ScanSheetCallback(
    private val toolbar: MaterialToolbar,
    private val contentView: View,
    private val sheet: BottomSheetDialog,
    private val firstView: View,
    private val secondView: View,
    private val firstOptions: Lazy<Int>,
    private val secondOptions: Lazy<Int>
) : BottomSheetBehavior.BottomSheetCallback() {

    override fun onSlide(bottomSheet: View, slideOffset: Float) {
        // Passes bottomSheet.top, so the margins follow every drag frame.
        ScanActivity.OptionsSheet.applyBottomMarginsStatic(
            sheet, firstView, secondView, firstOptions, secondOptions, bottomSheet.top
        )
    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        ScanActivity.OptionsSheet.applyToolbarVisibility(toolbar, contentView, newState)
    }
}
