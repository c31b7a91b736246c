package io.fenteno.views.flows

import io.fenteno.ext.presentation.PLYPresentationBase

/** A screen container (sheet) that can stack further steps inside itself. */
interface PLYPushableContainer {
    val isDismissible: Boolean
    val pushedStepCount: Int
    fun popPushedStep(): Boolean
    fun pushStep(presentation: PLYPresentationBase.Loaded)
}
