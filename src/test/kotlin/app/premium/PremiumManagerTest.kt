/*
 * Checks that PremiumManager stays on free use when no purchase can be confirmed. It tries this
 * once with no store on the device and once with an activation code the purchase server refuses.
 * The mode and listeners are observed directly, and product prices are read back through
 * WebPurchaser.
 */
package app.premium

import android.os.Looper
import app.util2.PreferencesKt
import com.torrofen.printhand.PrintCapabilities
import com.torrofen.printhand.purchasing.PurchaseApiStandIn
import com.torrofen.printhand.purchasing.WebPurchaser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The opt-in is needed for getCompleted on the Deferred below.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PremiumManagerTest {
    @Test
    fun syncWithoutStoreLeavesFreeUser() {
        val app = RuntimeEnvironment.getApplication()
        val manager = PremiumManager(app, PrintCapabilities(app))
        val changes = mutableListOf<Boolean>()
        manager.addListener { changes += it }

        // Play Billing finds no store on this device: the check gives no answer.
        val sync = CoroutineScope(Dispatchers.Main.immediate).async { manager.syncPremium(true) }
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(sync.isCompleted)
        assertFalse(sync.getCompleted())
        assertEquals(PremiumMode.FREEMIUM, manager.mode)
        assertFalse(manager.isPremium())
        // An empty list shows the listener was never called during the sync.
        assertEquals(emptyList<Boolean>(), changes)
    }

    @Test
    fun embeddedCodeIsRefusedByPurchaseServer() {
        val app = RuntimeEnvironment.getApplication()
        PurchaseApiStandIn(mapOf("onetime" to "$9.99", "sub1" to "$1.99")).use { server ->
            PreferencesKt.getAppPreferences(app).edit().putString("web_api_url", server.url).commit()
            val manager = PremiumManager(app, object : ProductInfo { override val activationCode = "CODE-1" })

            assertEquals(PremiumMode.EMBEDDED_CODE, manager.mode)
            assertFalse(runBlocking { manager.syncPremium() })
            assertEquals(false to "The code ABC is not valid", runBlocking { manager.verifyCode("ABC") })
            assertFalse(manager.isPremium())
            val prices = runBlocking { WebPurchaser.loadProducts(app) }
            // Prices come back in the order the products were given.
            assertEquals(listOf("$9.99", "$1.99"), prices.map { it?.price })
        }
    }
}
