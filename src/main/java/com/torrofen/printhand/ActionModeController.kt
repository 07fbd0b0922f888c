package com.torrofen.printhand

import com.hammermill.premium.R
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker

class ActionModeController(
    private val activity: EmailPickerActivity
) : SelectionTracker.SelectionObserver<String>() {

    private var actionMode: ActionMode? = null

    override fun onSelectionChanged() {
        super.onSelectionChanged()
        if (activity.selectionTracker.hasSelection()) {
            // Reuses the running action mode so repeated selection changes only retitle it; a new
            // one is started and remembered only when none is held.
            val mode = actionMode ?: activity.startSupportActionMode(
                ActionModeCallback(activity, this)
            ).also { actionMode = it }
            mode?.title = activity.getString(R.string.selected_count, activity.selectionTracker.selection.size())
        } else {
            // Finishing triggers onDestroyActionMode, which clears the held reference, so the next
            // selection starts a fresh mode.
            actionMode?.finish()
        }
    }

    fun setActionMode(actionMode: ActionMode?) {
        this.actionMode = actionMode
    }

}
