/*
 * Keeps styles keyed by state value and resolves one for the current state, falling back to the
 * normal entry, then to DefaultStyle.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.ComponentState
import kotlinx.serialization.Serializable

@Serializable
abstract class Styled {
    var styles: Map<String, Style>? = null
    var state: ComponentState = ComponentState.normal

    open fun defaultStyle() : Style {
        styles?.let {
            return it[ComponentState.normal.value] ?: DefaultStyle()
        } ?: return DefaultStyle()
    }

    fun hasState(state: ComponentState) : Boolean {
        return styles?.get(state.value) != null
    }

    open fun style() : Style {
        styles?.let {
            // A state with no entry uses defaultStyle(), which subclasses may override.
            return it[state.value] ?: defaultStyle()
        } ?: return defaultStyle()
    }
}
