/*
 * Models the states a presentation can be in. Only Dismissed and Error carry data, a
 * PLYPresentationOutcome or a PLYError. Because the class is sealed, a when over it can be
 * exhaustive.
 */
package io.fenteno.ext.presentation

import io.fenteno.models.PLYError

sealed class PLYPresentationState {
    object Idle : PLYPresentationState()
    object Loading : PLYPresentationState()
    object Loaded : PLYPresentationState()
    object Displayed : PLYPresentationState()
    data class Dismissed(val outcome: PLYPresentationOutcome): PLYPresentationState()
    data class Error(val error: PLYError): PLYPresentationState()
}
