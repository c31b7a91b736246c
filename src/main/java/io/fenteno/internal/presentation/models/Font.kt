/*
 * Holds an optional font size, weight and name, each null when missing from the serialized input.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class Font(
    val size: Float? = null,
    val weight: String? = null,
    val name: String? = null,
)
