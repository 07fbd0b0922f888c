/*
 * Publishes a finished listing with folders first and then messages, and marks loading idle.
 * Results whose fetchId no longer matches the current fetch are dropped.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
internal fun mergeFoldersCoroutine(
    vm: EmailPickerViewModel,
    fetchId: String,
    folders: MutableList<Folder>,
    messages: MutableList<Message>,
    folder: Folder
) {
    if (vm.currentFetchId != fetchId) return
    // The stable sort puts INBOX first and keeps the rest in their order, so [Sent, INBOX, Drafts]
    // becomes [INBOX, Sent, Drafts].
    if (folders.size > 1) folders.sortWith(compareBy { if (it.path == "INBOX") 1 else 1000 })
    if (messages.size > 1) messages.sortWith(compareByDescending { it.date })
    val result: List<Any?> = folders + messages
    // Search results are shown but not cached under the folder path.
    if (!vm.searching) vm.folderMessageCache[folder.path] = result
    vm.items.value = vm.withRootItem(result)
    vm.currentFetchId = null
    vm.loadingState.value = LoadingState.IDLE
}
