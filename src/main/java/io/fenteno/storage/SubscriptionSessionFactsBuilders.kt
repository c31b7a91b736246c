/*
 * Builds SubscriptionSessionFacts from a list of subscription data, in an active and an expired
 * form. Both forms keep only renewing and non-renewing plans. They take the details of the first
 * remaining entry and sum the revenue of all remaining entries. The active form keeps the next
 * renewal date and sets the durations to zero. The expired form keeps the cancellation date and
 * the durations and sets the next renewal to null.
 */
package io.fenteno.storage

import io.fenteno.ext.DistributionType
import io.fenteno.models.PLYSubscriptionData

/**
 * Helpers that build [SubscriptionSessionFacts] from the user's
 * [PLYSubscriptionData] list.
 */

private fun PLYSubscriptionData.offerPublicId(): String? =
    plan.promoOffers.firstOrNull { it.storeOfferId == data.offerIdentifier }?.publicId

/** Keeps only renewing and non-renewing subscriptions. */
private fun List<PLYSubscriptionData>.onlySubscriptions(): List<PLYSubscriptionData> =
    filter {
        // Other distribution types are dropped, so they never supply the first subscription or add
        // revenue.
        it.plan.type == DistributionType.RENEWING_SUBSCRIPTION ||
            it.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
    }

/** Facts for active subscriptions: the first one's details plus the summed revenue. */
internal fun List<PLYSubscriptionData>.toActiveSessionFacts(): SubscriptionSessionFacts {
    val subs = onlySubscriptions()
    // First in list order; an empty filtered list yields a null firstSubscription, while revenue
    // still sums to zero.
    val first = subs.firstOrNull()
    return SubscriptionSessionFacts(
        firstSubscription = first?.let {
            // offer resolves to the publicId of the plan's promo offer whose storeOfferId matches,
            // or null when none does.
            FirstSubscriptionFacts(
                plan = it.plan.publicId,
                offer = it.offerPublicId(),
                offerType = it.data.offerType?.name,
                status = it.data.subscriptionStatus?.name,
                originalPurchasedAt = it.data.originalPurchasedAt,
                nextRenewalAt = it.data.nextRenewalAt,
                cancelledAt = null,
                subscriptionDurationInDays = 0,
                subscriptionDurationInWeeks = 0,
                subscriptionDurationInMonths = 0,
            )
        },
        cumulatedRevenuesInUSD = subs.sumOf { it.data.cumulatedRevenuesInUSD }.toFloat(),
    )
}

/** Facts for expired subscriptions: cancellation date and durations instead of the next renewal. */
internal fun List<PLYSubscriptionData>.toExpiredSessionFacts(): SubscriptionSessionFacts {
    val subs = onlySubscriptions()
    val first = subs.firstOrNull()
    return SubscriptionSessionFacts(
        firstSubscription = first?.let {
            // Same facts as the active form, except cancellation and duration fields replace the
            // next renewal.
            FirstSubscriptionFacts(
                plan = it.plan.publicId,
                offer = it.offerPublicId(),
                offerType = it.data.offerType?.name,
                status = it.data.subscriptionStatus?.name,
                originalPurchasedAt = it.data.originalPurchasedAt,
                nextRenewalAt = null,
                cancelledAt = it.data.cancelledAt,
                subscriptionDurationInDays = it.data.subscriptionDurationInDays,
                subscriptionDurationInWeeks = it.data.subscriptionDurationInWeeks,
                subscriptionDurationInMonths = it.data.subscriptionDurationInMonths,
            )
        },
        cumulatedRevenuesInUSD = subs.sumOf { it.data.cumulatedRevenuesInUSD }.toFloat(),
    )
}
