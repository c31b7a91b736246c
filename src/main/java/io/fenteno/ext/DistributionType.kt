package io.fenteno.ext

import kotlinx.serialization.Serializable

/** How a plan is sold: as a subscription or as a one-time purchase. */
@Serializable
enum class DistributionType { RENEWING_SUBSCRIPTION, NON_RENEWING_SUBSCRIPTION, CONSUMABLE, NON_CONSUMABLE }
