/*
 * Finishes picking messages. Unless searching, it saves the folder stack and current folder, then
 * stores an Intent with the cached URI and the fixed type printhand/email_messages.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
import android.content.Intent
import android.net.Uri

internal fun returnMessagesCoroutine(vm: EmailPickerViewModel, cachedUri: Uri) {
    if (!vm.searching) {
        vm.saveFolderStack(vm.folderStack)
        vm.saveCurrentFolder(vm.currentFolderState.value)
    }
    vm.pendingResult = (Intent().setDataAndType(cachedUri, "printhand/email_messages"))
    vm.fetchState.value = FetchState.DONE
}
