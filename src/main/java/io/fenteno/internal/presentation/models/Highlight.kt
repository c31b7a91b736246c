/*
 * Serializable "highlight" model with an optional range and a tap action.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null.
 */
@Serializable
@SerialName("highlight")
data class Highlight(
    val range: HighlightRange? = null,
    @SerialName("on_tap")
    val action: Action? = null
): Styled()
