/*
 * Serializable component tagged "separator", with an optional is_horizontal flag that defaults to
 * null.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
data class Separator(
    @SerialName("is_horizontal")
    val isHorizontal: Boolean? = null
): Component() {

    /**
     * A style thickness alone gives both height and width, whatever the orientation flag says.
     */
    override fun hasHeight(): Boolean {
        return super.hasHeight() || style().thickness != null
    }

    override fun hasWidth(): Boolean {
        return super.hasWidth() || style().thickness != null
    }
}
