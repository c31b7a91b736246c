/*
 * Serializable enum naming a legal basis as either optional or essential.
 */
package io.fenteno.ext

import kotlinx.serialization.Serializable

@Serializable
enum class PLYDataProcessingLegalBasis {
    OPTIONAL,
    ESSENTIAL,
}
