package com.torrofen.printhand

import jakarta.mail.Store

internal fun connectivityDoneCoroutine(vm: EmailPickerViewModel, settings: ConnectivitySettings, store: Store) {
    // Ignored unless a connectivity attempt is still in progress.
    if (vm.screenState.value != ScreenState.CONNECTIVITY_PROCESSING) return
    vm.saveConnectivitySettingsFor(settings)
    vm.setMailStore(store)
    vm.screenState.value = ScreenState.CONTENT
    // The empty-path folder stands for the mailbox root.
    val rootFolder = Folder("", "")
    vm.openFolderFor(rootFolder)
    vm.saveCurrentFolderFor(rootFolder)
}
