package io.fenteno.storage

/**
 * firstMatch may be null; the USD revenue total is always present.
 */
internal data class SubscriptionSessionFacts(
    val firstMatch: FirstSubscriptionFacts?,
    val cumulatedRevenuesInUSD: Float,
)
