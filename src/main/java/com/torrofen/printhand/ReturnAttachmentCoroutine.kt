/*
 * Finishes picking an attachment. Outside a search, it saves the folder stack and the current
 * folder; it then stores an Intent with the attachment's URI and MIME type and marks the fetch
 * DONE.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
import android.content.Intent
import android.net.Uri

internal fun returnAttachmentCoroutine(vm: EmailPickerViewModel, uri: Uri, attachment: Attachment) {
    if (!vm.searching) {
        vm.saveFolderStack(vm.folderStack)
        vm.saveCurrentFolder(vm.currentFolderState.value)
    }
    vm.pendingResult = (Intent().setDataAndType(uri, attachment.mimeType))
    vm.fetchState.value = FetchState.DONE
}
