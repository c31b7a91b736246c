package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationAction

/**
 * Allows to intercept the execution of [Action] and conduct it by itself
 *
 * Useful when you need to block or conduct an [Action] by yourself before its default execution
 */
interface PLYActionInterceptorCallback {

    /**
     * This function allows you to execute your action and specify by your own the next action to process.
     *
     * @param info contains all the needed information to process the [PLYPresentationAction]
     * @param action [Action] to process
     * @param result the result of your processing
     */
    fun onIntercept(
        info: PLYInterceptorInfo,
        action: PLYPresentationAction,
        result: (PLYInterceptResult) -> Unit
    )

}
