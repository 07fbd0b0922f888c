/*
 * Checks behaviour shared by HostActivity screens under Robolectric: the order of menu tiles, the
 * progress dialog with its cancel button, the error dialog, the detail screen on phone and large
 * layouts, and a wizard step's progress after a cancelled cloud sign-in. A small subclass builds
 * source tiles out of order to see them sorted, and the dialog tests read the newest dialog
 * through ShadowDialog.
 */
package com.torrofen.printhand.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.hammermill.premium.R
import com.torrofen.printhand.await
import com.torrofen.printhand.ui.wizard.ActivityWizard
import com.torrofen.printhand.util.GoogleAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import widget.MenuItemView
import widget.PrinterTile

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    /** A legacy-style screen: source tiles in menu-table order, then one printer tile. */
    class TilesActivity : HostActivity() {
        lateinit var menu: LinearLayout
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            menu = LinearLayout(this)
            // Positions are given out of order; sorted() relies on MenuItemView's ordering, which
            // the first test expects to follow the last constructor argument.
            val tiles = listOf("files" to 2, "scan" to 0, "gallery" to 1)
                .map { (name, position) -> MenuItemView(this, android.R.drawable.ic_menu_gallery, name, null, position) }
                .sorted()
            tiles.forEach { menu.addView(it) }
            // Added after the sort, so the printer tile stays last whatever its own order.
            menu.addView(PrinterTile(this, android.R.drawable.ic_menu_add, "USB printers", "printer_dashboard"))
            setContentView(menu)
        }
    }

    /**
     * Each tile is taken as a LinearLayout whose second child is its label.
     */
    private fun label(index: Int, activity: TilesActivity) =
        ((activity.menu.getChildAt(index) as LinearLayout).getChildAt(1) as TextView).text.toString()

    @Test
    fun screenShowsTilesInMenuOrder() {
        val activity = Robolectric.buildActivity(TilesActivity::class.java).setup().get()
        assertEquals(listOf("scan", "gallery", "files", "USB printers"), (0..3).map { label(it, activity) })
    }

    @Test
    fun cancelButtonCallsListenerOnceAndLaterProgressHasNone() {
        val activity = Robolectric.buildActivity(TilesActivity::class.java).setup().get()
        var cancelled = 0
        // The listener counts its calls so that a second call would show.
        activity.setCancelListener { cancelled++ }
        activity.showProgress("Downloading")
        activity.updateProgress(40)
        val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
        // updateProgress appends the percentage to the text given to showProgress.
        assertEquals("Downloading 40%", org.robolectric.Shadows.shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the work the click posted before the checks.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, cancelled)
        assertFalse(dialog.isShowing)

        // A later progress with no listener of its own shows no cancel button: the first listener
        // is not carried over.
        activity.showProgress()
        val next = ShadowDialog.getLatestDialog() as ProgressDialog
        assertTrue(next.isShowing)
        assertEquals(android.view.View.GONE, next.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        activity.hideProgress()
        assertFalse(next.isShowing)
    }

    @Test
    fun detailScreenOpensOnAPhoneWhileALargeScreenShowsItInTheDashboard() {
        val intent = Intent().putExtra("type", "web_pages")
        assertFalse(Robolectric.buildActivity(ActivityDetails::class.java, intent).setup().get().isFinishing)
        // The qualifier stays in force for the rest of this test; with it the same intent makes
        // the detail screen finish at once.
        RuntimeEnvironment.setQualifiers("+large")
        assertTrue(Robolectric.buildActivity(ActivityDetails::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun wizardCloudSignInThatGivesNoTokenHidesItsProgress() {
        val activity = Robolectric.buildActivity(ActivityWizard::class.java).setup().get()
        activity.showWizard("google_cloud_acc")
        // Idling carries out the fragment transaction that shows the step before the step is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val step = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!
        // A cancelled sign-in result with null data is delivered straight to the step.
        step.onActivityResult(GoogleAuthHelper.REQUEST_SIGN_IN, Activity.RESULT_CANCELED, null)
        val progress = ShadowDialog.getLatestDialog()
        // The progress shows first; await then waits until it is hidden.
        assertTrue(progress.isShowing)
        await { !progress.isShowing }
        assertFalse(progress.isShowing)
    }

    @Test
    fun errorDialogHasTitleAndMessage() {
        val activity = Robolectric.buildActivity(TilesActivity::class.java).setup().get()
        activity.showError("Printer is off")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Error", org.robolectric.Shadows.shadowOf(dialog).title.toString())
        assertEquals("Printer is off", org.robolectric.Shadows.shadowOf(dialog).message.toString())
    }
}
