/*
 * Holds optional dark and light color strings and returns one of them based on the presentation
 * manager's dark-mode flag.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcelable
import io.fenteno.managers.PLYPresentationManager
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class Colors(
    val dark: String? = null,
    val light: String? = null,
) : Parcelable {

    fun color(): String? {
        if (PLYPresentationManager.isDarkModeEnabled()) {
            // In dark mode a null dark value falls back to light.
            dark?.let { return it }
        }
        return light
    }

}
