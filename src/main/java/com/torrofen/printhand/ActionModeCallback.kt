package com.torrofen.printhand

import com.hammermill.premium.R
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode

class ActionModeCallback(
    private val activity: EmailPickerActivity,
    private val controller: ActionModeController
) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        return true
    }

    /**
     * Closing the bar by any path clears the whole selection, keeping the tracker and the action
     * mode in step.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        activity.selectionTracker.clearSelection()
        // Dropping the reference lets the controller start a new mode on the next selection
        // instead of retitling a dead one.
        controller.setActionMode(null)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) =
        when (item.itemId) {
            R.id.export_selected -> true.also {
                // Only Message entries whose key is selected are exported; other entry types in
                // items are skipped.
                activity.viewModel.exportMessages(
                    activity.listItems.filterIsInstance<EmailPickerActivity.EmailPickerViewModel.Message>()
                        .filter { activity.selectionTracker.isSelected(it.key) }
                )
                // Finishing clears the selection through onDestroyActionMode once the export has
                // been requested.
                mode.finish()
            }
            R.id.select_all -> true.also {
                activity.selectionTracker.setItemsSelected(
                    activity.listItems
                        .filterIsInstance<EmailPickerActivity.EmailPickerViewModel.Message>()
                        .map { it.key },
                    true
                )
            }
            else -> true
        }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // The menu is inflated here rather than in onCreateActionMode, so only export stays on the
        // bar and the rest go to overflow.
        mode.menuInflater?.inflate(R.menu.email_selection, menu)
        (0 until menu.size()).forEach { index ->
            menu.getItem(index).setShowAsAction(
                if (menu.getItem(index).itemId == R.id.export_selected)
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                else
                    MenuItem.SHOW_AS_ACTION_NEVER
            )
        }
        return true
    }
}
