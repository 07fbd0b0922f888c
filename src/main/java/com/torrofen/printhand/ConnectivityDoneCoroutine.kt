/*
 * Applies a successful connection by storing the settings and the open Store, showing content, and
 * opening and saving the root folder, which has an empty path. The call is ignored once the screen
 * has left CONNECTIVITY_PROCESSING.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
import jakarta.mail.Store

internal fun connectivityDoneCoroutine(vm: EmailPickerViewModel, settings: ConnectivitySettings, store: Store) {
    if (vm.screenState.value != ScreenState.CONNECTIVITY_PROCESSING) return
    vm.saveConnectivitySettings(settings)
    vm.mailStore = store
    vm.screenState.value = ScreenState.CONTENT
    val rootFolder = Folder("", "")
    vm.openFolder(rootFolder)
    vm.saveCurrentFolder(rootFolder)
}
