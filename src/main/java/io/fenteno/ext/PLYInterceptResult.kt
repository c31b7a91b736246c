package io.fenteno.ext

/**
 * Represents the result of an action intercepted
 */
enum class PLYInterceptResult {
    /**
     * The action has been successfully handled
     */
    SUCCESS,
    /**
     * An error occurred while processing the action
     */
    FAILED,
    /**
     * The action is not handled by the interceptor
     */
    NOT_HANDLED,
}
