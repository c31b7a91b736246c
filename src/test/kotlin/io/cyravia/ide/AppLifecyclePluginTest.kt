/*
 * Drives the AppLifecycle plugin through a Capacitor page, calling it as its JavaScript would. It
 * checks both the report each call returns and the session record persisted as JSON under
 * "lastSession" in the "CyraVia.AppLifecycle" preferences. Restarts are simulated by destroying
 * the activity and opening a new CapacitorPage, with newProcess deciding whether the process
 * identity survives. Memory warnings are read back from the messages the native side sent to the
 * page, and the foreground service and its wake lock through Robolectric shadows.
 */
package io.cyravia.ide

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.content.Context
import android.webkit.RenderProcessGoneDetail
import io.fenteno.examples.CapacitorPage
import io.fenteno.examples.NoServiceWorkers
import io.fenteno.examples.RecordingWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager

/** The AppLifecycle plugin called through Capacitor's bridge in MainActivity, as the page calls it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, NoServiceWorkers::class])
class AppLifecyclePluginTest {
    /**
     * A var because tests replace it with a freshly opened page to simulate an app restart.
     */
    private var page = CapacitorPage.open(newProcess = true)
    private val prefs get() = page.activity.getSharedPreferences("CyraVia.AppLifecycle", Context.MODE_PRIVATE)
    /**
     * Throws when nothing has been stored yet, so it is only called after a session was started.
     */
    private fun stored() = JSONObject(prefs.getString("lastSession", null)!!)
    private fun startSession(options: String = "{}") =
        JSONObject(page.call("startSession", options)!!.getJSONObject("data").getString("report"))
    private fun listenToMemoryWarnings() = page.call("addListener", """{"eventName":"memoryWarning"}""")
    private fun trim(vararg levels: Int): List<JSONObject> {
        // Counting the messages already sent lets the method return only the warnings caused by
        // these trims.
        val sent = page.fromNative().size
        levels.forEach { page.activity.onTrimMemory(it) }
        // Lets the posted work run so the resulting events reach the page before they are read.
        page.settle()
        return page.fromNative().drop(sent).map { JSONObject(it.getJSONObject("data").getString("warning")) }
    }

    @Test
    fun startSessionReportsAndKeepsThePreviousSessionAcrossRestarts() {
        val first = startSession("""{"context":"home"}""")
        val current = first.getJSONObject("currentSession")
        assertFalse(first.has("previousSession"))
        assertEquals("home", current["context"])
        assertEquals(current["processId"], first.getJSONObject("process")["processId"])
        assertEquals(1, first.getJSONObject("process")["webViewLoadCountInProcess"])
        // The asserted values are 4 GiB of physical memory and 1.5 GiB available.
        assertEquals(4L shl 30, first.getJSONObject("device").getLong("physicalMemoryBytes"))
        assertEquals(3L shl 29, current.getJSONObject("memory").getLong("availableMemoryBytes"))

        page.controller.pause().stop().destroy()
        // Same process: the process id is kept, the WebView load count goes from 1 to 2, and the
        // first session becomes the previous one.
        page = CapacitorPage.open(newProcess = false)
        val second = startSession()
        assertEquals(current["sessionId"], second.getJSONObject("previousSession")["sessionId"])
        assertEquals(current["processId"], second.getJSONObject("process")["processId"])
        assertEquals(2, second.getJSONObject("process")["webViewLoadCountInProcess"])
        // Starting without options stores an empty context string.
        assertEquals("", second.getJSONObject("currentSession")["context"])

        // A new process gets a new process id and restarts the load count at 1, yet the previous
        // session is still read from storage.
        page = CapacitorPage.open(newProcess = true)
        val third = startSession()
        assertEquals(second.getJSONObject("currentSession")["sessionId"], third.getJSONObject("previousSession")["sessionId"])
        assertNotEquals(current["processId"], third.getJSONObject("process")["processId"])
        assertEquals(1, third.getJSONObject("process")["webViewLoadCountInProcess"])
    }

    @Test
    fun updateSessionRecordsTheContextOnlyOnceASessionStarted() {
        // Updating before any session started still reports success but writes nothing.
        assertEquals(true, page.call("updateSession", """{"context":"early"}""")!!["success"])
        assertFalse(prefs.contains("lastSession"))
        startSession("""{"context":"home"}""")
        page.call("updateSession", """{"context":"settings"}""")
        assertEquals("settings", stored()["context"])
        // Called without a context, the stored one is kept.
        page.call("updateSession")
        assertEquals("settings", stored()["context"])
        assertTrue(stored().getDouble("updatedAt") >= stored().getDouble("startedAt"))
    }

    @Test
    fun setBackgroundWorkRunsTheForegroundServiceWithItsNotificationAndWakeLock() {
        assertEquals(true, page.call("setBackgroundWork", """{"active":true}""")!!["success"])
        val service = page.startedService()!!
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Working in the background", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification_background_work, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val channel = page.activity.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals("Background work" to NotificationManager.IMPORTANCE_LOW, channel.name to channel.importance)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // Turning the work off stops BackgroundWorkService; the wake lock is released only once
        // the service is destroyed.
        page.call("setBackgroundWork", """{"active":false}""")
        assertEquals(BackgroundWorkService::class.java.name, shadowOf(page.activity.application).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun mainActivityReportsMemoryWarningsBackgroundTerminationAndRendererGone() {
        startSession()
        // addListener resolves with no result.
        assertEquals(null, listenToMemoryWarnings())
        val warnings = trim(TRIM_MEMORY_RUNNING_LOW, TRIM_MEMORY_RUNNING_CRITICAL)
        // Each counted trim raises the count by one and sends it with the warning; the stored
        // count matches the last one.
        assertEquals(listOf(1, 2), warnings.map { it["memoryWarningCount"] })
        assertEquals(2, stored()["memoryWarningCount"])

        page.controller.pause().stop()
        assertEquals(true, stored()["isInBackground"])
        page.controller.restart().resume()
        assertEquals(false, stored()["isInBackground"])
        // A recreation is not an end, so no endReason is written.
        page.controller.recreate()
        assertFalse(stored().has("endReason"))
        page.activity.finish()
        // A finishing activity that is destroyed records app-will-terminate, and since it was
        // stopped first the record says it ended in the background.
        page.controller.pause().stop().destroy()
        assertEquals("app-will-terminate", stored()["endReason"])
        assertEquals(true, stored()["isInBackgroundAtEnd"])

        page = CapacitorPage.open(newProcess = false)
        startSession()
        val webView = page.activity.getBridge().webView
        val handled = shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 1
        })
        // The client returns false for a gone renderer, and the record keeps the reason together
        // with the detail's didCrash and priority.
        assertFalse(handled)
        assertEquals(listOf("render-process-gone", true, 1), listOf("endReason", "didCrash", "rendererPriorityAtExit").map { stored()[it] })
    }

    @Test
    fun onlyLowCriticalAndCompleteTrimLevelsCount() {
        startSession()
        listenToMemoryWarnings()
        // RUNNING_MODERATE, UI_HIDDEN, BACKGROUND and MODERATE send nothing and leave the count at
        // 0, while COMPLETE counts.
        assertEquals(0, trim(TRIM_MEMORY_RUNNING_MODERATE, TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_MODERATE).size)
        assertEquals(0, stored()["memoryWarningCount"])
        assertEquals(listOf(1), trim(TRIM_MEMORY_COMPLETE).map { it["memoryWarningCount"] })
    }

    @Test
    fun aStoredSessionThatCannotBeParsedIsNotReported() {
        // commit() writes synchronously, so the unreadable value is in place before startSession
        // reads it.
        prefs.edit().putString("lastSession", "{not json").commit()
        assertFalse(startSession().has("previousSession"))
        // The unreadable record is overwritten by the new session.
        assertTrue(stored().has("sessionId"))
    }
}
