/*
 * Serializable component type that kotlinx.serialization identifies by the name page_control.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page_control")
class PageControl : Component()
