package io.fenteno.network

import kotlinx.serialization.json.Json

/**
 * The one [Json] the SDK reads backend answers with: unknown keys are skipped, a null never
 * overwrites a default, and nulls are left out of request bodies.
 */
internal object PLYJsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
        encodeDefaults = true
    }
}
