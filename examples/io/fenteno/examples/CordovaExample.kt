package io.fenteno.examples

import org.apache.cordova.PluginResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Runs the FentenoGoogle Cordova plugin inside Cordova's host and prints what comes back to the page. */
@RunWith(RobolectricTestRunner::class)
class CordovaExample {
    @Test
    fun run() {
        val host = Robolectric.buildActivity(CordovaHostActivity::class.java).setup().get()
        for ((action, args) in listOf("coolMethod" to "[\"Hello from the page\"]", "coolMethod" to "[\"\"]", "otherMethod" to "[\"x\"]")) {
            val result = host.exec("FentenoGoogle", action, args)
            println("$action $args -> ${PluginResult.StatusMessages[result.status]}: ${result.message}")
        }
    }
}
