package io.fenteno.views.flows

/** Addresses the screen an action of a flow step leads to. */
internal data class StepActionKey(
    val flowId: String?,
    val stepId: String?,
    val actionId: String,
)
