/*
 * Drives PurchaseActivity against PurchaseApiStandIn built with an empty map, under which every
 * code tried here is refused. No store is available. The server URL is written to app preferences
 * in the constructor, before any activity exists, so every screen reads it. Each test opens a
 * fresh activity and uses awaitLeaving, which returns the first state after a progress state; the
 * outcome is checked on the visible views and on renderSession's premium flag. @After closes the
 * server.
 */
package com.torrofen.printhand

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.util2.PreferencesKt
import com.google.android.material.textfield.TextInputLayout
import com.hammermill.premium.R
import com.torrofen.printhand.purchasing.LaunchWebBillingFlowProxyActivity
import com.torrofen.printhand.purchasing.PurchaseApiStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTest {
    /**
     * Cast to App to reach renderSession, whose isPremium shows whether anything was unlocked.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    private val server = PurchaseApiStandIn(emptyMap())

    init {
        PreferencesKt.getAppPreferences(app).edit().putString("web_api_url", server.url).commit()
    }

    @After
    fun stop() = server.close()

    private fun open(intent: Intent) = Robolectric.buildActivity(PurchaseActivity::class.java, intent).setup().get()

    // Runs the main looper until the screen leaves the given progress state.
    private fun PurchaseActivity.awaitLeaving(state: Int): Int {
        // After 10 s it returns whatever state is current, so a stuck progress state fails the
        // caller's equality check.
        val end = System.currentTimeMillis() + 10_000
        while (viewModel.stateLiveData.value == state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return viewModel.stateLiveData.value!!
    }

    private fun PurchaseActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun opensInFreemiumWithRetryWhenTheStoreHasNoPlansAndRestoreStaysUnpaid() {
        // With no store, loading ends in freemium with the in-app view and retry both shown.
        // Restore then fails, and the user stays unpaid.
        val activity = open(Intent(app, PurchaseActivity::class.java).putExtra("source", "main"))
        assertEquals(PurchaseState.success_freemium, activity.awaitLeaving(PurchaseState.loading))
        assertEquals(listOf(true, true), listOf(activity.shown(R.id.in_app_view), activity.shown(R.id.retry)))
        activity.findViewById<View>(R.id.restore).performClick()
        assertEquals(PurchaseState.failure_restore, activity.awaitLeaving(PurchaseState.restoring))
        assertEquals(true, activity.shown(R.id.restore_error_view))
        assertFalse(app.renderSession.isPremium())
    }

    @Test
    fun anEmptyCodeIsNotSentAndASentCodeIsRefusedWithItsMessage() {
        val activity = open(Intent(app, PurchaseActivity::class.java))
        activity.awaitLeaving(PurchaseState.loading)
        // The code button moves to activate_code; pressing done with an empty field stays there,
        // so nothing is sent.
        activity.findViewById<View>(R.id.code).performClick()
        val input = activity.findViewById<TextInputLayout>(R.id.code_input_layout).editText!!
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(PurchaseState.activate_code, activity.viewModel.stateLiveData.value)
        // Once ABC is submitted, the server's refusal text appears in the message view.
        input.setText("ABC")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(PurchaseState.failure_activate, activity.awaitLeaving(PurchaseState.activating))
        assertEquals("The code ABC is not valid", activity.findViewById<TextView>(R.id.message).text.toString())
        assertFalse(app.renderSession.isPremium())
    }

    @Test
    fun aCodeBackFromTheWebCheckoutIsActivatedAndRefused() {
        // A purchase deep link carrying license_code goes to the proxy activity, which starts
        // PurchaseActivity. That started intent is opened unchanged, and the code XYZ is activated
        // at once and refused.
        val proxy = Robolectric.buildActivity(LaunchWebBillingFlowProxyActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("com.hammermill.premium://purchase?license_code=XYZ"))).setup().get()
        val activity = open(shadowOf(proxy).nextStartedActivity)
        assertEquals(PurchaseState.failure_activate, activity.awaitLeaving(PurchaseState.activating))
        assertEquals("The code XYZ is not valid", activity.findViewById<TextView>(R.id.message).text.toString())
    }
}
