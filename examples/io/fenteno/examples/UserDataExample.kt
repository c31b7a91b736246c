/*
 * Continues from an SDK start like SdkExample's: it waits for configuration and products, then
 * sets, increments and lists user attributes. It changes the disallowed processing purposes and
 * prints how the attributes and identification respond. It then loads the "promo" placement,
 * prints its metadata and texts, builds its view in a bare activity to read the labels, and
 * finally waits for the stub backend to record events.
 */
package io.fenteno.examples

import androidx.appcompat.app.AppCompatActivity
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.useBackend
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.Fenteno
import io.fenteno.ext.FentenoUserAttribute
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.managers.PLYManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** After the SDK example's start: user attributes, privacy choices, a presentation's metadata with text tags, and events. */
@RunWith(RobolectricTestRunner::class)
class UserDataExample {
    @Test
    fun run() {
        val backend = useBackend()
        Robolectric.buildActivity(SdkExampleActivity::class.java).setup()
        // The later steps need a configured SDK with products, so nothing runs before both hold.
        waitFor { PLYManager.isConfigured && PLYManager.products.isNotEmpty() }
        runBlocking {
            FentenoUserAttribute.set("name", "ada").await()
            FentenoUserAttribute.set("visits", 41).await()
            FentenoUserAttribute.set("account", "pro", PLYDataProcessingLegalBasis.ESSENTIAL).await()
            // Increments both a numeric attribute and a text one, then prints each result.
            println("increment visits: ${FentenoUserAttribute.increment("visits").await()}, increment name: ${FentenoUserAttribute.increment("name").await()}")
        }
        println("user attributes: ${FentenoUserAttribute.all}")

        val privacy = Fenteno.privacyManager
        // Each call replaces the whole set of disallowed purposes; the printout shows the effect
        // of disallowing Analytics alone.
        privacy.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Analytics))
        println("disallowed Analytics -> purposes ${privacy.getPublicPurposes()}, identification disallowed: ${privacy.disallowIdentification()}, attributes: ${FentenoUserAttribute.all.keys}")
        privacy.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))
        println("disallowed Personalization -> attributes: ${FentenoUserAttribute.all}")
        // An empty set disallows nothing again; the two attributes are then written back in one
        // call.
        privacy.setDataProcessingPurposes(emptySet())
        runBlocking { FentenoUserAttribute.setMultiple(mapOf("name" to "ada", "visits" to 42)).await() }

        var loaded: PLYPresentationBase.Loaded? = null
        val prepared = PLYPresentation { placementId("promo") }
        // Loads on the SDK's scope while waitFor pumps the main looper, instead of blocking the
        // test thread.
        fentenoScope.launch { loaded = prepared.load() }
        waitFor { loaded != null }
        // The run requires the placement to carry metadata and fails here otherwise.
        val metadata = loaded!!.metadata!!
        println("metadata keys: ${metadata.keys()}; discount_percent=${metadata.getInt("discount_percent")}, ends_at=${metadata.getInstant("ends_at")}")
        runBlocking {
            // Prints each field twice, first from getStringWithoutTags and then from getString;
            // runBlocking lets the suspending calls in this block complete.
            println("title: ${metadata.getStringWithoutTags("title")}\n    -> ${metadata.getString("title")}")
            println("subtitle: ${metadata.getStringWithoutTags("subtitle")}\n    -> ${metadata.getString("subtitle")}")
        }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = loaded!!.buildView(activity)!!
        activity.setContentView(view)
        // Collects every TextView's text depth-first through the view groups; other views add
        // nothing.
        fun labels(v: android.view.View): List<String> = when (v) {
            is android.widget.TextView -> listOf(v.text.toString())
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { labels(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Waits until the built view shows at least one text, because it may fill in later.
        waitFor { labels(view).isNotEmpty() }
        println("labels: ${labels(view)}")

        waitFor { backend.events.isNotEmpty() }
        // Prints each event's name with its error message, or empty parentheses when it has none.
        println("events at the backend: ${backend.events.map { "${it["name"]} (${it["error_message"] ?: ""})" }}")
    }
}
