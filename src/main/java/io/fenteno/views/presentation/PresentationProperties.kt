package io.fenteno.views.presentation

import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.presentation.PLYPresentationRequest

/** What a shown screen hands to the actions it runs: its presentation and the request it came from. */
internal class PresentationProperties(
    val presentation: PLYInternalPresentation,
    val request: PLYPresentationRequest? = null,
)
