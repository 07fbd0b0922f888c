package com.torrofen.printhand

/**
 * Marks the fetch as failed.
 */
internal fun returnErrorCoroutine(vm: EmailPickerViewModel) {
    vm.fetchState.value = FetchState.ERROR
}
