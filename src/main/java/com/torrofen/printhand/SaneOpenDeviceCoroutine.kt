package com.torrofen.printhand

import app.analytics.AnalyticsLogger

import com.torrofen.scanning.sane.Sane

// Suspend function to open a SANE device and update the ViewModel with the result.
internal suspend fun saneOpenDeviceCoroutine(
    item: Sane.DeviceInfo,
    viewModel: ScanActivity.ScanViewModel
) {
    val status = Sane.open(item.name)
    // The result counts only if the user is still waiting on this same device; otherwise it is
    // dropped, analytics included.
    if (viewModel.screenStateLiveData.value == ScanActivity.ScreenState.DEVICE_OPEN &&
        item == viewModel.currentDevice) {
        // Status 0 is success.
        viewModel.deviceLiveData.value = if (status == 0) item.model else null
        viewModel.screenStateLiveData.value = if (status == 0) {
            ScanActivity.ScreenState.DEVICE_OK
        } else {
            ScanActivity.ScreenState.DEVICE_FAILED
        }
        AnalyticsLogger.logScanOpenDevice(
            app = viewModel.app,
            result = if (status == 0) "ok" else "failed",
            error = status.toString(),
            backend = item.name.substringBefore(":"),
            model = item.model,
            vendor = item.vendor
        )
    }
}
