/*
 * Checks text tags in presentation metadata and in the Liquid-style renderer. A fetched
 * placement's metadata must give typed values, resolve user attributes and plan names inside tags,
 * and leave tags it cannot fill as written. It must also drop user data while personalization is
 * disallowed and render a countdown label in the built view. The second test feeds
 * PersonalizedTokenHelper.parse a fixed user map to trace each filter and what is kept when a
 * filter cannot apply.
 */
package io.fenteno.texttags

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.common.PersonalizedTokenHelper
import io.fenteno.common.fentenoScope
import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.FentenoUserAttribute
import io.fenteno.ext.PLYDataProcessingPurpose.Personalization
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.managers.PLYManager
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.result
import io.fenteno.startSdk
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetadataTagsTest {

    /**
     * Preloads the placement on the SDK scope and polls until it is loaded.
     */
    private fun fetch(placement: String): PLYPresentationBase.Loaded {
        var loaded: PLYPresentationBase.Loaded? = null
        val prepared = PLYPresentation { placementId(placement) }
        fentenoScope.launch { loaded = PLYPresentationPreloader.fetchAndLoad(prepared) }
        waitFor { loaded != null }
        return loaded!!
    }

    /**
     * Gathers the text of every TextView under the view, depth first and in child order.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun metadataOfAFetchedPresentationResolvesPlanAndUserTags() {
        startSdk()
        // No purpose is disallowed at first, so user tags resolve.
        PLYManager.privacyManager.setDataProcessingPurposes(emptySet())
        // Clearing first leaves exactly the two attributes set next.
        FentenoUserAttribute.clearAll().result()
        FentenoUserAttribute.set("name", "ada").result()
        // The subtitle below shows Visit 42, one more than this value.
        FentenoUserAttribute.set("visits", 41).result()

        val loaded = fetch("promo")
        val metadata = loaded.metadata!!
        assertEquals(40, metadata.getInt("discount_percent"))
        // 5,000,000,000 is above Int.MAX_VALUE, so this value is typed long, as the type check
        // below also shows.
        assertEquals(5_000_000_000L, metadata.getLong("max_redemptions"))
        assertEquals(0.6, metadata.getDouble("ratio")!!, 0.0)
        assertEquals(true, metadata.getBoolean("show_banner"))
        assertEquals(Instant.parse("2030-01-01T00:00:00Z"), metadata.getInstant("ends_at"))
        assertEquals("#FF5500", metadata.getJsonObject("theme")!!.getString("accent"))
        assertEquals(listOf("int", "long", "double", "boolean", "String"), listOf("trial_days", "max_redemptions", "ratio", "show_banner", "title").map { metadata.type(it) })
        // A string value read as an Int gives null.
        assertNull(metadata.getInt("title"))
        // the nested object has no primitive value, and logging the metadata does not throw
        assertNull(metadata.get("theme") ?: metadata.type("theme"))
        runBlocking { metadata.log() }

        var title: String? = null
        // This overload delivers the resolved text through a callback, so the test polls until it
        // arrives.
        metadata.getString("title") { title = it }
        waitFor { title != null }
        // The stored name ada comes out capitalized, and the plan tag resolves to Yearly.
        assertEquals("Ada, Yearly is 40% off", title)
        // the store price is unknown here (billing unavailable) and run_insights is not the user's: both stay
        assertEquals("Visit 42 of {{run_insights.total_visits}}, {{plan.premium_yearly.price}} a year", runBlocking { metadata.getString("subtitle") })
        // The raw value keeps its tags and starts with the user.name tag.
        assertTrue(metadata.getStringWithoutTags("title")!!.startsWith("{{user.name"))

        // user tags read nothing while personalization is disallowed
        PLYManager.privacyManager.setDataProcessingPurposes(setOf(Personalization))
        // The name tag falls back to Hello when user data may not be read, while the plan tag
        // still resolves.
        assertEquals("Hello, Yearly is 40% off", runBlocking { metadata.getString("title") })
        // Purposes are reset so the view built next sees personalization allowed again.
        PLYManager.privacyManager.setDataProcessingPurposes(emptySet())

        // a label with countdown_in_seconds shows the time left
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = loaded.buildView(activity)!!
        activity.setContentView(view)
        waitFor { texts(view).any { it.startsWith("Offer ends") } }
        // The pattern accepts 01d 02:02:00 through 01d 02:03:04, so a countdown read a little
        // after the start still matches.
        assertTrue(texts(view).first { it.startsWith("Offer ends") }.matches(Regex("Offer ends in 01d 02:(02:[0-9]{2}|03:0[0-4])")))
        // The button's plan tag resolves the same way in the rendered view.
        assertTrue("Get Yearly" in texts(view))
    }

    @Test
    fun liquidFiltersAndTheirErrorPaths() {
        // A fixed attribute map: city is null to exercise the default filter, and ts is zero to
        // exercise the date filter.
        val user = mapOf("user" to mapOf("name" to "ada lovelace", "n" to 7, "city" to null, "ts" to 0L))
        fun render(text: String) = PersonalizedTokenHelper.parse(text, user)

        // upcase gives ADA LOVELACE, and truncate 8 keeps five letters and adds ..., eight
        // characters in all.
        assertEquals("ADA L...", render("{{ user.name | upcase | truncate: 8 }}"))
        assertEquals("Ada lovelace!", render("{{user.name | capitalize | append: \"!\"}}"))
        // divided_by keeps the fraction, so 7 / 2 = 3.5, while modulo 3 gives 1 and plus 3 gives
        // 10.
        assertEquals("3.5 1 10", render("{{user.n | divided_by: 2}} {{user.n | modulo: 3}} {{user.n | plus: 3}}"))
        assertEquals("Paris", render("{{user.city | default: \"Paris\"}}"))
        // Zero milliseconds is the epoch, formatted with the given pattern.
        assertEquals("1970-01-01", render("{{user.ts | date: \"yyyy-MM-dd\"}}"))
        // The | inside the quoted argument is not a filter separator, and truncatewords 2 with an
        // empty ending keeps "a|b ada".
        assertEquals("a|b ada", render("{{user.name | prepend: \"a|b \" | truncatewords: 2, \"\"}}"))
        // error paths: the value is kept (zero divisor, non-numbers, bad date pattern, bad escapes, unknown filter)
        assertEquals("7 7 ada lovelace", render("{{user.n | divided_by: 0}} {{user.n | modulo: 0}} {{user.name | plus: 1}}"))
        assertEquals("0 %zz ada lovelace", render("{{user.ts | date: \"QQQ-bad\"}} {{user.x | default: \"%zz\" | url_decode}} {{user.name | no_such_filter}}"))
        // A missing key renders as an empty string.
        assertEquals("", render("{{user.missing}}"))
        // only user.x tags are rendered; others, and an unclosed tag, stay as written
        assertEquals("{{user}} {{username}} {{plan.x.name}} {{countdown_days}} {{ user.name", render("{{user}} {{username}} {{plan.x.name}} {{countdown_days}} {{ user.name"))
    }
}
