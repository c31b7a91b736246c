package io.fenteno.common

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationAction

import kotlinx.coroutines.CompletableDeferred

/**
 * Represents a queued action with a completion flag for awaiting execution.
 */
internal data class ExecutableAction(
    val action: PLYPresentationAction,
    val completion: CompletableDeferred<Unit> = CompletableDeferred()
) {
    /**
     * Complete the action successfully.
     */
    fun complete() {
        // Only the first call to complete or fail takes effect. Later calls neither log nor change
        // the result.
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} successfully", logLevel = LogLevel.INFO)
            completion.complete(Unit)
        }
    }

    /**
     * Fail the action with a reason.
     */
    fun fail(reason: String) {
        // Anything awaiting completion receives an ActionFailedException whose message is the
        // reason.
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} with failure: $reason", logLevel = LogLevel.ERROR)
            completion.completeExceptionally(ActionFailedException(reason))
        }
    }
}
