/*
 * Describes one entry of an Image's size list: a URL with optional width and height.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so JSON missing any key still decodes.
 */
@Serializable
data class ImageSize(
    val url: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
