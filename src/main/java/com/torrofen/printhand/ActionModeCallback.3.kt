package com.torrofen.printhand

import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.view.ActionMode

import com.hammermill.premium.R.id as IdRes
import com.hammermill.premium.R.menu as MenuRes
import com.hammermill.premium.R.string as StringRes

import z3.b_2

// ActionMode.Callback that controls contextual toolbar behaviour.
class ActionModeCallback(
    private val activity: ScanActivity
) : ActionMode.Callback {

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing here and dropping the reference lets the next selection start a new mode.
        activity.selectionTracker.clearSelection()
        activity.actionMode = null
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            IdRes.delete ->
                b_2(activity).apply {
                    H(StringRes.deleteTitle)
                    A(StringRes.deleteMessage)
                    E(StringRes.deleteButton) { _, _ ->
                        deleteSelectedFiles(activity)
                    }
                    C(StringRes.cancel, null)
                }.r()
            IdRes.selectAll ->
                activity.selectionTracker.setItemsSelected(
                    activity.pageItems
                        .filterIsInstance<ScanActivity.ScannedPage>()
                        .map { it.file.name }, true
                )
        }
        return true
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val inflater = mode.menuInflater
        // The menu stays empty when the mode has no inflater.
        if (inflater != null) {
            inflater.inflate(MenuRes.actionModeMenu, menu)
        }
        // Keep the delete action on the bar, the rest goes to the overflow menu.
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.setShowAsAction(
                if (item.itemId == IdRes.delete) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_NEVER
            )
        }
        return true
    }

    private fun deleteSelectedFiles(activity: ScanActivity) {
        // Pages whose file name is selected are dropped from the list; a null list stays null.
        activity.viewModel.pagesLiveData.value =
            activity.viewModel.pagesLiveData.value
                ?.filter { !activity.selectionTracker.isSelected(it.file.name) }
        activity.viewModel.isDirty = false
    }
}
