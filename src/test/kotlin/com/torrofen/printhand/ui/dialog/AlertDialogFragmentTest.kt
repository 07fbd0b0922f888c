/*
 * Checks the don't-show checkbox of AlertDialogFragment. Ticking it closes the dialog and runs the
 * checked action once. The tick is remembered under dont_show_check, so the next show runs the
 * action straight away without building a new dialog.
 */
package com.torrofen.printhand.ui.dialog

import android.app.AlertDialog
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AlertDialogFragmentTest {
    @Test
    fun tickedDontShowRunsActionAndLaterShowsSkipTheAlert() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        var runs = 0
        fun alert() = AlertDialogFragment(activity, "Wi-Fi is off", android.R.string.ok, null, android.R.string.cancel)
            .setDontShowCheckbox("Don't show, print anyway", "dont_show_check", AlertDialogFragment.CheckedActionListener { runs++ })

        alert().show()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(0, runs)
        (org.robolectric.Shadows.shadowOf(dialog).view as CheckBox).isChecked = true
        assertFalse(dialog.isShowing)
        assertEquals(1, runs)

        alert().show()
        // assertSame shows that no new dialog was made; the action ran directly instead.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(2, runs)
    }
}
