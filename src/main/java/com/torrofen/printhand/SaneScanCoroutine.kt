package com.torrofen.printhand

import com.torrofen.scanning.sane.Sane

// Suspend function to set an option and refresh the option list.
internal suspend fun saneScanCoroutine(
    option: Sane.OptionDescriptor,
    value: Any?,
    viewModel: ScanActivity.ScanViewModel
) {
    val status = Sane.setOption(option.index, value)
    // Options are reloaded only after a successful set.
    val list = if (status == 0) Sane.options().second else emptyList()
    viewModel.actionStateLiveData.value = if (status == 0) {
        ScanActivity.ActionState.NONE
    } else {
        ScanActivity.ActionState.FAILED
    }
    // An empty list, after a failure or an empty reload, keeps the previous options shown.
    if (list.isNotEmpty()) {
        viewModel.optionsLiveData.value = list
    }
}
