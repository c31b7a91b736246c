/*
 * Checks the request rules of the client behind PLYManager.apiService. Repeated configuration
 * calls, and repeated presentation calls for the same placement, are refused with
 * TooManyRequestException within requestLimitationThreshold milliseconds. Product calls and
 * no-cache requests are not limited. Proxy selection goes through SafeProxySelector, which falls
 * back to a direct connection when the selector it wraps throws.
 */
package io.fenteno.network

import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.managers.PLYManager
import io.fenteno.webcheckout.Paywall
import java.lang.reflect.Proxy
import java.net.ProxySelector
import java.net.URI
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import retrofit2.Retrofit

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    /**
     * Runs the call on the SDK scope and turns an HTTP code or a thrown exception into a Result,
     * so both outcomes can be asserted from the test thread.
     */
    private fun call(block: suspend PLYApiRepository.() -> Response<*>): Result<Int> {
        var result: Result<Int>? = null
        fentenoScope.launch { result = runCatching { PLYManager.apiService.block().code() } }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun repeatOfTheSameConfigurationOrPresentationCallIsRefusedWithinTheThreshold() {
        Paywall.start()
        // Thread.sleep takes milliseconds, so the threshold is treated as a window in
        // milliseconds.
        val window = PLYManager.configuration.requestLimitationThreshold.toLong()
        Thread.sleep(window) // past the start's configuration call
        assertEquals(200, call { getConfiguration() }.getOrThrow())
        assertTrue(call { getConfiguration() }.exceptionOrNull() is TooManyRequestException)
        assertEquals(200, call { getPresentationForPlacement("paywall") }.getOrThrow())
        assertTrue(call { getPresentationForPlacement("paywall") }.exceptionOrNull() is TooManyRequestException)
        // The limit is per placement: a first call for welcome passes although paywall was just
        // refused.
        assertEquals(200, call { getPresentationForPlacement("welcome") }.getOrThrow()) // another call
        assertEquals(200, call { getProducts() }.getOrThrow())
        assertEquals(200, call { getProducts() }.getOrThrow()) // not limited
        // The product calls in between do not reset the welcome window.
        assertTrue(call { getPresentationForPlacement("welcome") }.exceptionOrNull() is TooManyRequestException)
        Thread.sleep(window)
        assertEquals(200, call { getPresentationForPlacement("welcome") }.getOrThrow())
    }

    @Test
    fun noCacheCallsPassAndProxiesGoThroughSafeProxySelector() {
        Paywall.start()
        // the OkHttp client behind PLYApiRepository, as Retrofit holds it
        val handler = Proxy.getInvocationHandler(PLYManager.apiService)
        // apiService is a dynamic proxy; the first field of its handler typed Retrofit gives the
        // Retrofit instance.
        val retrofit = handler.javaClass.declaredFields.first { it.type == Retrofit::class.java }.apply { isAccessible = true }.get(handler) as Retrofit
        val client = retrofit.callFactory() as OkHttpClient
        val request = Request.Builder().url(retrofit.baseUrl().resolve("configuration")!!).header("Cache-Control", "no-cache").build()
        // Raw OkHttp calls with Cache-Control: no-cache are not limited, so both answer 200.
        repeat(2) { assertEquals(200, client.newCall(request).execute().use { it.code }) } // both within the threshold

        assertTrue(client.proxySelector is SafeProxySelector)
        val broken = object : ProxySelector() {
            override fun select(uri: URI?) = throw IllegalArgumentException("bad proxy host")
            override fun connectFailed(uri: URI?, sa: java.net.SocketAddress?, ioe: java.io.IOException?) {}
        }
        // A selector that throws makes the wrapper answer a direct connection, NO_PROXY.
        assertEquals(listOf(java.net.Proxy.NO_PROXY), SafeProxySelector(broken).select(URI("http://127.0.0.1/")))
    }
}
