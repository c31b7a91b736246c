package io.fenteno.common

/**
 * Exception thrown when an action fails during execution.
 * Carries the failure reason as its message.
 */
class ActionFailedException(reason: String) : Exception(reason)
