package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.AuthState
import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.ItemFolder

/**
* Stores the tokens, marks the user as signed in and makes a new root
* folder reference the current folder.
*/
internal fun BoxPickerViewModel.signInSuccess(refreshToken: String, accessToken: String): ItemFolder {
    // Both tokens are saved before SIGNED_IN is published, so observers find them stored.
    saveRefreshToken(refreshToken)
    saveAccessToken(accessToken)
    authState.value = AuthState.SIGNED_IN
    // Empty name, 0L and id "0" make up the root folder reference.
    val rootFolder = ItemFolder("", 0L, "0")
    folder = rootFolder
    saveCurrentFolder(rootFolder)
    return rootFolder
}
