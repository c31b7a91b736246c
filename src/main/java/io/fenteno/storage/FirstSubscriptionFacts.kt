/*
 * Holds nullable string facts about a subscription plus its non-null durations.
 */
package io.fenteno.storage

/**
 * Used as SubscriptionSessionFacts.firstSubscription, which may be null.
 */
internal data class FirstSubscriptionFacts(
    val plan: String?,
    val offer: String?,
    val offerType: String?,
    val status: String?,
    val originalPurchasedAt: String?,
    val nextRenewalAt: String?,
    val cancelledAt: String?,
    val subscriptionDurationInDays: Int,
    val subscriptionDurationInWeeks: Int,
    val subscriptionDurationInMonths: Int,
)
