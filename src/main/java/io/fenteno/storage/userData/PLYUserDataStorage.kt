/*
 * Keeps user attributes, converted screens and campaign facts in memory as one immutable
 * PLYUserData snapshot and persists that snapshot as JSON. Every mutation goes through change,
 * which swaps the snapshot under a lock and, once load has run, schedules a full save of the
 * latest snapshot. load merges attributes that were set before it over the stored ones and then
 * saves them. The setters turn loose Kotlin values into typed attribute values and check the legal
 * basis against the privacy gates before writing.
 */
package io.fenteno.storage.userData

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.getCurrentDate
import io.fenteno.internal.util.toDate
import io.fenteno.internal.util.toISO8601
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.internal.saveWhenReady
import java.time.Instant
import java.util.Date
import kotlinx.serialization.Serializable

/** A screen (and its placement) that led to a purchase, with the conversion date. */
@Serializable
internal data class PLYConvertedScreen(val internalId: String, val internalPlacementId: String?, val convertedAt: String)

/** Everything kept in user_data.json. */
@Serializable
internal data class PLYUserData(
    val userAttributes: List<PLYUserAttribute> = emptyList(),
    val convertedScreens: List<PLYConvertedScreen> = emptyList(),
    /** Campaign display facts by campaign id; dropped when campaigns are disallowed. */
    val campaigns: Map<String, String> = emptyMap(),
)

/**
 * User data kept in `filesDir/fenteno/user_data.json` through [JsonFileStorage]. Reads come from
 * memory; once the file was read, every change is written back in full. Attributes given under
 * the OPTIONAL legal basis are refused while the privacy choices disallow user attributes.
 */
object PLYUserDataStorage {
    private val lock = Any()

    /**
     * Never mutated in place: each change swaps in a new copy, so readers always see one whole
     * snapshot.
     */
    @Volatile
    private var data = PLYUserData()

    private val file by lazy {
        JsonFileStorage("user_data.json", StorageJson.json, PLYUserData.serializer(), fentenoScope)
    }

    /** False until the file was read: a save before that would write over the stored data. */
    @Volatile
    private var loaded = false

    /** Reads the file at start; attributes set before it are kept over the stored ones. */
    internal suspend fun load() {
        val stored = file.load(createIfMissing = true)
        // Sets loaded and merges in one locked step. A change that runs before this step is
        // already in current and is kept. A change that runs after it sees loaded as true and
        // saves itself.
        val setBefore = synchronized(lock) {
            loaded = true
            val current = data.userAttributes.associateBy { it.key }
            // Map plus keeps the right-hand value on equal keys. Stored {a:1, b:2} with current
            // {b:5, c:7} gives a:1, b:5, c:7. Screens and campaigns are taken from the file.
            if (stored != null) data = stored.copy(userAttributes = (stored.userAttributes.associateBy { it.key } + current).values.toList())
            // The merged result only needs writing back when something was set before load.
            current.isNotEmpty()
        }
        // The lambda reads data when the save runs, so the latest snapshot is written.
        if (setBefore) file.saveWhenReady { data }
    }

    /**
     * No lock is needed: data is volatile and never changed in place.
     */
    internal fun getUserData(): PLYUserData = data

    /** Every attribute by key, with dates and instants read back as Date and Instant. */
    val userAttributes: Map<String, Any>
        get() = data.userAttributes.associate { it.key to it.value.toAny() }

    /**
     * Returns the first attribute that matches the key, converted back to a plain value.
     */
    fun getUserAttribute(key: String): Any? = data.userAttributes.firstOrNull { it.key == key }?.value?.toAny()

    internal fun setUserAttributeInternal(
        key: String,
        value: PLYUserAttributeValue,
        processingLegalBasis: PLYDataProcessingLegalBasis,
    ): Boolean {
        // A blank key or a refused basis returns false and leaves both data and the file
        // untouched.
        if (key.isBlank() || !allowed(processingLegalBasis)) return false
        // Adding to the map replaces any attribute under the same key, marking it CLIENT with the
        // current date.
        update { it + (key to PLYUserAttribute(key, value, processingLegalBasis, PLYUserAttributeSource.CLIENT, getCurrentDate())) }
        return true
    }

    /** Sets every convertible value; false when a value has an unsupported type or the set is refused. */
    internal fun setUserAttributesInternal(map: Map<String, Any>, processingLegalBasis: PLYDataProcessingLegalBasis): Boolean {
        // Converts every value first; null marks an unsupported type.
        val values = map.mapValues { it.value.toAttributeValue() }
        // Supported values are still set when another value in the map is unsupported, and each
        // set checks the basis on its own.
        values.forEach { (key, value) -> value?.let { setUserAttributeInternal(key, it, processingLegalBasis) } }
        // For example, {a:"x", b:Object()} sets a but returns false. A refused basis also returns
        // false, and then nothing was written.
        return values.values.all { it != null } && allowed(processingLegalBasis)
    }

    internal fun incrementUserAttributeInternal(key: String, value: Int, processingLegalBasis: PLYDataProcessingLegalBasis): Boolean {
        // Only numbers can be incremented: a missing key starts at value, Int and Float add to it,
        // and any other type returns false without a change.
        val next = when (val current = data.userAttributes.firstOrNull { it.key == key }?.value) {
            // For example, an absent key incremented by 3 becomes IntValue(3), and IntValue(5)
            // incremented by 3 becomes IntValue(8). Int addition wraps on overflow.
            null -> PLYUserAttributeValue.IntValue(value)
            is PLYUserAttributeValue.IntValue -> PLYUserAttributeValue.IntValue(current.value + value)
            is PLYUserAttributeValue.FloatValue -> PLYUserAttributeValue.FloatValue(current.value + value)
            else -> return false
        }
        // Goes through the same blank-key and legal-basis check, so a refused increment leaves the
        // value as it was.
        return setUserAttributeInternal(key, next, processingLegalBasis)
    }

