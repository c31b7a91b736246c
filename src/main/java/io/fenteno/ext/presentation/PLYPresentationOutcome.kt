package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * The result of a completed presentation session (a single display of a presentation).
 *
 * @property presentation The loaded presentation this session displayed, or `null`.
 * @property purchaseResult The outcome of a purchase attempt, or `null` if no purchase was made.
 * @property plan The plan involved in a purchase, or `null` if no purchase was made.
 * @property closeReason The reason the presentation closed, or `null` if it closed without one.
 * @property error The error associated with the close, or `null` if the close was not an error.
 *
 * @see PLYPresentationSession
 */
data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded? = null,
    val purchaseResult: PLYPurchaseResult? = null,
    val plan: PLYPlan? = null,
    val closeReason: PLYCloseReason? = null,
    val error: PLYError? = null,
)
