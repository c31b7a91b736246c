/*
 * Checks where user subscriptions come from. After two validated purchases, a plain read is served
 * from what the validation returned, while an invalidating read asks the backend again. Ageing the
 * monthly purchase in the backend's records moves it to expired. The session storage's active and
 * expired facts follow, and the non-consumable is not counted as a subscription.
 */
package io.fenteno.subscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.purchase.PlayStore
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserSubscriptionsTest {

    /**
     * Runs the suspend call on the SDK scope and polls until it has answered; passing invalidate
     * as true forces a new backend request.
     */
    private fun subscriptions(invalidate: Boolean): List<PLYSubscriptionData> {
        var result: List<PLYSubscriptionData>? = null
        fentenoScope.launch { result = Fenteno.userSubscriptions(invalidate) }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun userSubscriptionsComeFromTheBackendWithActiveAndExpiredFacts() {
        val (backend, user) = PlayStore.start()
        for ((product, count) in listOf("premium" to 1, "lifetime_unlock" to 2)) {
            PlayStore.storeSells(product, "token-$product")
            // Waits for the running count, 1 and then 2, so each purchase is validated before the
            // next is sold.
            waitFor { PlayStore.states.count { it is State.PurchaseComplete } == count }
        }
        // kept from the validation's answer: no new call without invalidate
        val calls = backend.requests.count { it == "GET /users/subscriptions" }
        assertEquals(listOf("premium_monthly", "lifetime_unlock"), subscriptions(false).map { it.plan.vendorId })
        assertEquals(calls, backend.requests.count { it == "GET /users/subscriptions" })
        // The facts hold the plan as pub_premium_monthly, a different string from the vendor id
        // read just above.
        assertEquals("pub_premium_monthly", PLYSessionManager.storage.activeSubscriptionFacts!!.firstSubscription!!.plan)

        // 40 days later the monthly subscription has expired (test code ages the stub's record)
        val records = backend.purchases[user]!!
        val monthly = records.first { it["product_id"] == JsonPrimitive("premium") }
        // The record is replaced by a copy whose purchased_at is 40 days back, written as an
        // ISO-8601 instant truncated to whole seconds; the other fields stay as they were.
        records[records.indexOf(monthly)] = JsonObject(monthly + ("purchased_at" to JsonPrimitive(Instant.now().minus(40, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString())))

        // With invalidate, the SDK calls the backend once more, and only the lifetime unlock is
        // still active.
        assertEquals(listOf("lifetime_unlock"), subscriptions(true).map { it.plan.vendorId })
        assertEquals(calls + 1, backend.requests.count { it == "GET /users/subscriptions" })
        // single() also checks that exactly one subscription, the aged monthly one, has expired.
        val expired = PLYUserSubscriptionsStorage.subscriptions.expiredSubscriptions.single()

        val active = PLYSessionManager.storage.activeSubscriptionFacts!!
        assertNull(active.firstSubscription) // a non-consumable is not a subscription
        // the expired facts carry the answer's status, cancellation and durations, and no renewal
        val facts = PLYSessionManager.storage.expiredSubscriptionFacts!!.firstSubscription!!
        val data = expired.data
        // The expired facts have no nextRenewalAt, while their status and cancelledAt match the
        // stored subscription data.
        assertEquals(listOf("pub_premium_monthly", data.subscriptionStatus?.name, data.cancelledAt, null), listOf(facts.plan, facts.status, facts.cancelledAt, facts.nextRenewalAt))
        assertEquals(listOf(data.subscriptionDurationInDays, data.subscriptionDurationInWeeks, data.subscriptionDurationInMonths),
            listOf(facts.subscriptionDurationInDays, facts.subscriptionDurationInWeeks, facts.subscriptionDurationInMonths))
    }
}
