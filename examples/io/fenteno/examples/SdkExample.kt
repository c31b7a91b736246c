package io.fenteno.examples

import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the SDK from an app activity against the stub backend and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val backend = useBackend()
        println("stub backend: ${backend.url}")
        val app = Robolectric.buildActivity(SdkExampleActivity::class.java).setup().get()
        waitFor { app.errors.isNotEmpty() || (PLYManager.billing != null && PLYManager.products.isNotEmpty()) }
        println("running mode: ${Fenteno.getRunningMode().name}, user: ${PLYManager.storage.vendorUserId}")
        println("configuration: ${PLYManager.configuration}")
        PLYManager.products.forEach { product ->
            println("product ${product.vendorId}: " + product.plans.joinToString { "${it.vendorId} (${it.storeProductId})" })
        }
        println("billing ready: ${PLYManager.billing?.isReady()}; backend calls: ${backend.requests}")
        println("errors: ${app.errors.map { "${it::class.simpleName}: ${it.message}" }}")
    }
}
