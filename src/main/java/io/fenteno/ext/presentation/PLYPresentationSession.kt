package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import kotlinx.coroutines.flow.first
import java.util.concurrent.atomic.AtomicReference

/**
 * A handle on a single display of a loaded presentation.
 *
 * Use it to await the [outcome][await] of that display. A terminal state already present
 * when the session is created is ignored; once observed, the outcome is latched, so [await]
 * can be called again and returns the same outcome.
 *
 * @param presentation The loaded presentation this session is attached to.
 *
 * @see PLYPresentationOutcome
 */
class PLYPresentationSession(val presentation: PLYPresentationBase.Loaded) {

    /**
     * Captured once at construction so a Dismissed or Error left by an earlier display is not
     * taken as this session's outcome; matched by identity.
     */
    private val staleTerminal: PLYPresentationState? =
        presentation.state.value.takeIf { it.isTerminal() }
    private val ownTerminal = AtomicReference<PLYPresentationState?>(null)

    val state get() = presentation.state

    private fun PLYPresentationState.isTerminal() =
        this is PLYPresentationState.Dismissed || this is PLYPresentationState.Error

    /**
     * Suspends until the presentation is dismissed, then returns the outcome.
     *
     * @throws PLYError if the presentation ended with an error.
     */
    @Throws(PLYError::class)
    suspend fun await(): PLYPresentationOutcome {
        val terminal = ownTerminal.get() ?: run {
            val new = presentation.state.first { it.isTerminal() && it !== staleTerminal }
            while (!ownTerminal.compareAndSet(null, new) && ownTerminal.get() == null);
            ownTerminal.get() ?: new
        }
        // An Error outcome is rethrown on every call.
        return when (terminal) {
            is PLYPresentationState.Dismissed -> terminal.outcome
            is PLYPresentationState.Error -> throw terminal.error
            else -> throw PLYError.Unknown(IllegalStateException("await() resumed on a non-terminal state: $terminal"))
        }
    }
}
