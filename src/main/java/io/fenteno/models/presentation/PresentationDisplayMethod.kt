package io.fenteno.models.presentation

/** How a presentation is shown: hosted by the app as a fragment or a view, or displayed by the SDK. */
enum class PresentationDisplayMethod { FETCH_FRAGMENT, FETCH_CONTROLLER, FETCH_DISPLAY }
