/*
 * Adds or removes the draggable debug button and its trash bin in a ViewGroup, so repeated calls
 * keep at most one of each. When attaching and a button already exists, only its debug flag is
 * refreshed. Detaching removes whichever of the two views are found.
 */
@file:JvmName("DebugFabButtonKt")

package io.fenteno.views.debug

import android.view.ViewGroup
import androidx.core.view.children

internal fun ViewGroup.attachOrDetachDebugButton(
    shouldAttach: Boolean,
    isDebugModeEnabled: Boolean,
    dataProvider: () -> DebugData?,
    onDebugModeChanged: (Boolean) -> Unit
) {
    val existingDebugButton = this.children.firstOrNull { it is DebugFabButton }
    val existingTrashBin = this.children.firstOrNull { it is DebugTrashBin }

    if (shouldAttach) {
        if (existingDebugButton == null) {
            val trash = DebugTrashBin(this.context)
            val button = DebugFabButton(
                context = this.context,
                trashBin = trash,
                dataProvider = dataProvider,
                initialDebugMode = isDebugModeEnabled,
                onDebugModeChanged = onDebugModeChanged
            )
            // The bin is added before the button so the button is drawn above it, and bringToFront
            // then lifts the button above any children added earlier.
            this.addView(trash)
            this.addView(button)
            button.bringToFront()
        } else {
            (existingDebugButton as DebugFabButton).updateDebugState(isDebugModeEnabled)
        }
    } else {
        existingDebugButton?.let { this.removeView(it) }
        existingTrashBin?.let { this.removeView(it) }
    }
}
