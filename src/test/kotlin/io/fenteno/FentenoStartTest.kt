/*
 * Starts the SDK through the Fenteno builder and checks what the start leaves behind. The first
 * run uses a stub backend and looks at the fetched configuration and products, the network port
 * wiring, the requests and headers sent, and that onInitialized gets no errors. The second run
 * looks at the errors passed to onInitialized when the start cannot succeed.
 */
package io.fenteno

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYRunningMode
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYManagerNetworkContextAdapter
import io.fenteno.models.PLYError
import io.fenteno.network.PLYApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FentenoStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startFetchesConfigurationAndProductsFromTheBackend() {
        val backend = useBackend()
        val errors = mutableListOf<PLYError>()
        Fenteno { context(app); apiKey("key"); runningMode(PLYRunningMode.Full); onInitialized { errors += it } }
        // The start runs asynchronously; non-empty products mark that the product fetch has
        // finished.
        waitFor { PLYManager.products.isNotEmpty() }
        assertTrue(errors.isEmpty())
        assertSame(PLYManagerNetworkContextAdapter, PortHolder.networkConfiguration)
        assertEquals(5, PLYManager.configuration.offeringMaxNumber)
        assertEquals(listOf("premium", "lifetime"), PLYManager.products.map { it.vendorId })
        assertTrue(backend.requests.containsAll(listOf("GET /configuration", "GET /products")))
        // The api key set in the builder is sent in the x-api-key header.
        assertEquals("key", backend.lastHeaders["x-api-key"])
    }

    @Test
    fun startWithoutContextOrBackendReportsTheError() {
        val errors = mutableListOf<PLYError>()
        Fenteno { apiKey("key"); onInitialized { errors += it } }
        // Without a context the Configuration error is reported right away, before any request, so
        // no wait is needed.
        assertEquals(listOf<PLYError>(PLYError.Configuration), errors)

        PLYApiClient.baseUrl = "http://127.0.0.1:9/" // nothing listens on the discard port
        Fenteno { context(app); apiKey("key"); onInitialized { errors += it } }
        waitFor { errors.size == 2 }
        // Either error type is accepted for the refused connection.
        assertTrue(errors[1] is PLYError.Network || errors[1] is PLYError.Unknown)
    }
}
