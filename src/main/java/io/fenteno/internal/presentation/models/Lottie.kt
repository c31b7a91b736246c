/*
 * Describes a serialized lottie animation component with a normal and a selected animation URL,
 * each with an optional dark variant, plus repeat and zoom-to-fill flags. Its accessors pick the
 * variant by checking the dark mode setting on every call.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON keys that are missing still decode. "lottie" is the serial
 * name that identifies this class.
 */
@Serializable
@SerialName("lottie")
internal data class Lottie(
        @SerialName("animation_url") val animationUrl: String? = null,
        @SerialName("dark_animation_url") val animationUrlDark: String? = null,
        @SerialName("animation_selected_url") val animationSelectedUrl: String? = null,
        @SerialName("dark_animation_selected_url") val animationSelectedUrlDark: String? = null,
        @SerialName("repeat") val repeat: Boolean? = null,
        @SerialName("zoom_to_fill") val zoomToFill: Boolean? = null,
) : Component() {
    // Uses the dark variant when one is set and dark mode is enabled.
    fun animationSelectedUrl(): String? =
        animationSelectedUrlDark?.let { if (PLYPresentationManager.isDarkModeEnabled()) it else animationSelectedUrl } ?: animationSelectedUrl

    /**
     * If animationUrlDark is null, or dark mode is off, this returns animationUrl. With both URLs
     * set and dark mode on, it returns animationUrlDark.
     */
    fun animationUrl(): String? =
        animationUrlDark?.let { if (PLYPresentationManager.isDarkModeEnabled()) it else animationUrl } ?: animationUrl
}
