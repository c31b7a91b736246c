/*
 * Covers the presentation lifecycle from fetch to dismissal, with states recorded in order through
 * the state flow. Each display of a loaded presentation gets its own PLYPresentationSession. An
 * unknown placement ends in Error, reported to onPresented and to the outcome callback, and
 * buildView refuses types that cannot be embedded. Action tests install interceptors per action
 * type and record each intercepted value. They check that actions run one at a time and that a
 * failed or throwing interceptor stops the actions queued after it.
 */
package io.fenteno.presentation

import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.examples.SdkScreens.await
import io.fenteno.examples.SdkScreens.startedActivity
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationSession
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.internal.presentation.models.Action
import io.fenteno.models.PLYError
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.reflect.KClass

@RunWith(RobolectricTestRunner::class)
class PresentationRulesTest {
    /**
     * Values of intercepted actions, in the order the interceptors ran.
     */
    private val intercepted = mutableListOf<String>()
    private val actionTypes = listOf(PLYPresentationAction.Navigate::class, PLYPresentationAction.PromoCode::class, PLYPresentationAction.Close::class)

    private fun intercept(type: KClass<out PLYPresentationAction>, answer: (PLYPresentationAction) -> PLYInterceptResult) =
        Fenteno.setActionInterceptor(type, interceptor { intercepted += it.value; answer(it) })

    /**
     * Interceptors are set on Fenteno, not on the test instance, so all three types are cleared
     * after each test.
     */
    @After
    fun removeInterceptors() = actionTypes.forEach { Fenteno.setActionInterceptor(it, null) }

    /** Displays [loaded] in a running PLYFlowActivity. */
    private fun show(loaded: PLYPresentationBase.Loaded): Pair<PLYPresentationSession, PLYFlowActivity> {
        val app = host()
        val session = loaded.display(app)
        val screen = startedActivity(app) as PLYFlowActivity
        // Returns only once the state has reached Displayed.
        waitFor { loaded.state.value == PLYPresentationState.Displayed }
        return session to screen
    }

    @Test
    fun eachDisplayHasItsOwnSessionAndStatesInOrder() {
        startSdk()
        val loaded = fetch("welcome")
        val states = record(loaded.state)
        val (first, _) = show(loaded)
        loaded.close()
        waitFor { loaded.state.value is PLYPresentationState.Dismissed }
        // A programmatic close yields PROGRAMMATIC as the outcome's reason.
        val firstOutcome = await { first.await() }
        assertEquals(PLYCloseReason.PROGRAMMATIC, firstOutcome.closeReason)

        // a session made while the last display's Dismissed is still the state waits for a new one
        val stale = PLYPresentationSession(loaded)
        val (second, _) = show(loaded)
        loaded.back()
        // states[2] is the first Dismissed, so the identity check excludes the earlier dismissal.
        waitFor { loaded.state.value is PLYPresentationState.Dismissed && loaded.state.value !== states[2] }
        val secondOutcome = await { stale.await() }
        assertTrue(secondOutcome !== firstOutcome)
        assertSame(secondOutcome, await { second.await() })
        // A session's outcome stays fixed once resolved; a later display does not change it.
        assertSame(firstOutcome, await { first.await() }) // latched
        // Each display restarts at Loaded, giving two runs of Loaded, Displayed and Dismissed.
        assertEquals(listOf(PLYPresentationState.Loaded, PLYPresentationState.Displayed, PLYPresentationState.Dismissed(firstOutcome),
            PLYPresentationState.Loaded, PLYPresentationState.Displayed, PLYPresentationState.Dismissed(secondOutcome)), states)
    }

    @Test
    fun unknownPlacementEndsInErrorReportedToOnPresented() {
        startSdk()
        val presented = mutableListOf<Pair<PLYPresentationBase.Loaded?, PLYError?>>()
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        val prepared = PLYPresentation { placementId("nowhere"); onPresented { p, e -> presented += p to e } }
        val states = record(prepared.state)
        prepared.display(host()) { outcomes += it }
        waitFor { outcomes.isNotEmpty() }
        // onPresented is called once, with no presentation and an error carrying the 404 status.
        val error = presented.single().second as PLYError.Network
        assertNull(presented.single().first)
        assertEquals(404, error.code)
        assertSame(error, outcomes.single().error)
        assertEquals(listOf(PLYPresentationState.Idle, PLYPresentationState.Loading, PLYPresentationState.Error(error)), states)
        // load() on another unknown placement throws the same kind of error rather than returning.
        assertTrue(runCatching { await { PLYPresentation { placementId("elsewhere") }.load() } }.exceptionOrNull() is PLYError.Network)
    }

