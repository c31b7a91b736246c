/*
 * Serializable unacknowledged event, identified only by its eventId string.
 */
package io.fenteno.network

import kotlinx.serialization.Serializable

@Serializable
internal data class UnacknowledgedEvent(val eventId: String)
