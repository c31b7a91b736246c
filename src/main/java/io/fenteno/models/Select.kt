package io.fenteno.models

import kotlinx.serialization.Serializable

/** A selection group of a presentation and its preselected options, from backend JSON (`id`, `options`). */
@Serializable
data class Select(
    val id: String? = null,
    val options: List<String> = emptyList(),
)
