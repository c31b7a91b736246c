package io.fenteno.ext

import kotlinx.serialization.Serializable

/** The state a component is drawn in; [value] is its key in the component's styles map. */
@Serializable
enum class ComponentState(val value: String) {
    normal("normal"),
    selected("selected"),
}
