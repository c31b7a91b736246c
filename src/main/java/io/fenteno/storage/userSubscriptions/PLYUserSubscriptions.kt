package io.fenteno.storage.userSubscriptions

import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.Serializable

/** The user's subscriptions as last fetched from the backend or returned by a validation. */
@Serializable
data class PLYUserSubscriptions(
    val activeSubscriptions: List<PLYSubscriptionData> = emptyList(),
    val expiredSubscriptions: List<PLYSubscriptionData> = emptyList(),
)
