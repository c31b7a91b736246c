package io.fenteno.ext

import kotlinx.serialization.Serializable

/** The kind of offer a subscription started or renewed with. */
@Serializable
enum class PLYOfferType { NONE, INTRO_OFFER, PROMOTIONAL_OFFER }
