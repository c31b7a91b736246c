package io.fenteno.ext

import io.fenteno.models.presentation.PLYPresentationRequest

/** What a presentation view shows: the presentation and placement it asks for, and its request. */
class PLYPresentationViewProperties internal constructor(
    val presentationId: String? = null,
    val placementId: String? = null,
    val contentId: String? = null,
    internal val request: PLYPresentationRequest? = null,
)
