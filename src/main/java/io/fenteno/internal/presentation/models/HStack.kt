/*
 * Stack model adding nothing to Stack except the serial name "hstack".
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
class HStack : Stack()
