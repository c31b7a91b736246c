/*
 * Holds a carousel component's settings decoded through kotlinx.serialization; every field is
 * nullable and defaults to null when the input omits it.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName annotations map snake_case input keys onto the camelCase properties below.
 */
@Serializable
@SerialName("carousel")
data class Carousel(

    @SerialName("page_control")
    val pageControl: PageControl? = null,
    @SerialName("space_between_tiles")
    val spaceBetweenTiles: Int? = null,
    val bounces: Boolean? = null,
    @SerialName("page_control_position")
    val pageControlPosition: String? = null,
    @SerialName("tile_width")
    val tileWidth: String? = null,
    val autoplay: Boolean? = null,
    val interval: Long? = null,
    val infinite: Boolean? = null,
) : ParentComponent()
