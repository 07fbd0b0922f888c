/*
 * Shared helpers for the picker tests: a polling wait that drains the main looper, and a
 * reflective reset of the static view-model factory.
 */
package com.torrofen.printhand

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for up to 10 s: background work posts its results back to it. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    // Returns silently at the time limit, so callers must assert afterwards; the 20 ms sleep gives
    // background threads time to post.
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Robolectric makes an Application per test; AndroidViewModelFactory would keep the first in a static field. */
fun forgetViewModelFactory() {
    // With sInstance cleared, the next factory lookup builds one for the current Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
        .apply { isAccessible = true }.set(null, null)
}
