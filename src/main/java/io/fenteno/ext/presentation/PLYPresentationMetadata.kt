/*
 * Wraps a JSON object of metadata and offers typed lookups by key, where each getter gives null
 * for a missing key or a value of another type. get, type and log probe a primitive in the same
 * order: boolean, string, int, long, double, float. getString passes the text through
 * PlanTagHelper.parse, a suspend call, so the callback overload launches it in getFentenoScope.
 * getStringWithoutTags, getDate and getInstant read the raw text. Long probes catch
 * SerializationException and fall through to the next type.
 */
package io.fenteno.ext.presentation

import io.fenteno.common.PlanTagHelper
import io.fenteno.common.getFentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.toDate
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.json.JSONObject
import java.time.Instant
import java.util.Date

@Serializable
class PLYPresentationMetadata internal constructor(
    private val content: JsonObject,
) {
    fun keys(): Set<String> = content.keys

    fun get(key: String): Any? {
        // Missing keys, JSON null and a nested object or array give null.
        val element = content[key] as? JsonPrimitive ?: return null
        // booleanOrNull reads the primitive's content, so a quoted "true" also comes back as a
        // Boolean. The string check runs before the number checks, so a quoted "42" stays a
        // String. An unquoted 42 gives an Int, 3000000000 gives a Long and 1.5 gives a Double.
        return element.booleanOrNull
            ?: element.takeIf { it.isString }?.contentOrNull
            ?: element.intOrNull
            ?: try { element.longOrNull } catch (e: SerializationException) { null }
            ?: element.doubleOrNull
            ?: element.floatOrNull
    }

    internal suspend fun log() {
        PLYLogger.log("Metadata", null, LogLevel.DEBUG)

        content.keys.forEach { key ->
            // A nested object or array is logged as its JSON.
            val element = content[key] as? JsonPrimitive
            // Non-primitive elements keep themselves as the value. Primitives start at null and
            // take the first type the branches below match, so a JSON null is logged as null.
            var value: Any? = if (element == null) content[key] else null

            if (element?.booleanOrNull != null) {
                value = this.getBoolean(key)
            } else if (element?.isString == true) {
                // This goes through tag parsing, which is why log has to suspend.
                value = this.getString(key)
            } else if (element?.intOrNull != null) {
                value = this.getInt(key)
            } else {
                // A failed long parse is caught here, so the value still gets its chance as a
                // double or a float.
                val long = try {
                    element?.longOrNull
                } catch (e: SerializationException) {
                    null
                }
                if (long != null) {
                    value = this.getLong(key)
                } else if (element?.doubleOrNull != null) {
                    value = this.getDouble(key)
                } else if (element?.floatOrNull != null) {
                    value = this.getFloat(key)
                }
            }

            PLYLogger.log("${key}: $value", null, LogLevel.DEBUG)
        }
    }

    fun getBoolean(key: String): Boolean? {
        return content[key]?.jsonPrimitive?.booleanOrNull
    }

    fun getInt(key: String): Int? {
        return content[key]?.jsonPrimitive?.intOrNull
    }

    fun getLong(key: String): Long? {
        val element = content[key]?.jsonPrimitive
        return try {
            element?.longOrNull
        } catch (e: SerializationException) {
            null
        }
    }

    fun getFloat(key: String): Float? {
        return content[key]?.jsonPrimitive?.floatOrNull
    }

    fun getDouble(key: String): Double? {
        return content[key]?.jsonPrimitive?.doubleOrNull
    }

    suspend fun getString(key: String): String? {
        // A JSON null gives null through contentOrNull and never reaches PlanTagHelper.parse.
        return content[key]?.jsonPrimitive?.contentOrNull?.let { PlanTagHelper.parse(it) }
    }

    fun getStringWithoutTags(key: String): String? {
        return content[key]?.jsonPrimitive?.contentOrNull
    }

    // Java compatibility
    fun getString(
        key: String,
        callback: (String?) -> Unit,
    ) = getFentenoScope().launch {
        // The callback runs inside the launched coroutine after parsing finishes, not before this
        // function returns.
        callback(getString(key))
    }

    /** Return the JSONObject associated to the [key] */
    fun getJsonObject(key: String): JSONObject? {
        return content[key]?.let {
            kotlin.runCatching {
                // Any element is turned back into JSON text. A primitive or an array does not
                // parse as an object and gives null.
                JSONObject(it.toString())
            }.getOrNull()
        }
    }

    /**
     * Try to convert the String returned by `getStringWithoutTags(String)` to a `Date`
     *  @param key : the metadata key.
     */
    fun getDate(key: String): Date? {
        return getStringWithoutTags(key)?.toDate()
    }

    fun getInstant(key: String): Instant? {
        val dateString = getStringWithoutTags(key)
        return dateString?.let {
            try {
                // Instant.parse accepts only ISO-8601 instant text, so a parse failure is logged
                // with its key and gives null.
                Instant.parse(it)
            } catch (e: Throwable) {
                PLYLogger.log("Error parsing $key: $it", e)
                null
            }
        }
    }

    fun type(key: String): String? {
        val element = content[key] as? JsonPrimitive ?: return null
        // This reports the Java simple name of the matched type, so 42 gives "int" and true gives
        // "boolean", while any quoted text gives "String".
        return element.booleanOrNull?.let { Boolean::class.java.simpleName }
            ?: element.takeIf { it.isString }?.let { "String" }
            ?: element.intOrNull?.let { Int::class.java.simpleName }
            ?: try {
                element.longOrNull
            } catch (e: SerializationException) {
                null
            }?.let { Long::class.java.simpleName }
            ?: element.doubleOrNull?.let { Double::class.java.simpleName }
            ?: element.floatOrNull?.let { Float::class.java.simpleName }
    }
}
