package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

/**
 * Saves navigation state before handing back the cached messages URI.
 */
internal fun returnMessagesCoroutine(vm: EmailPickerViewModel, cachedUri: Uri) {
    if (!vm.isSearching) {
        vm.saveFolderStackFor(vm.folderStack)
        vm.saveCurrentFolderFor(vm.currentFolderState.value)
    }
    vm.setPendingResult(Intent().setDataAndType(cachedUri, "printhand/email_messages"))
    vm.fetchState.value = FetchState.DONE
}
