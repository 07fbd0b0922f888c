package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel
import com.torrofen.printhand.BoxPickerActivity.LoadState

/**
* Puts the ViewModel into the error load state.
*/
internal fun BoxPickerViewModel.setErrorState() {
    // Only the load state changes; the result intent and saved folders stay as they were.
    loadState.value = LoadState.ERROR
}
