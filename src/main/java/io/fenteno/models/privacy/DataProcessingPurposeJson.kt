/*
 * Encodes a purpose set as a compact JSON array of purpose names.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

fun Set<DataProcessingPurpose>.toMinifiedJson(): String {
    return Json.encodeToString(SetSerializer(DataProcessingPurposeSerializer), this)
}
