/*
 * Marks the fetch as failed by setting the fetch state to ERROR.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel
import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel.*
internal fun returnErrorCoroutine(vm: EmailPickerViewModel) {
    vm.fetchState.value = FetchState.ERROR
}
