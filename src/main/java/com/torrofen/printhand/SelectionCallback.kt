package com.torrofen.printhand

import com.hammermill.premium.R
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker

class SelectionCallback(private val activity: GmailPickerActivity) : SelectionTracker.SelectionObserver<String>() {
    private var actionMode: ActionMode? = null

    /**
     * Starts the action mode on the first selection, updates its title with the count, and
     * finishes it when the selection empties.
     */
    override fun onSelectionChanged() {
        super.onSelectionChanged()
        if (activity.selectionTrackerOf().hasSelection()) {
            var mode = actionMode
            if (mode == null) {
                mode = activity.startSupportActionMode(ActionModeCallback(activity, this))
                // Cached so later changes reuse one action mode; startSupportActionMode may return
                // null, leaving the title unset.
                actionMode = mode
            }
            if (mode != null) {
                mode.title = activity.getString(
                    R.string.selected_count,
                    activity.selectionTrackerOf().selection.size()
                )
            }
        } else {
            actionMode?.finish()
        }
    }

    /**
     * Called with null from onDestroyActionMode so the next selection starts a new mode.
     */
    fun setActionMode(mode: ActionMode?) {
        actionMode = mode
    }
}
