package com.torrofen.printhand

import android.os.Looper
import app.premium.PremiumManager
import app.util2.PreferencesKt
import com.torrofen.printhand.purchasing.PurchaseApiStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PurchaseViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = PremiumManager(app, PrintCapabilities(app))
    private val model = PurchaseViewModel(app, manager)

    // Runs the main looper until the view model leaves the given progress state.
    private fun awaitLeaving(state: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (model.stateLiveData.value == state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun refusedCodeLeavesUserUnpaidWithServersMessage() {
        PurchaseApiStandIn(emptyMap()).use { server ->
            PreferencesKt.getAppPreferences(app).edit().putString("web_api_url", server.url).commit()
            model.activateCode("ABC")
            awaitLeaving(PurchaseState.activating)
        }
        assertEquals(PurchaseState.failure_activate, model.stateLiveData.value)
        assertEquals("The code ABC is not valid", model.messageLiveData.value)
        assertFalse(manager.isPremium())
    }

    @Test
    fun restoreWithoutStoreFailsAndStaysUnpaid() {
        model.restorePurchases()
        awaitLeaving(PurchaseState.restoring)
        assertEquals(PurchaseState.failure_restore, model.stateLiveData.value)
        assertFalse(manager.isPremium())
    }
}
