/*
 * Checks the state a freshly started App leaves behind. It is the context PrintHand returns, and
 * once pending main-thread work has run, it is unpaid, has no printers and uses the Default PDF
 * renderer.
 */
package com.torrofen.printhand

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun startHandsTheAppOnAndItsServicesRunUnpaidWithPreferencesRead() {
        val app = RuntimeEnvironment.getApplication() as App
        assertSame(app, PrintHand.getContext())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(app.renderSession.isPremium())
        assertTrue(app.printService.printers.isEmpty())
        assertEquals("Default", app.engineSettings.pdfRenderer)
    }
}