    internal fun decrementUserAttributeInternal(key: String, value: Int, processingLegalBasis: PLYDataProcessingLegalBasis): Boolean =
        incrementUserAttributeInternal(key, -value, processingLegalBasis)

    /** Removes the attribute only when it was set by [source]. */
    internal fun removeUserAttributeInternal(key: String, source: PLYUserAttributeSource): Boolean {
        // Returns false when the key is missing or was set by another source; the attribute then
        // stays in place.
        val attribute = data.userAttributes.firstOrNull { it.key == key && it.source == source } ?: return false
        update { it - attribute.key }
        return true
    }

    /**
     * Removes the key whatever its source and reports nothing.
     */
    internal fun removeUserAttribute(key: String) {
        update { it - key }
    }

    /**
     * Always returns true. Only attributes are cleared; screens and campaigns stay.
     */
    internal fun clearUserAttributesInternal(): Boolean {
        update { emptyMap() }
        return true
    }

    internal fun clearCampaigns() = change { it.copy(campaigns = emptyMap()) }

    /**
     * Drops any earlier entry with the same internalId and appends the new one, so each screen
     * appears at most once, at the end of the list.
     */
    internal fun updateConvertedScreenEntity(internalId: String, internalPlacementId: String?, date: String) = change { userData ->
        userData.copy(convertedScreens = userData.convertedScreens.filterNot { it.internalId == internalId } +
            PLYConvertedScreen(internalId, internalPlacementId, date))
    }

    /**
     * ESSENTIAL is always allowed; any other basis is allowed only while the privacy gates do not
     * disallow user attributes.
     */
    private fun allowed(basis: PLYDataProcessingLegalBasis) =
        basis == PLYDataProcessingLegalBasis.ESSENTIAL || !PortHolder.storageDependencies.privacyGates.disallowUserAttributes()

    /**
     * Goes through a key map in insertion order. A replaced key keeps its old position, and a new
     * key goes last.
     */
    private fun update(block: (Map<String, PLYUserAttribute>) -> Map<String, PLYUserAttribute>) = change {
        it.copy(userAttributes = block(it.userAttributes.associateBy { attribute -> attribute.key }).values.toList())
    }

    /**
     * Before load, changes live only in memory.
     */
    private fun change(block: (PLYUserData) -> PLYUserData) {
        // block receives the latest snapshot inside the lock, so concurrent changes cannot
        // overwrite each other.
        synchronized(lock) { data = block(data) }
        if (loaded) file.saveWhenReady { data }
    }

    /**
     * Dates and instants are stored as strings and parsed back here; a string that fails to parse
     * is returned as it is.
     */
    private fun PLYUserAttributeValue.toAny(): Any = when (this) {
        is PLYUserAttributeValue.StringValue -> value
        is PLYUserAttributeValue.IntValue -> value
        is PLYUserAttributeValue.FloatValue -> value
        is PLYUserAttributeValue.BooleanValue -> value
        is PLYUserAttributeValue.DateValue -> value.toDate() ?: value
        is PLYUserAttributeValue.InstantValue -> runCatching { Instant.parse(value) }.getOrElse { value }
        is PLYUserAttributeValue.StringArrayValue -> value
        is PLYUserAttributeValue.IntArrayValue -> value
        is PLYUserAttributeValue.FloatArrayValue -> value
        is PLYUserAttributeValue.BooleanArrayValue -> value
    }

    /**
     * Long is narrowed with toInt, keeping the low 32 bits (3_000_000_000L becomes -1294967296),
     * and Double is narrowed with toFloat. Arrays become lists and take the list branch.
     */
    private fun Any.toAttributeValue(): PLYUserAttributeValue? = when (this) {
        is String -> PLYUserAttributeValue.StringValue(this)
        is Int -> PLYUserAttributeValue.IntValue(this)
        is Long -> PLYUserAttributeValue.IntValue(toInt())
        is Float -> PLYUserAttributeValue.FloatValue(this)
        is Double -> PLYUserAttributeValue.FloatValue(toFloat())
        is Boolean -> PLYUserAttributeValue.BooleanValue(this)
        is Date -> PLYUserAttributeValue.DateValue(toISO8601())
        is Instant -> PLYUserAttributeValue.InstantValue(toString())
        is Array<*> -> toList().toAttributeValue()
        is List<*> -> when {
            // all is true on an empty list, so an empty list becomes an empty StringArrayValue.
            // Mixed lists such as [1, "a"], lists with nulls and lists of Long return null.
            all { it is String } -> PLYUserAttributeValue.StringArrayValue(filterIsInstance<String>())
            all { it is Int } -> PLYUserAttributeValue.IntArrayValue(filterIsInstance<Int>())
            all { it is Float } -> PLYUserAttributeValue.FloatArrayValue(filterIsInstance<Float>())
            all { it is Boolean } -> PLYUserAttributeValue.BooleanArrayValue(filterIsInstance<Boolean>())
            else -> null
        }
        else -> null
    }
}
