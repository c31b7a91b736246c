package io.fenteno.common

import io.fenteno.internal.contracts.PortHolder

import kotlinx.coroutines.CoroutineExceptionHandler

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Top-level CoroutineExceptionHandler that prevents crashes from unhandled coroutine exceptions.
 */
internal val coroutinesExceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {

    // Every exception is logged and then dropped, so a coroutine that uses this handler never
    // crashes the process.
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Log the exception but don't propagate it to prevent crashes
        try {
            // The try block stops a failing logger from throwing out of the handler itself.
            PortHolder.loggerPort.e(
                "Coroutine exception handled: ${exception.message}",
                exception
            )
        } catch (e: Throwable) {
            // Even logging failed, just swallow the exception
        }
    }
}
