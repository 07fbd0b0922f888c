/*
 * Checks that AppPreferences carries values stored under old keys into its current properties and
 * removes the old renderer key. It also checks that an unrecognised renderer name reads as
 * Default.
 */
package com.torrofen.printhand

import app.util2.PreferencesKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    @Test
    fun legacyKeysAreCarriedOver() {
        val app = RuntimeEnvironment.getApplication()
        val stored = PreferencesKt.getAppPreferences(app)
        // The values are committed before AppPreferences is built, so they are already stored when
        // it reads them.
        stored.edit().putBoolean("app_use_pdfium", true).putBoolean("dontshowprintsuccess", true).commit()

        val preferences = AppPreferences(app)

        assertEquals("Pdfium", preferences.pdfRenderer)
        assertFalse(preferences.isPrintResultShown)
        assertFalse(stored.contains("app_use_pdfium"))
    }

    @Test
    fun unknownRendererReadsAsDefault() {
        val app = RuntimeEnvironment.getApplication()
        PreferencesKt.getAppPreferences(app).edit().putString("app_pdf_renderer", "Other").commit()
        assertEquals("Default", AppPreferences(app).pdfRenderer)
    }
}
