/*
 * Tests of purchase handling: Google Play answers are fed through the PlayStore helpers into the
 * SDK's billing, and the tests check the billing states, backend events, alerts and presentation
 * outcomes that follow. Each test starts with PlayStore.start, which begins a new user and clears
 * the recorded purchase states; showPaywall embeds the stub's paywall, and storeAnswers delivers a
 * response code and purchases as the store's purchase callback would. In this environment billing
 * reports the store as unavailable, so restore and synchronize end in their failed states, and in
 * Full mode a purchase through the orchestrator fails.
 */
package io.fenteno.purchase

import com.android.billingclient.api.BillingClient.BillingResponseCode
import io.fenteno.R
import io.fenteno.common.ActionFailedException
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.google.BillingRepository
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.purchase.PlayStore.find
import io.fenteno.purchase.PlayStore.nextAlert
import io.fenteno.purchase.PlayStore.storeAnswers
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Robolectric runner provides the Android framework the billing and view code needs.
 */
@RunWith(RobolectricTestRunner::class)
class PurchaseRulesTest {
    /**
     * Reads the billing's current state on each access; !! fails the test if billing is not set.
     */
    private val billingState get() = PLYManager.billing!!.state.value

    @Test
    fun storeResponseCodesEndInTheirStates() {
        // The user id is used at the end to check that the backend recorded no purchase.
        val (backend, user) = PlayStore.start()
        storeAnswers(BillingResponseCode.USER_CANCELED)
        // assertSame requires the very PLYError.PaymentCancelled object, not just an equal one.
        assertSame(PLYError.PaymentCancelled, (billingState as State.Error).error)
        storeAnswers(BillingResponseCode.BILLING_UNAVAILABLE)
        assertSame(PLYError.StoreProductNotAvailable, (billingState as State.Error).error)
        storeAnswers(BillingResponseCode.DEVELOPER_ERROR)
        // A developer error is reported with the SDK's string resource, not the store's debug
        // message.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ply_in_app_client_invalid_error), (billingState as State.Error).message)
        storeAnswers(BillingResponseCode.SERVICE_UNAVAILABLE)
        // This error keeps the debug message that storeAnswers builds from the code.
        assertEquals("store says 2", (billingState as State.Error).error?.message)
        storeAnswers(BillingResponseCode.ITEM_ALREADY_OWNED)
        // An item that is already owned gives the AlreadyPurchased state, not an error.
        assertSame(State.AlreadyPurchased, billingState)
        // OK without a purchase: a deferred purchase, not an error
        storeAnswers(BillingResponseCode.OK)
        assertTrue(billingState is State.PurchaseDeferred)

        // a pending purchase goes to validation; the backend refuses what is not paid
        storeAnswers(BillingResponseCode.OK, PlayStore.storePurchase("premium", "pending-1", state = 4))
        // Purchase state 4 is passed through to the receipt as PENDING, and the purchase goes to
        // validation.
        assertEquals(PLYPurchaseState.PENDING, (billingState as State.ValidatePurchase).receipt.state)
        waitFor { PlayStore.states.lastOrNull() is State.PurchaseFailed }
        // The backend's refusal arrives as a network error that carries its 402 code.
        assertEquals(402, ((PlayStore.states.last() as State.PurchaseFailed).error as PLYError.Network).code)
        // The refused purchase is not recorded for the user.
        assertNull(backend.purchases[user])
    }

    @Test
    fun deferredOrCancelledPurchaseOnAPaywall() {
        val (backend, _) = PlayStore.start()
        // Two paywalls are shown; the first is removed below while the second stays on top.
        val first = PlayStore.showPaywall(mutableListOf())
        PlayStore.showPaywall(mutableListOf())
        // the first screen goes while the second is on top: it no longer follows the store
        (first.parent as android.view.ViewGroup).removeView(first)
        // Events sent before this point are skipped in the checks below.
        val sent = backend.events.size
        storeAnswers(BillingResponseCode.OK)
        // OK without a purchase is read as a deferred plan change, and an alert says so.
        assertEquals("Your plan change takes effect at the next renewal.", nextAlert())
        storeAnswers(BillingResponseCode.USER_CANCELED)
        // events are sent in the order raised, so every RECEIPT_VALIDATED came before PURCHASE_CANCELLED
        waitFor { backend.eventNames(sent).containsAll(listOf("RECEIPT_VALIDATED", "PURCHASE_CANCELLED")) }
        // Only the paywall still shown validated, so exactly one RECEIPT_VALIDATED is sent.
        assertEquals(1, backend.eventNames(sent).count { it == "RECEIPT_VALIDATED" })
        assertTrue(PlayStore.alert() == null) // no alert for a cancel
        // a product the store does not find: one alert
        storeAnswers(BillingResponseCode.ITEM_UNAVAILABLE)
        // ITEM_UNAVAILABLE gives a single alert naming the missing product; nextAlert closes it,
        // and the check below finds no other.
        assertEquals("Something went wrong: The product was not found", nextAlert())
        assertTrue(PlayStore.alert() == null)
    }

