package io.fenteno.internal.presentation.models

import io.fenteno.ext.ComponentState
import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * "image" is the type name this class is decoded under as a polymorphic Component.
 */
@Serializable
@SerialName("image")
data class Image(
    @SerialName("image_url")
    val imageUrl: String? = null,

    @SerialName("dark_image_url")
    val imageUrlDark: String? = null,

    @SerialName("image_selected_url")
    val imageSelectedUrl: String? = null,

    @SerialName("dark_image_selected_url")
    val imageUrlSelectedDark: String? = null,

    @SerialName("content_mode")
    val contentMode: String? = null,

    val sizes: List<ImageSize>? = null,

    ) : Component() {

    // Uses the dark variant when one is set and dark mode is enabled
    fun imageUrl(): String? {
        // Dark mode is only checked when a dark URL exists. Otherwise the light URL is returned
        // unchanged, even when it is null.
        return this.imageUrlDark?.let { url ->
            if (PLYPresentationManager.isDarkModeEnabled()) {
                url
            } else {
                this.imageUrl
            }
        } ?: this.imageUrl
    }

    // Uses the dark selected variant when one is set and dark mode is enabled
    fun imageUrlSelected(): String? {
        // Follows the same fallback rule as imageUrl(), using the selected URLs.
        return this.imageUrlSelectedDark?.let { url ->
            if (PLYPresentationManager.isDarkModeEnabled()) {
                url
            } else {
                this.imageSelectedUrl
            }
        } ?: this.imageSelectedUrl
    }

}
