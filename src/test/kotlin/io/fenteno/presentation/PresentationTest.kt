/*
 * Robolectric tests that start the SDK against a stub backend, load presentations by placement and
 * check their state flow, the screens they draw and how they close. The top-level helpers are
 * shared with other tests: startSdk clears screens left registered by earlier tests and returns
 * only after a new products fetch, host builds a bare activity, fetch loads a placement, record
 * collects every value a StateFlow takes, and interceptor and connection build action inputs. Each
 * test calls startSdk before loading, because the view controller registry and the network limit
 * carry over between tests. A loaded presentation is then shown with display, buildView or
 * getFragment, and its close is read from the session, the outcome callback or its state.
 */
package io.fenteno.presentation

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commitNow
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.examples.SdkScreens.await
import io.fenteno.examples.SdkScreens.startedActivity
import io.fenteno.examples.SdkScreens.tap
import io.fenteno.examples.SdkScreens.texts
import io.fenteno.examples.SdkScreens.views
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYActionInterceptorCallback
import io.fenteno.ext.PLYConnection
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.internal.presentation.models.Action
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.stubs.backend.StubBackend
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowDrawerFragment
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import io.fenteno.views.presentation.views.PLYImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the SDK against the stub backend and waits until it fetched its products. */
internal fun startSdk(theme: PLYThemeMode = PLYThemeMode.LIGHT): StubBackend {
    // Requests from earlier starts stay in the stub, so their count is taken first. If two GET
    // /products are already recorded, the wait below ends only at a third.
    val backend = useBackend()
    val fetched = backend.requests.count { it == "GET /products" }
    NetworkLimitationInterceptor.lastRequest = null // a new start may fetch the configuration again at once
    // screens that earlier tests left on (Robolectric keeps finished activities' windows)
    while (true) PLYPresentationViewController.current?.also { it.purgeViewModelState(); PLYPresentationViewController.unregister(it) } ?: break
    // The theme parameter lets the embedding test start the SDK once in dark mode and once in
    // light mode; the other settings are fixed.
    Fenteno { context(RuntimeEnvironment.getApplication()); apiKey("key"); userId("tester"); runningMode(PLYRunningMode.Full); themeMode(theme) }
    // Returns only after this start's own products request reached the backend, not one left by an
    // earlier start.
    waitFor { backend.requests.count { it == "GET /products" } > fetched }
    return backend
}

/**
 * setup() takes the activity through create, start and resume, so it can launch screens or take a
 * content view at once.
 */
internal fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

/**
 * Blocks until load() completes and returns the loaded presentation for the given placement.
 */
internal fun fetch(placement: String): PLYPresentationBase.Loaded = await { PLYPresentation { placementId(placement) }.load() }

/** Every state [flow] takes from now on. */
internal fun <T> record(flow: StateFlow<T>): List<T> = mutableListOf<T>().also { states ->
    GlobalScope.launch(Dispatchers.Unconfined) { flow.collect { states += it } }
}

/**
 * Adapts a plain function to the callback type: every intercepted action is answered at once with
 * the function's result, and the info argument is ignored.
 */
internal fun interceptor(answer: (PLYPresentationAction) -> PLYInterceptResult) = object : PLYActionInterceptorCallback {
    override fun onIntercept(info: io.fenteno.ext.PLYInterceptorInfo, action: PLYPresentationAction, result: (PLYInterceptResult) -> Unit) =
        result(answer(action))
}

/**
 * Keeps the actions in the given order for execute.
 */
internal fun connection(vararg actions: Action) = PLYConnection(actions = actions.toList())

/**
 * The Robolectric runner provides the Android framework these tests use for activities, views and
 * fragments.
 */
@RunWith(RobolectricTestRunner::class)
class PresentationTest {

