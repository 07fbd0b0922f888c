package com.torrofen.printhand

import com.hammermill.premium.R.string as StringRes
import selection.ItemSelectionTracker

/**
 * Keeps the action mode in step with the selection tracker: starts it on the first change,
 * retitles it with the count, ends it when nothing is selected.
 */
class SelectionCallback(private val activity: ScanActivity) : ItemSelectionTracker.SelectionObserver() {
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        if (activity.actionMode == null) {
            activity.actionMode = activity.startSupportActionMode(ActionModeCallback(activity))
        }
        if (activity.selectionTracker.hasSelection()) {
            activity.actionMode?.title = activity.getString(StringRes.selected_count, activity.selectionTracker.selection.size())
        } else {
            activity.actionMode?.finish()
        }
    }
}
