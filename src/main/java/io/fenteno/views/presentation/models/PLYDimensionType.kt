/*
 * Units a transition dimension can use; each constant serializes to its lowercase string value.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYDimensionType(val value: String) {
    @SerialName("pixel") PIXEL("pixel"),
    @SerialName("percentage") PERCENTAGE("percentage")
}
