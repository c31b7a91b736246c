/*
 * Starts the SDK against the stub backend and follows events from PLYEventManager.newEvent to the
 * backend. It checks both the events the backend accepted and the facts PLYSessionManager keeps
 * per event name. Counts taken before each step keep the checks independent of events left by
 * earlier starts.
 */
package io.fenteno.events

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYRunningMode
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.startSdk
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    /**
     * A getter, so each access goes through useBackend.
     */
    private val backend get() = useBackend()

    /**
     * Matches on the name field; events without one never match.
     */
    private fun received(name: String) = backend.events.filter { it["name"]?.jsonPrimitive?.content == name }

    @Test
    fun anEventOfTheStartReachesTheBackendAndLeavesItsFacts() {
        val before = received("IN_APP_NOT_AVAILABLE").size
        startSdk(PLYRunningMode.Full) // Google Play is unavailable here: the SDK reports it
        waitFor { received("IN_APP_NOT_AVAILABLE").size > before }
        val event = received("IN_APP_NOT_AVAILABLE").last()
        assertTrue(event["eventId"]!!.jsonPrimitive.content.isNotBlank())
        assertTrue(event["error_message"]!!.jsonPrimitive.content.isNotBlank())
        // Facts are keyed by event name.
        assertEquals("IN_APP_NOT_AVAILABLE", PLYSessionManager.storage.eventFacts["IN_APP_NOT_AVAILABLE"]?.eventName)

        PLYEventManager.newEvent(PLYEvent.PresentationOpened("welcome"))
        // The fact is written when the event is raised, so it is checked before waiting for the
        // backend.
        assertEquals("welcome", PLYSessionManager.storage.eventFacts["PRESENTATION_OPENED"]?.displayedPresentation)
        waitFor { received("PRESENTATION_OPENED").any { it["displayed_presentation"]?.jsonPrimitive?.content == "welcome" } }
    }

    @Test
    fun unacknowledgedEventsAreSentAgainFirstThenTheOthersInOrder() {
        startSdk()
        val posts = backend.requests.count { it == "POST /events" }
        val before = received("RESTORE_STARTED").size
        // The backend refuses RESTORE_STARTED, so after the next POST it is still absent from the
        // accepted events.
        backend.refusedEventNames += "RESTORE_STARTED"
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        waitFor { backend.requests.count { it == "POST /events" } > posts }
        assertEquals(before, received("RESTORE_STARTED").size)

        backend.refusedEventNames.clear()
        val sent = backend.events.size
        // These four are raised right after refusals stop; the filter below drops any other events
        // sent meanwhile.
        listOf(PLYEvent.PurchaseCancelled(), PLYEvent.PresentationOpened("a"), PLYEvent.PresentationClosed(), PLYEvent.PresentationOpened("b"))
            .forEach { PLYEventManager.newEvent(it) }
        waitFor { received("PRESENTATION_OPENED").any { it["displayed_presentation"]?.jsonPrimitive?.content == "b" } }
        // the older, unacknowledged one first, then the others in the order they were raised
        val names = listOf("RESTORE_STARTED", "PURCHASE_CANCELLED", "PRESENTATION_OPENED", "PRESENTATION_CLOSED", "PRESENTATION_OPENED")
        assertEquals(names, backend.events.drop(sent).map { it["name"]!!.jsonPrimitive.content }.filter { it in names })
        // once acknowledged it is not sent again
        val closed = received("PRESENTATION_CLOSED").size
        PLYEventManager.newEvent(PLYEvent.PresentationClosed())
        // Waiting for this further post shows the accepted RESTORE_STARTED was sent once more and
        // not again.
        waitFor { received("PRESENTATION_CLOSED").size > closed }
        assertEquals(before + 1, received("RESTORE_STARTED").size)
    }
}
