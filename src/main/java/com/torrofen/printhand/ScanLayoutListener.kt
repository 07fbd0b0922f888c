/*
 * Does one-time setup for the scan options bottom sheet after the group's first layout pass. It
 * detaches itself, passes half the parent's height to the sheet behavior, then sets toolbar
 * visibility and bottom margins through the helpers in ScanActivity.OptionsSheet.
 */
package com.torrofen.printhand

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

class ScanLayoutListener(
    private val group: ViewGroup,
    private val sheet: BottomSheetDialog,
    private val toolbar: MaterialToolbar,
    private val contentView: View,
    private val firstView: View,
    private val secondView: View,
    private val firstOptions: Lazy<Int>,
    private val secondOptions: Lazy<Int>
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Removed first so later layout passes don't repeat this setup.
        group.viewTreeObserver.removeOnGlobalLayoutListener(this)

        val behavior = sheet.behavior
        // The parent must be a View, or the cast throws ClassCastException.
        val parentView = group.parent as View
        // Integer division: a parent 1001 px tall gives 500.
        behavior.U0(parentView.height / 2)

        ScanActivity.OptionsSheet.applyToolbarVisibility(toolbar, contentView, sheet.behavior.v0())
        // The last argument depends on whether the sheet is currently expanded.
        ScanActivity.OptionsSheet.applyBottomMarginsStatic(
            sheet,
            firstView,
            secondView,
            firstOptions,
            secondOptions,
            if (sheet.behavior.v0() == BottomSheetBehavior.STATE_EXPANDED) {
                sheet.behavior.s0()
            } else {
                sheet.behavior.u0()
            }
        )
    }
}
