/*
 * Checks that user attributes of every supported type, with their legal basis and source, survive
 * a simulated restart. It also checks that a value written while the start is still blocked keeps
 * the values read from user_data.json. restart() first waits until the file holds exactly the
 * in-memory data, then empties the storage's private fields by reflection and starts the SDK
 * again. What comes back is therefore only what was read from disk or set during the start.
 * Further tests cover counting from zero and rejected inputs.
 */
package io.fenteno.userdata

import io.fenteno.examples.SdkRun.waitFor
import io.fenteno.ext.FentenoUserAttribute
import io.fenteno.ext.PLYDataProcessingLegalBasis.ESSENTIAL
import io.fenteno.ext.PLYDataProcessingLegalBasis.OPTIONAL
import io.fenteno.managers.PLYManager
import io.fenteno.result
import io.fenteno.startSdk
import io.fenteno.userDataFile
import io.fenteno.userDataSaved
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserData
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.internal.StorageJson
import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserAttributesTest {
    private val date = Date(1_700_000_000_000)
    /**
     * The quarter second checks that the instant's milliseconds come back after the restart.
     */
    private val instant = Instant.parse("2024-05-01T10:00:00.250Z")

    @Before
    fun start() {
        startSdk()
        PLYManager.privacyManager.setDataProcessingPurposes(emptySet())
        FentenoUserAttribute.clearAll().result()
    }

    /** Forgets what is in memory, as a new process would, and starts the SDK again: it reads user_data.json. */
    private fun restart(expected: Set<String>? = null, whileStarting: () -> Unit = {}) {
        // Encodes the in-memory data as the storage would write it, so it can be compared with the
        // file before memory is dropped.
        val saved = StorageJson.json.encodeToString(PLYUserData.serializer(), PLYUserDataStorage.getUserData())
        // Both the save flag and the file's exact text must match, so the reset below does not run
        // while a write is still pending.
        waitFor { userDataSaved() && userDataFile().takeIf { it.exists() }?.readText() == saved }
        // Resetting data and loaded by reflection makes the storage read the file again on the
        // next start.
        PLYUserDataStorage::class.java.getDeclaredField("data").apply { isAccessible = true }.set(PLYUserDataStorage, PLYUserData())
        PLYUserDataStorage::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(PLYUserDataStorage, false)
        assertTrue(FentenoUserAttribute.all.isEmpty())
        startSdk(whileStarting = whileStarting)
        // Without expected, the keys to wait for are those in the saved JSON.
        waitFor { FentenoUserAttribute.all.keys == (expected ?: PLYUserData.serializer().let { StorageJson.json.decodeFromString(it, saved) }.userAttributes.map { it.key }.toSet()) }
    }

    @Test
    fun everyValueTypeIsKeptAcrossARestart() {
        assertTrue(FentenoUserAttribute.set("name", "ada").result())
        assertTrue(FentenoUserAttribute.set("age", 36, ESSENTIAL).result())
        assertTrue(FentenoUserAttribute.set("score", 2.5f).result())
        assertTrue(FentenoUserAttribute.set("premium", true).result())
        assertTrue(FentenoUserAttribute.set("signed_up", date).result())
        assertTrue(FentenoUserAttribute.set("seen_at", instant).result())
        assertTrue(FentenoUserAttribute.set("tags", arrayOf("a", "b")).result())
        assertTrue(FentenoUserAttribute.set("lucky", arrayOf(3, 7)).result())
        assertTrue(FentenoUserAttribute.set("weights", arrayOf(0.5f)).result())
        assertTrue(FentenoUserAttribute.set("flags", arrayOf(true, false)).result())
        assertTrue(FentenoUserAttribute.setMultiple(mapOf("city" to "Paris", "visits" to 4), ESSENTIAL).result())
        // visits was set to 4 by setMultiple, so incrementing by 3 gives 7.
        assertTrue(FentenoUserAttribute.increment("visits", 3).result())
        // decrement with no amount lowers age by one, from 36 to 35.
        assertTrue(FentenoUserAttribute.decrement("age").result())
        assertTrue(FentenoUserAttribute.clear("premium").result())

        restart()

        val expected = mapOf(
            "name" to "ada", "age" to 35, "score" to 2.5f, "signed_up" to date, "seen_at" to instant,
            "tags" to listOf("a", "b"), "lucky" to listOf(3, 7), "weights" to listOf(0.5f), "flags" to listOf(true, false),
            "city" to "Paris", "visits" to 7,
        )
        assertEquals(expected, FentenoUserAttribute.all)
        assertEquals(35, FentenoUserAttribute["age"])
        assertNull(FentenoUserAttribute["premium"])
        val stored = PLYUserDataStorage.getUserData().userAttributes.associateBy { it.key }
        // the legal basis of the last write and the source are kept with each value
        assertEquals(OPTIONAL, stored["age"]!!.processingLegalBasis)
        assertEquals(ESSENTIAL, stored["city"]!!.processingLegalBasis)
        assertEquals(OPTIONAL, stored["visits"]!!.processingLegalBasis)
        assertTrue(stored.values.all { it.source == PLYUserAttributeSource.CLIENT })

        // Clearing everything is saved too, so nothing is read back after the restart.
        assertTrue(FentenoUserAttribute.clearAll().result())
        restart()
        assertTrue(FentenoUserAttribute.all.isEmpty())
    }

    @Test
    fun anAttributeSetWhileTheStartReadsTheFileKeepsTheStoredOnes() {
        FentenoUserAttribute.set("name", "ada").result()
        val release = CountDownLatch(1)
        val holding = CountDownLatch(1)
        // the start waits on the privacy choices, before it reads user_data.json
        thread(isDaemon = true) { synchronized(PLYManager.privacyManager._dataProcessingPurposes) { holding.countDown(); release.await() } }
        holding.await()
        // Inside the hook, city is set and saved while the start is still blocked; only then is
        // the start released to read the file.
        restart(expected = setOf("name", "city")) {
            FentenoUserAttribute.set("city", "Paris", ESSENTIAL).result()
            waitFor { userDataSaved() }
            release.countDown()
        }
        // The name read from the file and the city set during the start both remain.
        assertEquals(mapOf("name" to "ada", "city" to "Paris"), FentenoUserAttribute.all)
    }

    @Test
    fun incrementStartsFromZeroAndRefusesOtherTypes() {
        // A missing attribute counts from zero, so decrementing by 2 gives -2.
        assertTrue(FentenoUserAttribute.decrement("lives", 2).result())
        assertEquals(-2, FentenoUserAttribute["lives"])
        FentenoUserAttribute.set("ratio", 1.5f).result()
        // A float stays a float: 1.5 plus 2 gives 3.5f.
        assertTrue(FentenoUserAttribute.increment("ratio", 2).result())
        assertEquals(3.5f, FentenoUserAttribute["ratio"])

        FentenoUserAttribute.set("name", "ada").result()
        // Non-numeric values refuse increment and decrement and are left unchanged.
        assertFalse(FentenoUserAttribute.increment("name").result())
        assertFalse(FentenoUserAttribute.decrement("name").result())
        assertEquals("ada", FentenoUserAttribute["name"])
    }

    @Test
    fun setMultipleReportsUnsupportedValuesAndClearNeedsAnExistingKey() {
        // The call reports false, yet the supported entry is stored; a plain object and a list of
        // mixed types are not.
        assertFalse(FentenoUserAttribute.setMultiple(mapOf("ok" to "yes", "bad" to Any(), "mixed" to listOf(1, "a"))).result())
        assertEquals(mapOf("ok" to "yes"), FentenoUserAttribute.all)
        // A blank key is refused, and clearing a key that was never set also reports false.
        assertFalse(FentenoUserAttribute.set(" ", "blank key").result())
        assertFalse(FentenoUserAttribute.clear("missing").result())
    }
}
