// Stand-in for Play asset delivery's AssetPackStatus constants (not served on Maven Central).
package com.google.android.play.core.assetpacks.model

/**
 * Play's class also has statuses such as PENDING, TRANSFERRING and NOT_INSTALLED.
 */
object AssetPackStatus {
    const val DOWNLOADING = 2
    const val COMPLETED = 4
    const val FAILED = 5
    const val CANCELED = 6
    const val WAITING_FOR_WIFI = 7
    const val REQUIRES_USER_CONFIRMATION = 9
}
