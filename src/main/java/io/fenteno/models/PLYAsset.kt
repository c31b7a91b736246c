package io.fenteno.models

import kotlinx.serialization.Serializable

/** A file (image, video, animation) by URL, from backend JSON (`url`, `type`). */
@Serializable
data class PLYAsset(
    val url: String? = null,
    val type: String? = null,
)
