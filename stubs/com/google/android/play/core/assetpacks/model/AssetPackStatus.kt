// Stand-in for Play asset delivery's AssetPackStatus constants (not served on Maven Central).
package com.google.android.play.core.assetpacks.model

object AssetPackStatus {
    const val DOWNLOADING = 2
    const val COMPLETED = 4
    const val FAILED = 5
}
