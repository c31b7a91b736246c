/*
 * Checks the TV subscriptions screen after a purchase. It lists the user's plans with store prices
 * and a check on the owned one. A tap on another plan starts a purchase that fails and then
 * restores the row, and the last row opens the cancel screen. The SDK's plans first get hand-built
 * Play details, since the screen shows prices from them, and the controller is emptied so the
 * screen builds its rows itself. A restore from saved state with an emptied controller shows no
 * rows.
 */
package io.fenteno.subscriptions

import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.android.billingclient.api.ProductDetails
import io.fenteno.R
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.purchase.PlayStore
import io.fenteno.purchase.PlayStore.nextAlert
import io.fenteno.purchase.eventNames
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import io.fenteno.views.subscriptions.tv.PLYSubscriptionsActivity
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SubscriptionDetailTvTest {

    /** Google Play's details of the premium product, as test code plays the store (Play is unreachable here). */
    private fun storeDetails(basePlanId: String, price: String) = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
        .apply { isAccessible = true }.newInstance(
            """{"productId":"premium","type":"subs","title":"Premium","name":"Premium","description":"",
            "subscriptionOfferDetails":[{"basePlanId":"$basePlanId","offerIdToken":"token-$basePlanId","offerTags":[],
            "pricingPhases":[{"priceAmountMicros":1,"priceCurrencyCode":"USD","formattedPrice":"$price","billingPeriod":"P1M","recurrenceMode":1}]}]}""",
        )

    @Test
    fun subscriptionScreenListsThePlansBuysOneAndOpensCancel() {
        // The store sells premium before the screen opens, so the user has a subscription for the
        // screen to show.
        val (backend, _) = PlayStore.start()
        PlayStore.storeSells("premium", "tv-token")
        waitFor { PlayStore.states.lastOrNull() is State.PurchaseComplete }
        var subscriptions: List<PLYSubscriptionData>? = null
        fentenoScope.launch { subscriptions = Fenteno.userSubscriptions() }
        waitFor { subscriptions != null }
        // the SDK's plans get Google Play's details once billing is set up (as loadStoreProducts fills them)
        PLYManager.products.first { it.id == subscriptions!![0].product.id }.plans
            .forEach { it.storeProduct = storeDetails(it.storeProductId!!.substringAfter(':'), "$" + it.level) }
        // With the controller emptied, the rows the grid shows below come from the screen's own
        // loading.
        PLYSubscriptionsController.setData(null)

        val app = RuntimeEnvironment.getApplication()
        val built = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java, PLYSubscriptionsActivity.newIntent(app)).setup()
        val screen = built.get()
        val grid = { screen.findViewById<VerticalGridView>(R.id.verticalGridView) }
        // Three children are expected: the two plan rows checked below and a third row, tapped
        // later, that opens cancellation.
        waitFor { (grid()?.childCount ?: 0) == 3 }
        val rows = (0 until 2).map { grid()!!.getChildAt(it) }
        // Each price is "$" plus the plan's level, as set in the details above, so Monthly at
        // level 1 reads $1 and Yearly at level 2 reads $2.
        assertEquals(listOf("Monthly" to "$1", "Yearly" to "$2"), rows.map { it.text(R.id.optionTitle) to it.text(R.id.optionPrice) })
        // Only the Monthly row, the plan the store sold above, shows the check.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.optionCheck).visibility })

        // Events already sent are counted, so the final check looks only at events the taps send.
        val sent = backend.events.size
        // Billing is still unavailable. The row shows its spinner during the attempt, then the
        // failure alert appears, after which the spinner is hidden and the row can be tapped
        // again.
        rows[1].performClick()
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.progressBar).visibility)
        assertEquals("Something went wrong: The store is not available: Billing service unavailable on device.", nextAlert())
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.progressBar).visibility)
        assertTrue(rows[1].isEnabled)

        // The third row starts another subscriptions screen built by newIntent with 1. The intents
        // are compared as URIs because Intent has no value equality.
        grid()!!.getChildAt(2).performClick()
        val started = shadowOf(screen).nextStartedActivity
        assertEquals(PLYSubscriptionsActivity.newIntent(screen, 1).toUri(0), started.toUri(0))
        waitFor { backend.eventNames(sent).containsAll(listOf("SUBSCRIPTION_PLAN_TAPPED", "SUBSCRIPTION_CANCEL_TAPPED")) }

        // restored after the process died, the controller holds no data: the screen opens with no rows
        val saved = android.os.Bundle().also { built.saveInstanceState(it) }
        PLYSubscriptionsController.setData(null)
        val restored = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java, PLYSubscriptionsActivity.newIntent(app)).setup(saved).get()
        assertEquals(0, restored.findViewById<VerticalGridView>(R.id.verticalGridView).childCount)
    }

    /**
     * Reads a child TextView's text by id as a plain String, so it can be compared in pairs.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
