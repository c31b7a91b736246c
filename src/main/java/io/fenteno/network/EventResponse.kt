/*
 * Serializable event payload: a count and a list of unacknowledged events, both defaulting to zero
 * or empty when absent.
 */
package io.fenteno.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EventResponse(
    @SerialName("unacknowledged_events_count") val unacknowledgedEventsCount: Int = 0,
    @SerialName("unacknowledged_events") val unacknowledgedEvents: List<UnacknowledgedEvent> = emptyList()
)
