package com.torrofen.printhand

/**
 * Marks the fetch as failed.
 */
internal fun errorStateCoroutine(vm: EmailPickerViewModel) {
    vm.fetchState.value = FetchState.ERROR
}
