/*
 * Sealed serializable parent component that adds optional gap and distribution settings, both null
 * by default.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

@Serializable
sealed class Stack: ParentComponent() {
    var gap: Float? = null
    var distribution: String? = null
}
