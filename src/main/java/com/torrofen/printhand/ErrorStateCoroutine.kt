/*
 * Switches picker ViewModels into their error state by writing ERROR to an observable state field.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.LoadState
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*

/**
* Puts the ViewModel into the error load state.
*/
internal fun BoxPickerViewModel.setErrorState() {
    loadState.value = LoadState.ERROR
}

/**
 * Same step for the email picker, taking the ViewModel as an argument.
 */
internal fun errorStateCoroutine(vm: EmailPickerViewModel) {
    vm.fetchState.value = FetchState.ERROR
}
