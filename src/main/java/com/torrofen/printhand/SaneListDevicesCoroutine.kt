package com.torrofen.printhand

import android.net.wifi.WifiManager

import app.analytics.AnalyticsLogger

import com.torrofen.scanning.sane.Sane

// Suspend function to list available SANE devices and update the ViewModel.
internal suspend fun saneListDevicesCoroutine(
    lock: WifiManager.MulticastLock?,
    viewModel: ScanActivity.ScanViewModel
) {
    val (status, list) = Sane.getDevices()
    // Released as soon as the search returns, before the UI updates; a null lock is skipped.
    lock?.release()
    // The list is published even when the status reports failure.
    viewModel.devicesLiveData.value = list
    viewModel.screenStateLiveData.value = if (status == 0) {
        if (list.isNotEmpty()) ScanActivity.ScreenState.DEVICES_LIST else ScanActivity.ScreenState.DEVICES_EMPTY
    } else {
        ScanActivity.ScreenState.DEVICES_FAILED
    }
    AnalyticsLogger.logScanSearchDevices(
        app = viewModel.app,
        result = if (status == 0) "ok" else "failed",
        error = status.toString(),
        count = list.size.toString()
    )
}
