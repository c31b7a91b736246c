package io.fenteno.models

import android.content.Context
import android.text.format.DateFormat
import io.fenteno.ext.PLYOfferType
import io.fenteno.internal.util.toDate
import io.fenteno.managers.PLYManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The status of a user's subscription as the backend reports it (`subscription_status`). */
@Serializable
enum class PLYSubscriptionStatus { ACTIVE, IN_GRACE_PERIOD, ON_HOLD, PAUSED, CANCELLED, EXPIRED }

/**
 * The state of one subscription or purchase, from backend JSON (`offer_type`,
 * `subscription_status`, `original_purchased_at`, `next_renewal_at`, `cancelled_at` as ISO 8601,
 * the `subscription_duration_in_*` counts, `cumulated_revenues_in_usd`, `offer_identifier`).
 */
@Serializable
data class PLYSubscription(
    @SerialName("offer_type") val offerType: PLYOfferType? = null,
    @SerialName("subscription_status") val subscriptionStatus: PLYSubscriptionStatus? = null,
    @SerialName("original_purchased_at") val originalPurchasedAt: String? = null,
    @SerialName("next_renewal_at") val nextRenewalAt: String? = null,
    @SerialName("cancelled_at") val cancelledAt: String? = null,
    @SerialName("subscription_duration_in_days") val subscriptionDurationInDays: Int = 0,
    @SerialName("subscription_duration_in_weeks") val subscriptionDurationInWeeks: Int = 0,
    @SerialName("subscription_duration_in_months") val subscriptionDurationInMonths: Int = 0,
    @SerialName("cumulated_revenues_in_usd") val cumulatedRevenuesInUSD: Double = 0.0,
    /** The store's id of the offer the subscription runs on. */
    @SerialName("offer_identifier") val offerIdentifier: String? = null,
) {
    /** The renewal date (or, without one, the cancellation date) in the device's date format. */
    fun getFormattedRenewalDate(context: Context): String? =
        (nextRenewalAt ?: cancelledAt)?.toDate()?.let { DateFormat.getDateFormat(context).format(it) }
}

/** A user's subscription or purchase: its product, plan and state, from backend JSON (`product`, `plan`, `data`). */
@Serializable
data class PLYSubscriptionData(
    val product: PLYProduct,
    val plan: PLYPlan,
    val data: PLYSubscription = PLYSubscription(),
)

/** The user's purchases from the backend (`subscriptions`, `non_consumables`, `expired_subscriptions`). */
@Serializable
data class PLYPurchaseResponse(
    val subscriptions: List<PLYSubscriptionData> = emptyList(),
    @SerialName("non_consumables") val nonConsumables: List<PLYSubscriptionData> = emptyList(),
    @SerialName("expired_subscriptions") val expiredSubscriptions: List<PLYSubscriptionData> = emptyList(),
)

/** The active subscriptions and the non-consumable purchases. */
fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> = (subscriptions + nonConsumables).onKnownProducts()

fun PLYPurchaseResponse.toExpiredSubscriptionData(): List<PLYSubscriptionData> = expiredSubscriptions.onKnownProducts()

/** On the SDK's own product of the same id, whose plans get Google Play's details once billing is set up. */
private fun List<PLYSubscriptionData>.onKnownProducts() =
    map { sub -> PLYManager.products.firstOrNull { it.id != null && it.id == sub.product.id }?.let { sub.copy(product = it) } ?: sub }
