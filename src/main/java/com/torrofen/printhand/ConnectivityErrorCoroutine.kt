/*
 * Shows a failed connection's message and returns to the input screen, but only while
 * CONNECTIVITY_PROCESSING is shown, so late errors are dropped.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
internal fun connectivityErrorCoroutine(vm: EmailPickerViewModel, throwable: Throwable) {
    if (vm.screenState.value != ScreenState.CONNECTIVITY_PROCESSING) return
    vm.errorMessage.value = throwable.message
    vm.screenState.value = ScreenState.CONNECTIVITY_INPUT
}
