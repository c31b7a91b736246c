/*
 * Start and end bounds of a Highlight; both keys are required when decoded.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class HighlightRange(
    val start: Int,
    val end: Int
)
