package com.torrofen.printhand

import com.hammermill.premium.R
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.torrofen.printhand.GmailPickerActivity.MessageItem

class ActionModeCallback(
    private val activity: GmailPickerActivity,
    private val owner: SelectionCallback,
) : ActionMode.Callback {

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

    /**
     * Closing the mode by any route, including the back button, clears the selection, so selection
     * and mode stay in step.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
        activity.selectionTrackerOf().clearSelection()
        owner.setActionMode(null)
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_pick -> {
                val viewModel = activity.viewModelOf()
                // Only MessageItem entries are selectable; other item types are skipped.
                val messages = activity.itemsOf().filterIsInstance<MessageItem>().filter {
                    activity.selectionTrackerOf().isSelected(it.id)
                }
                viewModel.shareMessages(messages)
                // Finishing the mode also clears the selection through onDestroyActionMode.
                mode.finish()
            }

            R.id.action_select_all -> {
                // Selects every loaded message, not those not yet fetched by scrolling.
                activity.selectionTrackerOf().setItemsSelected(
                    activity.itemsOf().filterIsInstance<MessageItem>().map { it.id }, true
                )
            }
        }
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Inflated on prepare, so items are added each time the mode is invalidated.
        mode.menuInflater?.inflate(R.menu.gmail_picker_selection, menu)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.setShowAsAction(
                if (item.itemId == R.id.action_pick) {
                    MenuItem.SHOW_AS_ACTION_ALWAYS
                } else {
                    MenuItem.SHOW_AS_ACTION_NEVER
                }
            )
        }
        return true
    }
}
