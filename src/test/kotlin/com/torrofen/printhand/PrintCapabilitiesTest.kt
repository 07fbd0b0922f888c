/*
 * Checks the MIME helper exposed by PrintCapabilities, and how managed app restrictions switch a
 * source off and supply an activation code. The restriction test must declare the restrictions
 * entry in the package metadata first, then set the values on RestrictionsManager, then build
 * PrintCapabilities, so that the values exist when they are read.
 */
package com.torrofen.printhand

import android.content.RestrictionsManager
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintCapabilitiesTest {
    @Test
    fun mimeRouting() {
        val mime = PrintCapabilities.mimeHelper
        assertTrue(mime.isImageMime("image/png"))
        assertTrue(mime.isPlainTextMime("text/plain"))
        assertTrue(mime.isHtmlMime("text/html"))
        assertTrue(mime.isPrintableMime("application/vnd.ms-excel"))
        // PNG passes isImageMime but not isPrintableMime, so images and printable documents are
        // separate categories.
        assertFalse(mime.isPrintableMime("image/png"))
        assertEquals("application/mspowerpoint", mime.getMimeTypeForExtension("pptx"))
        // Adding or removing a supported type changes this count of 19.
        assertEquals(19, mime.supportedMimeTypes.size)
    }

    @Test
    fun managedRestrictionTurnsSourceOff() {
        val app = RuntimeEnvironment.getApplication()
        // Marks the app as declaring restrictions through the APP_RESTRICTIONS metadata key before
        // any values are set.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putInt("android.content.APP_RESTRICTIONS", 1) }
        val restrictions = app.getSystemService(RestrictionsManager::class.java)
        shadowOf(restrictions).setApplicationRestrictions(
            Bundle().apply {
                putBoolean("source_gmail", false)
                putString("activation_code", "CODE-1")
            },
        )

        val capabilities = PrintCapabilities(app)

        // Only the Gmail source is turned off; a source with no restriction, such as Files, stays
        // on.
        assertFalse(capabilities.isGmailEnabled())
        assertTrue(capabilities.isFilesEnabled())
        assertEquals("CODE-1", capabilities.activationCode)
        // Scan stays off in this build whatever the restriction says.
        assertFalse(capabilities.isScanEnabled())
    }
}
