/*
 * Starts the SDK from SdkExampleActivity against the shared stub backend and waits, by pumping the
 * main looper, until it has either failed or loaded billing and products, then prints that state.
 * It then loads and displays the "welcome" placement and plays the system's part by running the
 * activity that the display started. It taps Close and prints the recorded presentation states and
 * the outcome.
 */
package io.fenteno.examples

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import io.fenteno.managers.PLYManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the SDK from an app activity against the stub backend and prints what came back; then fetches the
 * "welcome" placement, displays it, prints its views, taps its close button and prints the states and outcome.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val backend = useBackend()
        println("stub backend: ${backend.url}")
        val app = Robolectric.buildActivity(SdkExampleActivity::class.java).setup().get()
        // Either an error from onInitialized or a ready billing with products ends the wait; if
        // neither happens, waitFor throws after ten seconds.
        waitFor { app.errors.isNotEmpty() || (PLYManager.billing != null && PLYManager.products.isNotEmpty()) }
        println("running mode: ${Fenteno.getRunningMode().name}, user: ${PLYManager.storage.vendorUserId}")
        println("configuration: ${PLYManager.configuration}")
        PLYManager.products.forEach { product ->
            println("product ${product.vendorId}: " + product.plans.joinToString { "${it.vendorId} (${it.storeProductId})" })
        }
        println("billing ready: ${PLYManager.billing?.isReady()}; backend calls: ${backend.requests}")
        println("errors: ${app.errors.map { "${it::class.simpleName}: ${it.message}" }}")

        // load runs off the main thread while the main looper keeps running, so work the SDK posts
        // to Main can finish.
        val welcome = SdkScreens.await { PLYPresentation { placementId("welcome") }.load() }
        val states = mutableListOf<String>()
        // Unconfined runs the collector in the emitting thread, and starting it before display
        // lets every later state be recorded in order.
        GlobalScope.launch(Dispatchers.Unconfined) { welcome.state.collect { states += it::class.simpleName!! } }
        // Drops null, empty-list and zero values so that only the populated fields are printed.
        println("fetched: ${welcome.toMap().filterValues { it != null && it != emptyList<Any>() && it != 0 }}")
        val session = welcome.display(app)
        // Robolectric only records the activity start, so the started activity is built here and
        // its window is used as the screen.
        val screen = SdkScreens.startedActivity(app).window.decorView
        waitFor { welcome.state.value == PLYPresentationState.Displayed }
        SdkScreens.views(screen).filter { it is TextView || it is PLYPresentationView }.forEach { view ->
            println("on screen: ${view::class.simpleName}" + ((view as? TextView)?.let { " \"${it.text}\"" + if (it.hasOnClickListeners()) " (tappable)" else "" } ?: ""))
        }
        // tap picks the last shown view with this text, which is the top screen's.
        SdkScreens.tap(screen, "Close")
        // Suspends until the session ends and rethrows its error if it failed.
        val outcome = SdkScreens.await { session.await() }
        println("states: $states")
        println("outcome: close reason ${outcome.closeReason}, purchase ${outcome.purchaseResult}, error ${outcome.error}; backend calls: ${backend.requests}")
    }
}
