package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loader")
class Loader : Component() {
    /**
     * Setting any one size bound, even maxHeight alone, leaves both width and height unset.
     */
    override fun defaultStyle(): Style {
        return super.defaultStyle().apply {
            // Without any explicit size, the loader falls back to a 12x12 box
            if (width == null && maxWidth == null && height == null && maxHeight == null) {
                width = "12"
                height = "12"
            }
        }
    }
}
