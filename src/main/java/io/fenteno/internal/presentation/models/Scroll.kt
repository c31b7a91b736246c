/*
 * Serializable layout component tagged "scroll" that wraps one optional child, read from the
 * "component" key, and defaults its direction to vertical.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
internal data class Scroll(
    @SerialName("component")
    val child: Component? = null,
    val direction: Direction? = Direction.vertical
) : Component()
