package io.fenteno.ext

import kotlinx.serialization.Serializable

/** The axis a scroll component scrolls along. */
@Serializable
enum class Direction { vertical, horizontal }
