/*
 * Serializable component with only ParentComponent's contents, identified in serialized data by
 * the name "zstack".
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("zstack")
class Frame : ParentComponent()
