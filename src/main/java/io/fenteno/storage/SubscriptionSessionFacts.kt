package io.fenteno.storage

/**
 * firstSubscription may be null; the USD revenue total is always present.
 */
internal data class SubscriptionSessionFacts(
    val firstSubscription: FirstSubscriptionFacts?,
    val cumulatedRevenuesInUSD: Float,
)
