/*
 * Drives MainActivity and its AppLifecycle plugin under Robolectric in one scripted run, posting
 * calls as the page would through CapacitorPage and printing each reply or event with show. The
 * steps share state and must run in order. The page object is replaced whenever the activity is
 * reopened. The tracker's process-wide instance is cleared only when a page opens with newProcess
 * = true. The shadow application queues the services the plugin starts and stops. Sessions are
 * started and updated, background work is switched on and off, memory trims are sent, and the
 * activity is finished and reopened before a renderer crash is simulated.
 */
package io.fenteno.examples

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.webkit.RenderProcessGoneDetail
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/**
 * Runs the AppLifecycle Capacitor plugin in its app's MainActivity (Capacitor's BridgeActivity), plays the
 * page's side through Capacitor's message handler, and prints what came back to the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, NoServiceWorkers::class])
class CapacitorExample {
    private fun show(what: String, reply: JSONObject?) {
        val data = reply?.optJSONObject("data")
        println("$what -> " + when {
            reply == null -> "nothing came back"
            // The report arrives as a JSON string inside data, so it is parsed again and each key
            // is printed on its own indented line, for example "report:\n  a: 1".
            data?.has("report") == true -> JSONObject(data.getString("report")).let { r -> "report:" + r.keys().asSequence().joinToString("") { "\n  $it: ${r[it]}" } }
            // A reply holding a report is shown as the report even if it also has a warning;
            // replies with neither fall back to the success flag.
            data?.has("warning") == true -> "memoryWarning event: ${data.getString("warning")}"
            else -> "success=${reply["success"]}"
        })
    }

    @Test
    fun run() {
        var page = CapacitorPage.open(newProcess = true)
        val app = page.activity.application
        show("startSession {context: home}", page.call("startSession", """{"context":"home"}"""))
        show("updateSession {context: settings}", page.call("updateSession", """{"context":"settings"}"""))

        show("setBackgroundWork {active: true}", page.call("setBackgroundWork", """{"active":true}"""))
        // The double bang makes the run fail here if setBackgroundWork asked for no service.
        val service = page.startedService()!!
        val notification = shadowOf(service.get()).lastForegroundNotification
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        println("  service: foreground notification '${notification.extras[Notification.EXTRA_TITLE]}' in channel '${channel.name}', " +
            "wake lock held=${ShadowPowerManager.getLatestWakeLock().isHeld}")
        show("setBackgroundWork {active: false}", page.call("setBackgroundWork", """{"active":false}"""))
        // The service is destroyed only if the plugin asked to stop it, so the wake lock line
        // after it reflects what the service did.
        if (shadowOf(app).nextStoppedService != null) service.destroy()
        println("  service: stopped, wake lock held=${ShadowPowerManager.getLatestWakeLock().isHeld}")

        show("addListener {eventName: memoryWarning}", page.call("addListener", """{"eventName":"memoryWarning"}"""))
        for (level in listOf(TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_UI_HIDDEN)) {
            // Counting the messages first means only those caused by this trim are shown; if none
            // came back, lastOrNull yields null and show prints "nothing came back".
            val sent = page.fromNative().size
            page.activity.onTrimMemory(level)
            page.settle()
            show("onTrimMemory($level)", page.fromNative().drop(sent).lastOrNull())
        }

        println("MainActivity: to the background, finished, started again")
        // Stopping runs onStop, which marks the tracker as in the background; finish comes before
        // destroy so that isFinishing is true and onDestroy notes termination.
        page.controller.pause().stop()
        page.activity.finish()
        page.controller.destroy()
        // Keeping the tracker instance plays an activity restart within the same process.
        page = CapacitorPage.open(newProcess = false)
        show("startSession {context: home}", page.call("startSession", """{"context":"home"}"""))

        println("WebView renderer crashed; the app starts in a new process")
        val webView = page.activity.getBridge().webView
        // Calls the web view client's render-process-gone callback as the system would, so
        // MainActivity's listener gets didCrash true and the priority.
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 2
        })
        page = CapacitorPage.open(newProcess = true)
        show("startSession {}", page.call("startSession"))
    }
}
