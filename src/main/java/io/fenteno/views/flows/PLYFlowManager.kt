package io.fenteno.views.flows

import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import java.lang.ref.WeakReference

/**
 * Tracks the flow on screen: its host, the steps shown, and the callbacks that report to whoever
 * displayed it (presented once, closed once).
 */
internal object PLYFlowManager {

    @set:JvmName("assignCloseCallback")
    var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null
    var presentedCallback: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)? = null

    /** Gives the app-drawn screen of a client presentation; set by the app through the SDK. */
    var customScreenProvider: ((PLYPresentationBase.Loaded) -> PLYCustomScreen?)? = null

    private var host: WeakReference<PLYFlowListener>? = null
    private val steps = ArrayDeque<PLYPresentationBase.Loaded>()

    val currentStep: PLYPresentationBase.Loaded? get() = steps.lastOrNull()

    fun isRunning(): Boolean = host?.get() != null

    fun setCloseCallback(callback: ((PLYPresentationOutcome) -> Unit)?) {
        closeCallback = callback
    }

    fun start(listener: PLYFlowListener) {
        host = WeakReference(listener)
        steps.clear()
    }

    fun addStep(presentation: PLYPresentationBase.Loaded) {
        steps.addLast(presentation)
    }

    fun popSteps(count: Int) {
        repeat(count) { steps.removeLastOrNull() }
    }

    /** Reports the first screen shown (or the failure to show it); later calls do nothing. */
    fun presented(presentation: PLYPresentationBase.Loaded?, error: PLYError?) {
        val callback = presentedCallback ?: return
        presentedCallback = null
        callback(presentation, error)
    }

    /** Ends the flow and hands [outcome] to the close callback, once. */
    fun finish(outcome: PLYPresentationOutcome) {
        host = null
        steps.clear()
        presentedCallback = null
        val callback = closeCallback
        closeCallback = null
        callback?.invoke(outcome)
    }

    fun requestCustomScreen(containerId: Int, presentation: PLYPresentationBase.Loaded, flowListener: PLYFlowListener?) {
        flowListener?.onCustomScreenLoaded(containerId, customScreenProvider?.invoke(presentation), presentation)
    }
}
