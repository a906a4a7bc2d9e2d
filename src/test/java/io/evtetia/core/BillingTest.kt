/*
 * Checks the billing state against purchase events fed straight to the Play listener, and against
 * a connection attempt with no Play Store present.
 */
package io.evtetia.core

import android.os.Looper
import io.evtetia.app.forgetAppSingletons
import io.evtetia.app.graph
import io.evtetia.app.reportPurchase
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    @After fun tearDown() = forgetAppSingletons()

    @Test
    fun withoutPlayStoreTheAppStaysUnpaid() {
        graph.billing.connect()
        // Connecting twice must still leave the app unpaid and both product details null.
        graph.billing.connect()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(graph.billing.isPremium.value)
        assertNull(graph.billing.lifetimeDetails.value)
        assertNull(graph.billing.monthlyDetails.value)
    }

    @Test
    fun purchasedLifetimeTurnsPremiumOnAndIsCached() {
        reportPurchase(state = 0)
        assertTrue(graph.billing.isPremium.value)
        // The premium flag must also reach the cached flow in prefs; this polls every 20 ms and
        // fails after 5 s.
        runBlocking { withTimeout(5_000) { while (!graph.prefs.premiumCachedFlow.first()) delay(20) } }
    }

    @Test
    fun pendingPurchaseLeavesPremiumOff() {
        // A purchaseState of 4 is a pending purchase and must not turn premium on.
        reportPurchase(state = 4)
        assertFalse(graph.billing.isPremium.value)
    }
}
