package io.fenteno.storage.internal

import kotlinx.serialization.json.Json

/**
 * Storage-component-private [Json] instance shared by the storage
 * components, e.g. [JsonFileStorage], for JSON (de)serialization.
 */
internal object StorageJson {

    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = true
        // Properties equal to their defaults are not written, and decoding fills them back in.
        encodeDefaults = false
        prettyPrint = true
        coerceInputValues = false
    }
}
