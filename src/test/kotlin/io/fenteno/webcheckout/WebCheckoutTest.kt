/*
 * Checks web checkout from the paywall. A tap creates a receipt on the backend, opens the checkout
 * page with that receipt as client reference id, and shows a waiting dialog while the SDK polls
 * the receipt's status. Each test collects purchase states into a list from the start. The
 * backend's new receipts begin as VERIFYING, so nothing is paid until a test says so. Polling runs
 * only in the foreground and stops at the configured number of attempts or on cancel. It ends in
 * PurchaseComplete or PurchaseFailed according to the status the backend returns.
 */
package io.fenteno.webcheckout

import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import io.fenteno.R
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import io.fenteno.webcheckout.Paywall.find
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebCheckoutTest {
    private val backend = useBackend()
    /**
     * The collecting coroutine appends to this list while the test reads it as it polls, so a
     * copy-on-write list is used.
     */
    private val states = CopyOnWriteArrayList<State>()
    private lateinit var collecting: Job

    @Before
    fun followStates() {
        // Receipts the backend creates from now on begin unpaid.
        backend.newReceiptStatus = "VERIFYING"
        collecting = fentenoScope.launch { Fenteno.purchaseState.collect { states += it } }
    }

    @After
    fun stop() = collecting.cancel()

    /** Polls every second, [attempts] times at most. */
    private fun polling(attempts: Int) {
        PLYManager.storage.configuration = PLYManager.configuration.copy(
            webCheckoutReceiptStatusPollingFrequency = 1, webCheckoutReceiptValidationTimeout = attempts)
    }

    /**
     * Event names are JSON strings, so their quotes are trimmed.
     */
    private fun events(from: Int) = backend.events.drop(from).map { it["name"].toString().trim('"') }
    /**
     * Counts status checks for one receipt, which measures how often polling ran.
     */
    private fun checks(receipt: String) = backend.requests.count { it == "GET /web-checkout/stripe/receipts/$receipt" }
    private fun PLYFlowActivity.dialog() = supportFragmentManager.findFragmentByTag("PLYWebCheckout") as PLYWebCheckoutDialogFragment?

    /** Taps the paywall's web checkout button; returns the client reference id the opened page got. */
    private fun PLYFlowActivity.checkout(): String {
        // Earlier states are cleared, so the waits below only see this checkout's states.
        states.clear()
        find("Pay on the web")!!.performClick()
        waitFor { dialog()?.view != null }
        // The checkout page is the activity the tap started, and its URI carries the client
        // reference id.
        val page = shadowOf(this).nextStartedActivity.data!!
        assertEquals("127.0.0.1/checkout", page.host + page.path)
        // The id must be a receipt the backend has already created.
        return page.getQueryParameter("client_reference_id")!!.also { assertTrue(it in backend.receipts) }
    }

    @Test
    fun unpaidCheckoutPollsWhileInTheForegroundThenTimesOut() {
        val flow = Paywall.show()
        polling(attempts = 2)
        val sentEvents = backend.events.size
        val receipt = flow.checkout()
        // With the app in the background, polling must wait.
        Paywall.foreground(false) // the user pays in the browser
        // The receipt records the presentation it came from.
        assertEquals("prs_paywall", backend.receipts[receipt]!!.body["presentation_id"].toString().trim('"'))
        waitFor { states.any { it is State.WebCheckoutStarted && Uri.parse(it.url).getQueryParameter("client_reference_id") == receipt } }

        val dialog = flow.dialog()!!.requireView()
        val continueButton = dialog.findViewById<Button>(R.id.web_checkout_continue_button)
        // The continue button appears only after 5 s of main looper time.
        assertEquals(View.GONE, continueButton.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(View.VISIBLE, continueButton.visibility)
        // Continue reopens the checkout page for the same receipt.
        continueButton.performClick()
        assertEquals(receipt, shadowOf(flow).nextStartedActivity.data!!.getQueryParameter("client_reference_id"))

        // 1.5 s is longer than one polling interval, yet no check is made.
        Thread.sleep(1500)
        assertEquals(0, checks(receipt)) // no check while the app is in the background
        Paywall.foreground(true)
        // Two checks both answered VERIFYING, so the attempts run out and the purchase fails with
        // a timeout.
        waitFor { states.any { it === State.PurchaseFailed } }
        assertEquals(PLYError.ReceiptValidationTimeOut, State.PurchaseFailed.error)
        assertEquals(2, checks(receipt))
        waitFor { "WEB_CHECKOUT_TIMED_OUT" in events(sentEvents) && flow.dialog() == null }
        // Receipt and web checkout events arrive in the order created, failed, then timed out.
        assertEquals(listOf("RECEIPT_CREATED", "RECEIPT_FAILED", "WEB_CHECKOUT_TIMED_OUT"), events(sentEvents).filter { it.startsWith("RECEIPT") || it.startsWith("WEB") })
    }

    @Test
    fun paidCheckoutCompletesWithTheSubscriptionsStored() {
        val flow = Paywall.show()
        polling(attempts = 10)
        val sentEvents = backend.events.size
        val receipt = flow.checkout()
        // The receipt is marked paid for premium_monthly, so the next check completes the
        // purchase.
        backend.markReceiptPaid(receipt, "premium_monthly")
        waitFor { states.any { it is State.PurchaseComplete } && flow.dialog() == null }
        assertEquals(listOf("premium_monthly"), PLYUserSubscriptionsStorage.subscriptions.activeSubscriptions.map { it.plan.vendorId })
        assertTrue(PLYManager.storage.hasPurchased)
        assertTrue("RECEIPT_VALIDATED" in events(sentEvents))
        // One check was enough, and polling stopped after the paid answer.
        assertEquals(1, checks(receipt))
    }

    @Test
    fun transmittingFailedPendingAndCancelledCheckouts() {
        val flow = Paywall.show()
        polling(attempts = 10)
        val sentEvents = backend.events.size
        var receipt = flow.checkout()
        // TRANSMITTING keeps polling but changes the dialog's title and hides its cancel button.
        backend.setReceiptStatus(receipt, "TRANSMITTING")
        val title = flow.dialog()!!.requireView().findViewById<TextView>(R.id.web_checkout_title)
        waitFor { title.text == flow.getString(R.string.ply_web_checkout_transmitting_payment_title) }
        assertEquals(View.GONE, flow.dialog()!!.requireView().findViewById<View>(R.id.web_checkout_cancel_button).visibility)
        // FAILED ends the purchase with ValidationFailed and closes the dialog.
        backend.setReceiptStatus(receipt, "FAILED")
        waitFor { states.any { it === State.PurchaseFailed } && flow.dialog() == null }
        assertTrue(State.PurchaseFailed.error is PLYError.ValidationFailed)
        assertEquals(listOf("RECEIPT_FAILED", "WEB_CHECKOUT_ERROR"), events(sentEvents).filter { it == "RECEIPT_FAILED" || it.startsWith("WEB") })

        receipt = flow.checkout()
        // PENDING also fails the purchase and closes the dialog, after a single check.
        backend.setReceiptStatus(receipt, "PENDING")
        waitFor { states.any { it === State.PurchaseFailed } && flow.dialog() == null }
        assertEquals(1, checks(receipt))

        receipt = flow.checkout()
        // Cancelling closes the dialog, and 1.3 s later, past one polling interval, no check has
        // been made.
        flow.dialog()!!.requireView().findViewById<Button>(R.id.web_checkout_cancel_button).performClick()
        waitFor { flow.dialog() == null }
        Thread.sleep(1300)
        assertEquals(0, checks(receipt)) // cancel ended the polling
    }

    @Test
    fun receiptCreationRules() {
        // The SDK is only started: no paywall is shown, and the manager is called directly.
        Paywall.start()
        val manager = PLYManager.webCheckoutManager
        fun clientReferenceId(provider: PLYWebCheckoutProvider, url: String?): Result<String?> {
            var result: Result<String?>? = null
            // Exceptions are caught into a Result so the test can assert on a throw.
            fentenoScope.launch { result = runCatching { manager.getClientReferenceId(provider, url) } }
            waitFor { result != null }
            return result!!
        }
        val sent = backend.requests.size
        states.clear()
        // A blank URL gives null, fails the purchase with this message, and asks the backend for
        // no receipt.
        assertNull(clientReferenceId(PLYWebCheckoutProvider.STRIPE, " ").getOrThrow())
        waitFor { states.any { it === State.PurchaseFailed } }
        assertEquals("Web URL is null or blank", State.PurchaseFailed.error.message)
        assertTrue(backend.requests.drop(sent).none { it.startsWith("POST /web-checkout") }) // no receipt asked for

        states.clear()
        // For the OTHER provider the backend refuses the receipt, so the call gives null and no
        // failure state is emitted.
        assertNull(clientReferenceId(PLYWebCheckoutProvider.OTHER, "https://pay.example/checkout").getOrThrow())
        assertTrue("POST /web-checkout/other/receipts" in backend.requests.drop(sent)) // refused by the backend
        assertTrue(states.none { it === State.PurchaseFailed }) // only logged

        // Receipts now begin already COMPLETED: the call throws IllegalStateException, yet the
        // purchase completes.
        backend.newReceiptStatus = "COMPLETED"
        states.clear()
        assertTrue(clientReferenceId(PLYWebCheckoutProvider.STRIPE, "https://pay.example/checkout").exceptionOrNull() is IllegalStateException)
        waitFor { states.any { it is State.PurchaseComplete } }
        // With no receipt left to poll, startPolling makes no status request within 300 ms.
        manager.startPolling()
        Thread.sleep(300)
        assertTrue(backend.requests.drop(sent).none { it.startsWith("GET /web-checkout") }) // nothing to poll
    }
}