    @Test
    fun fetchesAPresentationFromTheBackend() {
        val backend = startSdk()
        val prepared = PLYPresentation { placementId("paywall") }
        // Recording starts before load(), and a StateFlow hands a new collector its current value
        // first, so Idle is the first entry.
        val states = record(prepared.state)
        val loaded = await { prepared.load() }
        // Each state appears once, in this order: Idle, then Loading, then Loaded.
        assertEquals(listOf(PLYPresentationState.Idle, PLYPresentationState.Loading, PLYPresentationState.Loaded), states)
        // The stub's paywall uses the placement id as its screen id, and its internal id is
        // prs_paywall.
        assertEquals(listOf("paywall", "paywall", "prs_paywall"), listOf(loaded.screenId, loaded.placementId, loaded.internalId))
        assertEquals(listOf("premium_monthly", "premium_yearly"), loaded.plans.map { it.planVendorId })
        assertEquals(PLYPresentationType.NORMAL, loaded.type)
        // After a load, the request id must resolve in the registry to the placement's vendor id.
        assertEquals("paywall", PresentationRegistry.resolve(loaded.requestId!!)?.vendorId)
        assertTrue("GET /presentations/?placement_id=paywall" in backend.requests)

        // The placement id is padded with spaces here, and the assertions below require that it
        // still loads the intro flow.
        val intro = await { PLYPresentationBase.builder().placementId(" intro ").build().load() }
        assertEquals("intro_flow", intro.flowId)
        assertEquals("drawer", intro.displayMode?.type?.value)
        assertTrue("GET /presentations/flow_plans" in backend.requests) // its next flow step
    }

    @Test
    fun displaysAPresentationUntilItsCloseButton() {
        startSdk()
        val loaded = fetch("welcome")
        val presented = mutableListOf<Any?>()
        // The callback gets either the presentation or an error, and whichever is not null is
        // kept; the check below expects only the presentation, so no error occurred.
        loaded.onPresented = { p, e -> presented += p ?: e }
        // Recording starts after the load, so the first value is Loaded, not Idle.
        val states = record(loaded.state)
        val app = host()
        // display starts a flow activity from the host; the session later gives the outcome of the
        // close.
        val session = loaded.display(app)
        val screen = startedActivity(app) as PLYFlowActivity
        waitFor { loaded.state.value == PLYPresentationState.Displayed }
        assertTrue(texts(screen.window.decorView).containsAll(listOf("See plans", "Close", "\u2715")))
        tap(screen.window.decorView, "Close")
        waitFor { loaded.state.value is PLYPresentationState.Dismissed }
        val outcome = await { session.await() }
        assertEquals(PLYCloseReason.BUTTON, outcome.closeReason)
        assertSame(loaded, outcome.presentation)
        // The Dismissed state carries the same outcome that the session returns.
        assertEquals(listOf(PLYPresentationState.Loaded, PLYPresentationState.Displayed, PLYPresentationState.Dismissed(outcome)), states)
        assertEquals(listOf<Any?>(loaded), presented)
        // Closing with the button finishes the flow activity.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun drawsEveryComponentType() {
        startSdk()
        val app = host()
        // buildView returns a nullable view, and !! fails the test when no view is built.
        val view = fetch("showcase").buildView(app)!!
        app.setContentView(view)
        // Tile 2 is the last expected text, so waiting for it means all the texts below are
        // present before the snapshot.
        waitFor { "Tile 2" in texts(view) }
        // The texts are compared in traversal order, so both the order and the count must match.
        assertEquals(listOf("Every component", "Left", "Right", "Over the image", "Tile 1", "Tile 2"), texts(view))
        val shown = views(view)
        // At least one view of each container and image class must be present.
        for (type in listOf(ScrollView::class, HorizontalScrollView::class, LinearLayout::class, FrameLayout::class, PLYImageView::class)) {
            assertTrue("$type", shown.any { type.isInstance(it) })
        }
        val plain = shown.filter { it.javaClass == View::class.java } // spacer, separator, video and lottie placeholders
        // Only views whose class is exactly View are counted; subclasses are left out.
        assertEquals(4, plain.size)
        // Two of the four plain views have a dark grey gradient background and a laid-out height
        // above zero.
        assertEquals(2, plain.count { (it.background as? GradientDrawable)?.color?.defaultColor == Color.DKGRAY && it.height > 0 })
    }

