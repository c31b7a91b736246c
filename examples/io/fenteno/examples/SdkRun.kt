package io.fenteno.examples

import android.os.Looper
import io.fenteno.network.PLYApiClient
import io.fenteno.stubs.backend.StubBackend
import java.io.File
import org.robolectric.Shadows.shadowOf

/** One stub backend for the whole test JVM; the SDK's base URL setting points at it. */
object SdkRun {
    val backend: StubBackend by lazy {
        StubBackend(File(System.getProperty("stub.backend.data"))).apply { start() }
    }

    fun useBackend(): StubBackend = backend.also { PLYApiClient.baseUrl = it.url }

    /** Runs the main looper until [done] holds (the SDK works on background threads and on Main). */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
