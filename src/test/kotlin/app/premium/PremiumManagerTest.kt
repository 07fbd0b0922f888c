package app.premium

import android.os.Looper
import com.torrofen.printhand.PrintCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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
        assertEquals(emptyList<Boolean>(), changes)
    }
}
