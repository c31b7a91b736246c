package io.fenteno.models

import kotlinx.serialization.Serializable

/** How a subscription change to another plan is applied by the store. */
@Serializable
enum class PLYPlanUpdatePolicy {
    IMMEDIATE_WITHOUT_PRORATION,
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
    IMMEDIATE_WITH_TIME_PRORATION,
    DEFERRED,
    IMMEDIATE_AND_CHARGE_FULL_PRICE,
}
