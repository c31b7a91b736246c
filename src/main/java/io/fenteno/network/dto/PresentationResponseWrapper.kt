package io.fenteno.network.dto

import kotlinx.serialization.Serializable

/** Serializable wrapper around an optional [PresentationResponse]. */
@Serializable
internal data class PresentationResponseWrapper(
    val presentation: PresentationResponse? = null
)
