package io.fenteno.common

import kotlinx.coroutines.CompletableDeferred

/**
 * Represents how an action completed.
 */
sealed class ActionCompletion {
    object Immediate : ActionCompletion()
    /**
     * Deferred carries a signal that is completed later; Immediate carries no signal.
     */
    class Deferred(val signal: CompletableDeferred<Unit>) : ActionCompletion()
}