    @Test
    fun buildViewRefusesTypesThatCannotBeEmbedded() {
        startSdk()
        for (type in listOf(PLYPresentationType.DEACTIVATED, PLYPresentationType.CLIENT)) {
            val loaded = PLYPresentationBase.Loaded(screenId = "off", type = type)
            val session = PLYPresentationSession(loaded)
            val outcomes = mutableListOf<PLYPresentationOutcome>()
            // For DEACTIVATED and CLIENT buildView returns null and sets the state to Error; that
            // error reaches the outcome callback and fails a session made before the call.
            assertNull(loaded.buildView(host()) { outcomes += it })
            val error = (loaded.state.value as PLYPresentationState.Error).error
            assertSame(error, outcomes.single().error)
            assertSame(error, runCatching { await { session.await() } }.exceptionOrNull())
        }
        // FALLBACK yields a view.
        assertNotNull(PLYPresentationBase.Loaded(screenId = "fallback", type = PLYPresentationType.FALLBACK).buildView(host()))
    }

    @Test
    fun aFailedOrThrowingInterceptorStopsTheActionsAfterIt() {
        startSdk()
        val (session, screen) = show(fetch("welcome"))
        val loaded = session.presentation
        // Close answers NOT_HANDLED, so the final close is run by the SDK.
        intercept(PLYPresentationAction.Close::class) { PLYInterceptResult.NOT_HANDLED }
        for (answer in listOf<(PLYPresentationAction) -> PLYInterceptResult>({ PLYInterceptResult.FAILED }, { error("app bug") })) {
            intercepted.clear()
            intercept(PLYPresentationAction.Navigate::class, answer)
            // The close queued after the navigation must not run when the navigation fails or
            // throws.
            loaded.execute(connection(Action(type = ActionType.navigate, url = "https://example.org"), Action(type = ActionType.close)))
            waitFor { intercepted.isNotEmpty() }
            // Gives a wrongly run close about 100 ms and twenty checks to show up before its
            // absence is asserted.
            repeat(20) { waitFor { true }; Thread.sleep(5) }
            assertEquals(listOf("navigate"), intercepted)
            assertEquals(PLYPresentationState.Displayed, loaded.state.value)
            // No activity was started for the navigation either.
            assertNull(shadowOf(screen).nextStartedActivity)
        }
        // NOT_HANDLED: the SDK runs the action itself
        loaded.execute(connection(Action(type = ActionType.close)))
        waitFor { loaded.state.value is PLYPresentationState.Dismissed }
        assertEquals(listOf("navigate", "close"), intercepted)
    }

    @Test
    fun queuedActionsRunOneAtATimeInOrder() {
        startSdk()
        val (session, screen) = show(fetch("welcome"))
        var answerNavigate: ((PLYInterceptResult) -> Unit)? = null
        // This interceptor keeps the result callback, so the navigation stays unfinished until the
        // test answers it.
        Fenteno.setActionInterceptor(PLYPresentationAction.Navigate::class, object : io.fenteno.ext.PLYActionInterceptorCallback {
            override fun onIntercept(info: io.fenteno.ext.PLYInterceptorInfo, action: PLYPresentationAction, result: (PLYInterceptResult) -> Unit) {
                intercepted += action.value
                answerNavigate = result
            }
        })
        intercept(PLYPresentationAction.PromoCode::class) { PLYInterceptResult.NOT_HANDLED }
        session.presentation.execute(connection(Action(type = ActionType.navigate, url = "https://example.org")))
        waitFor { answerNavigate != null }
        session.presentation.execute(connection(Action(type = ActionType.promo_code)))
        repeat(20) { waitFor { true }; Thread.sleep(5) }
        // The promo code is queued behind the pending navigation and not intercepted yet.
        assertEquals(listOf("navigate"), intercepted) // the promo code waits behind the navigation
        // Answering SUCCESS ends the navigation and lets the promo code run.
        answerNavigate!!(PLYInterceptResult.SUCCESS)
        waitFor { intercepted.size == 2 }
        assertEquals(listOf("navigate", "promo_code"), intercepted)
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        // With NOT_HANDLED the SDK runs the promo code itself by opening the redeem page.
        assertEquals("https://play.google.com/redeem", shadowOf(screen).nextStartedActivity.dataString)
        // Closing at the end leaves no displayed presentation behind.
        session.presentation.close()
        waitFor { session.presentation.state.value is PLYPresentationState.Dismissed }
    }
}
