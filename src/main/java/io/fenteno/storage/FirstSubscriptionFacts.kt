package io.fenteno.storage

/**
 * Only the three duration counts are non-null; every other field may be null.
 */
internal data class FirstSubscriptionFacts(
    val plan: String?,
    val offer: String?,
    val offerType: String?,
    val status: String?,
    val startedAt: String?,
    val nextRenewalAt: String?,
    val expiredAt: String?,
    val durationInDays: Int,
    val durationInWeeks: Int,
    val durationInMonths: Int,
)
