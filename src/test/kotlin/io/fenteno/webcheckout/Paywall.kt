/*
 * Test helper that brings up the SDK the way an app would. It marks the process as foreground,
 * starts a host activity, configures the SDK against the test backend and waits for its product
 * request. show() then preloads the paywall placement and displays it from the host. It builds the
 * flow activity from the started intent and waits until the web checkout button is on screen.
 * find() locates views by exact text anywhere in an activity's window.
 */
package io.fenteno.webcheckout

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.views.flows.PLYFlowActivity
import java.time.Duration
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Test helper: the app starts the SDK against the stub backend and shows the stub's paywall in its flow screen. */
internal object Paywall {
    /** The app in the foreground (true) or background, as ProcessLifecycleOwner reports it. */
    fun foreground(visible: Boolean) = (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry)
        .handleLifecycleEvent(if (visible) Lifecycle.Event.ON_START else Lifecycle.Event.ON_STOP)

    fun start(logLevel: LogLevel = LogLevel.ERROR, userId: String? = null): AppCompatActivity {
        val backend = useBackend()
        foreground(true)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        NetworkLimitationInterceptor.lastRequest = null // an earlier test's configuration call is not this app's
        // Requests before this index belong to earlier work, so the wait below looks only at new
        // ones.
        val sent = backend.requests.size
        Fenteno { context(host.applicationContext); apiKey("key"); userId(userId); runningMode(PLYRunningMode.Full); logLevel(logLevel) }
        // The wait ends once the product list has been requested after this configuration.
        waitFor { "GET /products" in backend.requests.drop(sent) }
        return host
    }

    fun show(logLevel: LogLevel = LogLevel.ERROR, userId: String? = null): PLYFlowActivity {
        val host = start(logLevel, userId)
        var loaded: PLYPresentationBase.Loaded? = null
        fentenoScope.launch { loaded = PLYPresentationPreloader.fetchAndLoad(PLYPresentation { placementId("paywall") }) }
        waitFor { loaded != null }
        // Displaying starts an activity from the host, which Robolectric only records, so the flow
        // screen is built from that intent here.
        loaded!!.display(host)
        waitFor { shadowOf(host).peekNextStartedActivity() != null }
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        waitFor { flow.find("Pay on the web") != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the screen follows purchase states after 1 s
        return flow
    }

    fun AppCompatActivity.find(text: String): View? = (window.decorView as ViewGroup).find(text)

    /**
     * Searches children depth first and returns the first TextView whose text equals the argument
     * exactly.
     */
    private fun ViewGroup.find(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstNotNullOfOrNull {
        if (it is TextView && it.text.toString() == text) it else (it as? ViewGroup)?.find(text)
    }
}