    @Test
    fun drawerFlowPushesItsNextStepInsideTheSheet() {
        startSdk()
        val loaded = fetch("intro")
        val app = host()
        val session = loaded.display(app)
        val screen = startedActivity(app) as PLYFlowActivity
        val root = screen.window.decorView
        waitFor { loaded.state.value == PLYPresentationState.Displayed }
        // The activity holds a single fragment whose child manager holds the drawer; single()
        // fails if either level holds more than one.
        val drawer = screen.supportFragmentManager.fragments.single().childFragmentManager.fragments.single() as PLYFlowDrawerFragment
        assertTrue("Step 1: meet the app" in texts(root))

        tap(root, "Next")
        waitFor { "Step 2: pick a plan" in texts(root) }
        // Pressing Next pushed exactly one step inside the drawer instead of opening a new screen.
        assertEquals(1, drawer.pushedStepCount)
        assertTrue(drawer.childFragmentManager.fragments.single() is PLYFlowBasicFragment)
        tap(root, "Back") // close: pops the pushed step only
        waitFor { "Step 2: pick a plan" !in texts(root) }
        // Popping the pushed step does not dismiss the presentation.
        assertEquals(PLYPresentationState.Displayed, loaded.state.value)

        tap(root, "Next")
        waitFor { "Done" in texts(root) }
        tap(root, "Done") // close_all
        waitFor { loaded.state.value is PLYPresentationState.Dismissed }
        // A close_all from a button reports the BUTTON reason to the session.
        assertEquals(PLYCloseReason.BUTTON, await { session.await() }.closeReason)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun embedsTheScreenAsViewOrFragmentInTheThemeColours() {
        var loaded: PLYPresentationBase.Loaded? = null
        // Each triple holds a theme, the label colour expected in it and the expected background
        // colour. The SDK is restarted for each theme.
        for ((theme, text, background) in listOf(Triple(PLYThemeMode.DARK, "#EEEEEE", Color.BLACK), Triple(PLYThemeMode.LIGHT, "#111111", Color.WHITE))) {
            startSdk(theme)
            val app = host()
            // The loop keeps the last loaded intro, from the light pass, for the checks after it.
            val view = fetch("intro").also { loaded = it }.buildView(app)!!
            app.setContentView(view)
            waitFor { "Step 1: meet the app" in texts(view) }
            val label = views(view).first { (it as? TextView)?.text == "Step 1: meet the app" } as TextView
            assertEquals(Color.parseColor(text), label.currentTextColor)
            // The background must be a ColorDrawable; any other drawable fails the cast.
            assertEquals(background, (view.background as ColorDrawable).color)
        }
        val app = host()
        val outcomes = mutableListOf<PLYPresentationOutcome>()
        val intro = loaded!!
        // The callback collects the outcome that this embedded view reports when it is dismissed.
        val view = intro.buildView(app) { outcomes += it }!!
        app.setContentView(view)
        waitFor { "Not now" in texts(view) }
        tap(view, "Not now")
        waitFor { outcomes.isNotEmpty() }
        assertEquals(PLYCloseReason.BUTTON, outcomes[0].closeReason)
        assertTrue(intro.state.value is PLYPresentationState.Dismissed)
        // Dismissal removes the embedded view from its parent.
        assertNull(view.parent)

        // The same presentation is embedded again as a fragment after its earlier dismissal; its
        // outcome becomes the second entry.
        val fragment = intro.getFragment { outcomes += it }
        // commitNow adds the fragment synchronously, so requireView() works in the wait that
        // follows.
        app.supportFragmentManager.commitNow { add(android.R.id.content, fragment) }
        waitFor { "Not now" in texts(fragment.requireView()) }
        // The fragment draws through a PLYPresentationView.
        assertTrue(views(fragment.requireView()).any { it is PLYPresentationView })
        tap(fragment.requireView(), "Not now")
        waitFor { outcomes.size == 2 }
        assertEquals(PLYCloseReason.BUTTON, outcomes[1].closeReason)
        // After its close the fragment removes itself from the activity.
        waitFor { !fragment.isAdded }
    }

    @Test
    fun clientPresentationShowsTheAppsOwnScreen() {
        startSdk()
        // A CLIENT presentation is built directly, without a backend load.
        val client = PLYPresentationBase.Loaded(placementId = "custom", screenId = "custom_screen", type = PLYPresentationType.CLIENT)
        // The provider supplies the app's own view, labelled with the screen id it is asked for.
        Fenteno.setCustomScreenProvider { p -> PLYCustomScreen.View(TextView(RuntimeEnvironment.getApplication()).apply { text = "App screen for ${p.screenId}" }) }
        val app = host()
        val session = client.display(app)
        val screen = startedActivity(app)
        waitFor { client.state.value == PLYPresentationState.Displayed }
        assertTrue("App screen for custom_screen" in texts(screen.window.decorView))
        // back() closes without a button, so the outcome reports PROGRAMMATIC.
        client.back()
        waitFor { client.state.value is PLYPresentationState.Dismissed }
        assertEquals(PLYCloseReason.PROGRAMMATIC, await { session.await() }.closeReason)
        // Resets the provider to null after the checks.
        Fenteno.setCustomScreenProvider(null)
    }

    @Test
    fun componentActionsRunThroughTheOrchestrator() {
        startSdk()
        val intercepted = mutableListOf<String>()
        // The interceptor covers only Restore actions; it records each action's value and answers
        // SUCCESS.
        Fenteno.setActionInterceptor(PLYPresentationAction.Restore::class, interceptor { intercepted += it.value; PLYInterceptResult.SUCCESS })
        val paywall = fetch("paywall")
        val app = host()
        val session = paywall.display(app)
        val screen = startedActivity(app) as PLYFlowActivity
        waitFor { paywall.state.value == PLYPresentationState.Displayed }

        // One connection runs three actions: open a URL, redeem a promo code and open another
        // placement.
        paywall.execute(connection(
            Action(type = ActionType.navigate, url = "https://example.org/terms"),
            Action(type = ActionType.promo_code),
            Action(type = ActionType.open_placement, placementVendorId = "welcome"),
        ))
        val started = mutableListOf<Intent>() // Robolectric hands them out newest first
        // Each poll takes at most one newly started intent; the wait ends once all three have been
        // collected.
        waitFor { shadowOf(screen).nextStartedActivity?.let { started += it }; started.size == 3 }
        // The navigate action opens the web view activity with the URL passed in its url extra.
        assertEquals("https://example.org/terms", started.single { it.component?.className == PLYWebViewActivity::class.java.name }.getStringExtra("url"))
        // The promo code action starts an intent whose data is the Play redeem address.
        assertTrue(started.any { it.dataString == "https://play.google.com/redeem" })
        // open_placement starts another flow activity carrying the welcome presentation as a
        // parcelable extra.
        val opened = started.single { it.component?.className == PLYFlowActivity::class.java.name }
        assertEquals("welcome", opened.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")?.screenId)

        tap(screen.window.decorView, "Restore purchases") // restore, then the close_all added to a lone restore
        waitFor { paywall.state.value is PLYPresentationState.Dismissed }
        val outcome = await { session.await() }
        // The interceptor saw exactly one action, the restore.
        assertEquals(listOf("restore"), intercepted)
        // An intercepted restore answered SUCCESS is reported as RESTORED, and the added close_all
        // gives the BUTTON reason.
        assertEquals(PLYPurchaseResult.RESTORED, outcome.purchaseResult)
        assertEquals(PLYCloseReason.BUTTON, outcome.closeReason)
        // Removes the Restore interceptor after the checks.
        Fenteno.setActionInterceptor(PLYPresentationAction.Restore::class, null)
    }
}
