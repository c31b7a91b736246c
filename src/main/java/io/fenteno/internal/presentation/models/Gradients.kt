/*
 * Holds dark and light background gradients and picks one by the presentation manager's dark-mode
 * flag.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.Serializable

@Serializable
data class Gradients(
    val dark: BackgroundGradient? = null,
    val light: BackgroundGradient? = null,
) {
    fun color(): BackgroundGradient? {
        return if (PLYPresentationManager.isDarkModeEnabled()) {
            // In dark mode a missing dark gradient falls back to light, but light mode never falls
            // back to dark and may return null.
            dark ?: light
        } else {
            light
        }
    }
}
