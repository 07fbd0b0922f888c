package com.torrofen.printhand

import app.analytics.AnalyticsLogger

internal suspend fun scanFinishedCoroutine(viewModel: ScanActivity.ScanViewModel) {
    // Set before the state change so observers of OK already see it.
    viewModel.isDirty = true
    viewModel.saveStateLiveData.value = ScanActivity.SaveState.OK
    val format =
        when (viewModel.exportFormat) {
            ScanActivity.ExportFormat.JPG -> "jpg"
            ScanActivity.ExportFormat.ZIP -> "zip"
            ScanActivity.ExportFormat.PDF -> "pdf"
            else -> "null"
        }
    // -1 when there is no page list, unlike 0 for an empty one.
    val count = viewModel.pagesLiveData.value?.size ?: -1
    AnalyticsLogger.logScanSave(viewModel.app, format, count)
}
