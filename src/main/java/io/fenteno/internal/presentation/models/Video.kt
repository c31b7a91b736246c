/*
 * Describes a serialized video component and picks its light or dark URLs against the current
 * dark-mode setting on each call.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent JSON keys fall back to unmuted, fill mode and looping.
 */
@Serializable
@SerialName("video")
data class Video(
    @SerialName("video_url")
    val videoUrl: String? = null,
    @SerialName("dark_video_url")
    val videoUrlDark: String? = null,

    @SerialName("video_selected_url")
    val videoSelectedUrl: String? = null,
    @SerialName("dark_video_selected_url")
    val videoSelectedUrlDark: String? = null,

    @SerialName("is_muted") val isMuted: Boolean = false,
    @SerialName("content_mode") val contentMode: String = "fill",

    val repeat: Boolean = true
) : Component() {

    fun selectedVideoUrl() : String? {
        // A null dark URL skips the dark-mode check, so the light URL is returned even in dark
        // mode.
        return if (videoSelectedUrlDark != null) {
            if (PLYPresentationManager.isDarkModeEnabled()) videoSelectedUrlDark else videoSelectedUrl
        } else {
            videoSelectedUrl
        }
    }

    /**
     * Same rule for the unselected URL.
     */
    fun videoUrl() : String? {
        return if (videoUrlDark != null) {
            if (PLYPresentationManager.isDarkModeEnabled()) videoUrlDark else videoUrl
        } else {
            videoUrl
        }
    }
}
