/*
 * Publishes the looked-up settings and moves the screen to connectivity input, ignoring any result
 * that arrives after the screen has left EMAIL_PROCESSING.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
internal fun emailResultCoroutine(vm: EmailPickerViewModel, settings: SettingsPair) {
    if (vm.screenState.value != ScreenState.EMAIL_PROCESSING) return
    vm.settingsState.value = settings
    vm.screenState.value = ScreenState.CONNECTIVITY_INPUT
}
