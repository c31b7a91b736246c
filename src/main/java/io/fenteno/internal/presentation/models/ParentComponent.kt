/*
 * Base for serializable components that hold child components.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

@Serializable
sealed class ParentComponent : Component() {
    internal var components: List<Component?>? = null

    /**
     * Skips null children; a null list returns an empty list.
     */
    fun components(): List<Component> {
        return components?.filterNotNull() ?: emptyList()
    }
}
