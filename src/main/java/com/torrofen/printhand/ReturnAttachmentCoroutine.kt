package com.torrofen.printhand

import android.content.Intent
import android.net.Uri

/**
 * Saves navigation state, then returns the attachment URI with its own MIME type.
 */
internal fun returnAttachmentCoroutine(vm: EmailPickerViewModel, uri: Uri, attachment: Attachment) {
    if (!vm.isSearching) {
        vm.saveFolderStackFor(vm.folderStack)
        vm.saveCurrentFolderFor(vm.currentFolderState.value)
    }
    vm.setPendingResult(Intent().setDataAndType(uri, attachment.mimeType))
    vm.fetchState.value = FetchState.DONE
}
