/*
 * Drives a full Play purchase from a paywall against the test store and backend. A tap while
 * billing is unavailable must fail with an alert and leave no spinner. A purchase the store then
 * reports on its own is validated, stored by the backend and listed by the SDK. Closing the
 * paywall last hands back the outcome it recorded.
 */
package io.fenteno.purchase

import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.purchase.PlayStore.find
import io.fenteno.purchase.PlayStore.nextAlert
import io.fenteno.common.fentenoScope
import io.fenteno.models.PLYSubscriptionData
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    @Test
    fun purchaseOnAPaywallFailsUnpaidThenAPurchaseTheStoreReportsIsValidated() {
        val (backend, user) = PlayStore.start()
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        val paywall = PlayStore.showPaywall(outcomes)

        // Billing is unavailable at this point, so the tap ends in the failure alert and a
        // PurchaseFailed state.
        paywall.find("Subscribe monthly")!!.performClick()
        assertEquals("Something went wrong: The store is not available: Billing service unavailable on device.", nextAlert())
        assertTrue(PlayStore.states.lastOrNull() is State.PurchaseFailed)
        assertTrue((0 until paywall.childCount).none { paywall.getChildAt(it) is android.widget.ProgressBar })

        // The store reports a purchase that no paywall tap asked for, and the SDK still validates
        // it with the backend.
        PlayStore.storeSells("premium", "token-1")
        waitFor { PlayStore.states.lastOrNull() is State.PurchaseComplete }
        assertEquals("premium_monthly", (PlayStore.states.last() as State.PurchaseComplete).plan?.vendorId)
        // The backend keeps each purchase as JSON, so toString() yields the token in quotes and
        // trim removes them.
        assertEquals(listOf("token-1"), backend.purchases[user]!!.map { it["purchase_token"].toString().trim('"') })
        assertEquals("Thank you, your purchase is complete.", nextAlert())

        var subscriptions: List<PLYSubscriptionData>? = null
        fentenoScope.launch { subscriptions = Fenteno.userSubscriptions() }
        waitFor { subscriptions != null }
        assertEquals(listOf("premium_monthly"), subscriptions!!.map { it.plan.vendorId })

        // The outcome list fills only when the paywall is closed, and it carries the purchase made
        // while the paywall was open.
        paywall.find("Close")!!.performClick()
        waitFor { outcomes.isNotEmpty() }
        assertEquals(PLYPurchaseResult.PURCHASED, outcomes[0].purchaseResult)
        assertEquals("premium_monthly", outcomes[0].plan?.vendorId)
    }
}
