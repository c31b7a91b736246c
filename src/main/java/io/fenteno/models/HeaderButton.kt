package io.fenteno.models

import io.fenteno.internal.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A header (close or back) button of a presentation, from backend JSON (`is_visible`, `colors`). */
@Serializable
data class HeaderButton(
    @SerialName("is_visible") val isVisible: Boolean = true,
    val colors: Colors? = null,
)