    @Test
    fun runningModesThatCannotValidateLeaveTransactionsToTheApp() {
        PlayStore.start(PLYRunningMode.Full)
        val paywall = PlayStore.showPaywall(mutableListOf())
        // Uses the first plan of the first product the SDK loaded.
        val plan = PLYManager.products[0].plans[0]
        var result: Result<Unit>? = null
        // runCatching keeps the failure, and result is set only once the enqueued purchase has
        // finished.
        fentenoScope.launch { result = runCatching { ActionsOrchestrator.enqueue(PLYPresentationAction.Purchase(plan), paywall.properties) } }
        waitFor { result != null }
        assertTrue(result!!.exceptionOrNull() is ActionFailedException) // Full: unpaid, failed, not hanging
        // Closes the error alert that the failed purchase left on screen.
        nextAlert()

        // Restarts for a new user in Observer mode.
        val (backend, _) = PlayStore.start(PLYRunningMode.Observer)
        // A separate repository is built here, not the one held by PLYManager.
        val repository = BillingRepository(RuntimeEnvironment.getApplication())
        repository.onPurchasesUpdated(com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            mutableListOf(PlayStore.storePurchase("premium", "observer-1")))
        assertSame(State.Disconnected, repository.state.value) // a store purchase is not validated
        result = null
        // In Observer mode the same purchase action ends at once without buying and without a
        // failed state.
        fentenoScope.launch { result = runCatching { ActionsOrchestrator.enqueue(PLYPresentationAction.Purchase(plan), paywall.properties) } }
        waitFor { result != null }
        assertTrue(result!!.isSuccess && PlayStore.states.none { it is State.PurchaseFailed }) // nothing bought, at once

        // the app's interceptor buys it: SUCCESS records the purchase and synchronizes with the store
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        val observed = PlayStore.showPaywall(outcomes)
        val sent = backend.events.size
        // Every Purchase action is answered SUCCESS, so the app stands in for the store.
        PLYPresentationViewController.setInterceptor(PLYPresentationAction.Purchase::class, object : io.fenteno.ext.PLYActionInterceptorCallback {
            override fun onIntercept(info: io.fenteno.ext.PLYInterceptorInfo, action: PLYPresentationAction, result: (PLYInterceptResult) -> Unit) =
                result(PLYInterceptResult.SUCCESS)
        })
        // The finally block removes the interceptor even when a wait or a click fails.
        try {
            observed.find("Subscribe monthly")!!.performClick()
            waitFor { "IN_APP_NOT_AVAILABLE" in backend.eventNames(sent) } // synchronize connected billing
            // Closing the paywall delivers the outcome to the list passed to showPaywall.
            observed.find("Close")!!.performClick()
            waitFor { outcomes.isNotEmpty() }
        } finally {
            PLYPresentationViewController.setInterceptor(PLYPresentationAction.Purchase::class, null)
        }
        // The outcome reports the intercepted purchase and the plan of the monthly button.
        assertEquals(PLYPurchaseResult.PURCHASED, outcomes[0].purchaseResult)
        assertEquals("premium_monthly", outcomes[0].plan?.vendorId)
    }

    @Test
    fun planChangePolicyFollowsTheLevels() {
        PlayStore.start()
        // The destructuring takes the premium product's first two plans.
        val (monthly, yearly) = PLYManager.products.first { it.vendorId == "premium" }.plans
        // With yearly as the first argument and monthly as the second, the change is immediate
        // with time proration.
        assertEquals(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION, PLYManager.planChangePolicy(yearly, monthly))
        // With the arguments reversed, the change is deferred.
        assertEquals(PLYPlanUpdatePolicy.DEFERRED, PLYManager.planChangePolicy(monthly, yearly))
        // A plan that differs only by its id also gives the immediate policy.
        assertEquals(PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION, PLYManager.planChangePolicy(monthly, monthly.copy(id = "other")))
    }

    @Test
    fun restoreAndSynchronizeEndInTheirFailedOrEmptyStates() {
        val (backend, _) = PlayStore.start()
        val paywall = PlayStore.showPaywall(mutableListOf())
        val sent = backend.events.size
        // Restore fails because the store is unavailable, and the alert carries the billing
        // message.
        paywall.find("Restore purchases")!!.performClick()
        assertEquals("Something went wrong: The store is not available: Billing service unavailable on device.", nextAlert())
        assertTrue(PlayStore.states.lastOrNull() is State.RestorationFailed)
        // The restore sends its started and failed events to the backend.
        waitFor { backend.eventNames(sent).containsAll(listOf("RESTORE_STARTED", "RESTORE_FAILED")) }

        // the store has nothing to restore
        PLYManager.billing!!.restore(null, isSilent = false)
        waitFor { PlayStore.states.lastOrNull() is State.RestorationNoProducts }
        // the last alert says so (a store error for the unready client may come before it)
        waitFor { PlayStore.alert()?.findViewById<android.widget.TextView>(android.R.id.message)?.text.toString() == "Something went wrong: There are no purchases to restore" }

        // Requests made before synchronize are skipped in the final check.
        val requests = backend.requests.size
        io.fenteno.ext.Fenteno.synchronize()
        waitFor { "IN_APP_NOT_AVAILABLE" in backend.eventNames(sent) }
        // Synchronize connects billing, which reports the store as not available.
        assertTrue(billingState is State.NotAvailable)
        // Nothing was posted to the purchases endpoint after synchronize.
        assertTrue("POST /purchases" !in backend.requests.drop(requests))
    }
}
