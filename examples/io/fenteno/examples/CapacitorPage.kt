package io.fenteno.examples

import android.app.ActivityManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import io.cyravia.ide.AppLifecycleTracker
import io.cyravia.ide.BackgroundWorkService
import io.cyravia.ide.MainActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.shadow.api.Shadow

/** Keeps every script Capacitor's bridge evaluates in its web view: that is how replies and events reach the page. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Robolectric has no WebView provider: a service worker controller that takes the bridge's client and does nothing. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings() = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/**
 * The JavaScript side of the page in MainActivity: calls the AppLifecycle plugin through Capacitor's message
 * handler as the page's `androidBridge.postMessage(...)` does, and reads what the bridge sends back to it
 * (`window.Capacitor.fromNative(...)`). Needs `@Config(shadows = [RecordingWebView::class, NoServiceWorkers::class])`.
 */
class CapacitorPage(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    private val webView get() = activity.getBridge().webView
    private var lastId = 0

    /** Returns the reply to this call (null for a listener, whose replies are the events). */
    fun call(method: String, options: String = "{}"): JSONObject? {
        val id = "${++lastId}"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"callbackId":"$id","pluginId":"AppLifecycle","methodName":"$method","options":$options}""")
        settle()
        return fromNative().lastOrNull { it.getString("callbackId") == id }
    }

    /** Lets the plugin thread finish its calls, then runs what they posted to the main thread. */
    fun settle() {
        val done = CountDownLatch(1)
        activity.getBridge().execute { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** All that came back to the page, oldest first. */
    fun fromNative(): List<JSONObject> = Shadow.extract<RecordingWebView>(webView).scripts
        .filter { it.startsWith(FROM_NATIVE) }.map { JSONObject(it.removePrefix(FROM_NATIVE).removeSuffix(")")) }

    /** Plays the system's part: runs the service the plugin asked to start, if any. */
    fun startedService() = shadowOf(activity.application).nextStartedService
        ?.let { Robolectric.buildService(BackgroundWorkService::class.java, it).create().startCommand(0, 1) }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /** Starts MainActivity; [newProcess] first drops the tracker's process-wide instance, as a new process would. */
        fun open(newProcess: Boolean): CapacitorPage {
            // the device: its WebView (Capacitor checks the version) and its memory (the tracker reports it)
            ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "131.0" })
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
                .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 3L shl 29 })
            if (newProcess) AppLifecycleTracker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            return CapacitorPage(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
