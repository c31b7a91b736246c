package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager.bodyOrThrow
import io.fenteno.network.PLYJsonProvider
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * Sends events to the backend's events endpoint. Each event gets an id; the events the answer
 * lists as unacknowledged, and those whose send failed, are kept and sent again with the next one.
 */
internal object PLYEventManager {

    /** In the order the events were raised: a batch sends the older, unacknowledged ones first. */
    private val pending = Collections.synchronizedMap(LinkedHashMap<String, JsonObject>())
    private val sendLock = Mutex()

    fun newEvent(event: PLYEvent) {
        PLYLogger.d("Event ${event.name}")
        val facts = event.toEventFacts()
        PLYSessionManager.storage.eventFacts[facts.eventName] = facts
        if (!PLYManager.isInitialized) return

        val eventId = UUID.randomUUID().toString()
        pending[eventId] = JsonObject(
            PLYJsonProvider.json.encodeToJsonElement(event.properties).jsonObject +
                mapOf("eventId" to JsonPrimitive(eventId), "name" to JsonPrimitive(event.name))
        )
        fentenoScope.launch(Dispatchers.IO) { send() }
    }

    private suspend fun send() = sendLock.withLock {
        val batch = synchronized(pending) { pending.toMap() }
        if (batch.isEmpty()) return@withLock
        try {
            val answer = PLYManager.network { PLYManager.apiService.sendEvents(batch.values.toList()) }.bodyOrThrow()
            val unacknowledged = answer.unacknowledgedEvents.map { it.eventId }.toSet()
            batch.keys.filterNot { it in unacknowledged }.forEach { pending.remove(it) }
            if (answer.unacknowledgedEventsCount > 0) {
                PLYLogger.d("${answer.unacknowledgedEventsCount} events not acknowledged, kept for the next send")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.d("Sending events failed, kept for the next send: ${e.message}")
        }
    }
}
