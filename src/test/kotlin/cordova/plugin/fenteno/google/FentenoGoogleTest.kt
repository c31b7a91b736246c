/*
 * Runs the FentenoGoogle Cordova plugin through CordovaHostActivity.exec, passing an action name
 * and a JSON array of arguments, and checks the returned status ordinal and message.
 */
package cordova.plugin.fenteno.google

import io.fenteno.examples.CordovaHostActivity
import org.apache.cordova.PluginResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FentenoGoogleTest {
    private val host = Robolectric.buildActivity(CordovaHostActivity::class.java).setup().get()

    @Test
    fun coolMethodEchoesTheMessage() {
        val result = host.exec("FentenoGoogle", "coolMethod", "[\"hi\"]")
        assertEquals(PluginResult.Status.OK.ordinal, result.status)
        // The message comes back JSON-encoded, so the echoed string keeps its quotes.
        assertEquals("\"hi\"", result.message)
    }

    @Test
    fun emptyMissingOrUnknownAreRefused() {
        val empty = host.exec("FentenoGoogle", "coolMethod", "[\"\"]")
        assertEquals(PluginResult.Status.ERROR.ordinal, empty.status)
        assertEquals("\"Expected one non-empty string argument.\"", empty.message)
        // An empty argument array fails JSON parsing rather than validation, and an unknown action
        // name gives INVALID_ACTION.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal, host.exec("FentenoGoogle", "coolMethod", "[]").status)
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal, host.exec("FentenoGoogle", "nope", "[]").status)
    }
}
