package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.LoadState

/**
* Unless a search is active, saves the folder stack and current folder,
* then sets the selected file as the result intent and marks loading as done.
*/
internal fun BoxPickerViewModel.deliverResult(uri: Uri, mimeType: String) {
    // Folder stack and current folder are persisted only outside search, so a search result never
    // replaces the saved browsing position.
    if (!isSearching) {
        saveFolderStack(folderStack)
        saveCurrentFolder(currentFolder.value)
    }
    resultIntent = Intent().setDataAndType(uri, mimeType)
    // Result intent is set before DONE, so an observer reacting to DONE finds it ready.
    loadState.value = LoadState.DONE
}
