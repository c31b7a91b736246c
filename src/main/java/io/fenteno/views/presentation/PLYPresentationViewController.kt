/*
 * Keeps SDK-wide screen state in one singleton: views and view-model listeners in display order,
 * with the last registered treated as the top screen, plus the app's action interceptors.
 * Purchase, restore and web checkout actions are parked in pendingAction while the store works.
 * setPurchaseResult completes the parked action; resetToNormalState or a newer action fails it.
 * Outcome fields accumulate through updateOutcome and are handed out once by takeOutcome when an
 * embedded view is dismissed. Closing goes from selfClose, which asks the top listener, to close,
 * which dismisses an embedded view or passes the request to the flow host.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import io.fenteno.common.ExecutableAction
import io.fenteno.common.fentenoScope
import io.fenteno.common.getActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYActionInterceptorCallback
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The controller of the screen on top: it holds the shown views and their listeners, the app's
 * interceptors, the outcome of the current display, and the purchase, restore or web checkout
 * action waiting for the store.
 */
internal object PLYPresentationViewController {

    /** Implemented by the view model of each shown screen. */
    interface Listener {
        fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?)
        fun onOpenWebView(title: String?, url: String)
        fun onOpenPdfFile(title: String?, url: String)
        fun onRestore()
        fun onOpenPromoCode()
        fun onRefresh()
        fun selfClose()
        fun hideProgress()
        fun onOpenPresentation(id: String?)
        fun onOpenPlacement(id: String?)
        fun onOpenExternalDeepLink(url: String)
        fun restoreState()
        fun onDisplayError(alertMessage: PLYAlertMessage)
        fun onContainersLoaded()
        fun onDefaultPlanLabelDisplayed()
        fun getActivity(): Activity?
        fun presentation(): PLYInternalPresentation?
        fun properties(): PresentationProperties?
    }

    /**
     * Copy-on-write lists let views and listeners be added or removed while an iteration, such as
     * the forEach in resetToNormalState, runs over a snapshot.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val views = CopyOnWriteArrayList<PLYPresentationView>()
    /**
     * Keyed by the exact action class; getInterceptor looks up action::class, so an interceptor
     * set for a supertype does not match its subclasses.
     */
    private val interceptors = LinkedHashMap<KClass<out PLYPresentationAction>, PLYActionInterceptorCallback>()

    /** The shown view on top, if any. */
    val current: PLYPresentationView? get() = views.lastOrNull()

    val currentActivity: Activity? get() = current?.context?.getActivity()

    /** The flow host on screen; set by the flow fragment while it is shown. */
    var flowListener: PLYFlowListener? = null

    /**
     * Remembered by purchase so that a PURCHASED result can record which plan was bought; it is
     * not cleared afterwards.
     */
    var planToBuy: PLYPlan? = null

    /** Receives the outcome of a dismissed screen that has no callback of its own. */
    var defaultDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /**
     * Starts empty and is merged into until takeOutcome resets it.
     */
    private var outcome = PLYPresentationOutcome()
    private var pendingAction: ExecutableAction? = null
    private var webCheckoutDialog: PLYWebCheckoutDialogFragment? = null
    /**
     * Carries the all-screens flag from selfClose to close, which reads and resets it.
     */
    private var closeAll = false

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * The top is the most recently added listener, compared by identity.
     */
    fun isCurrent(listener: Listener): Boolean = listeners.lastOrNull() === listener

    private fun listener(): Listener? = listeners.lastOrNull()

    /**
     * Hides the previous top's spinner, then moves this view to the end; registering a view
     * already in the list moves it rather than adding a duplicate.
     */
    fun register(view: PLYPresentationView) {
        current?.showProgress(false)
        views.remove(view)
        views.add(view)
    }

    fun unregister(view: PLYPresentationView) {
        views.remove(view)
        // The view model is this view's Listener, so unregistering the view also drops it from the
        // listener list.
        listeners.remove(view.viewModel)
    }

    fun getDefaultCallbackDismissHandler(): ((PLYPresentationOutcome) -> Unit)? = defaultDismissHandler

    // ---- outcome ----

    fun updateOutcome(update: PLYPresentationOutcome) {
        // Non-null fields of the update win and null keeps the old value: a stored plan A plus an
        // update with only closeReason BUTTON gives plan A with reason BUTTON. Only clearOutcome
        // resets a field to null.
        outcome = outcome.copy(
            purchaseResult = update.purchaseResult ?: outcome.purchaseResult,
            plan = update.plan ?: outcome.plan,
            closeReason = update.closeReason ?: outcome.closeReason,
            error = update.error ?: outcome.error,
        )
    }

    fun clearOutcome() {
        outcome = PLYPresentationOutcome()
    }

    /** Hands out the outcome gathered so far and starts a new one. */
    fun takeOutcome(): PLYPresentationOutcome = outcome.also { clearOutcome() }

    fun setPurchaseResult(result: PLYProductViewResult) {
        when (result) {
            PLYProductViewResult.PURCHASED -> updateOutcome(PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.PURCHASED, plan = planToBuy))
            PLYProductViewResult.RESTORED -> updateOutcome(PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.RESTORED))
        }
        // Either result completes the waiting action successfully.
        finishPending(null)
    }

    // ---- interceptors ----

    /** Lets the app handle [action] itself; a null callback removes the interceptor. */
    fun setInterceptor(action: KClass<out PLYPresentationAction>, callback: PLYActionInterceptorCallback?) {
        if (callback == null) interceptors.remove(action) else interceptors[action] = callback
    }

    fun interceptedActions(): Set<KClass<out PLYPresentationAction>> = interceptors.keys

    fun getInterceptor(action: PLYPresentationAction): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? {
        if (!action.isInterceptable) return null
        val callback = interceptors[action::class] ?: return null
        // Turns the callback API into a suspend function; only the first result resumes the
        // caller, and the isActive check drops later results and those arriving after
        // cancellation.
        return { info, intercepted ->
            suspendCancellableCoroutine { continuation ->
                callback.onIntercept(info, intercepted) { result ->
                    if (continuation.isActive) continuation.resume(result)
                }
            }
        }
    }

    // ---- progress ----

    fun hideProgress() = resetToNormalState()

    /**
     * Ends the busy state of the screen; a purchase, restore or web checkout still waiting then
     * fails, so the action queue moves on.
     */
    fun resetToNormalState(properties: PresentationProperties? = null) {
        // Without properties every registered view hides its spinner; with properties, only the
        // view holding that same instance does.
        views.forEach { if (properties == null || it.properties === properties) it.showProgress(false) }
        // Anything still waiting is failed, so a cancelled purchase or a cancelled checkout dialog
        // lets the action queue move on.
        finishPending("The action ended without a purchase")
    }

    fun notifyOpenPlacement() {
        current?.showProgress(true)
    }

    fun notifyOpenPresentation() {
        current?.showProgress(true)
    }

    private fun finishPending(failure: String?) {
        // Cleared before complete or fail, so a callback that starts a new purchase sets its own
        // pendingAction without it being ended here.
        val action = pendingAction ?: return
        pendingAction = null
        // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
        // state.
        webCheckoutDialog?.let { if (it.isAdded) it.dismissAllowingStateLoss() }
        webCheckoutDialog = null
        if (failure == null) action.complete() else action.fail(failure)
    }

    // ---- actions ----

    fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        // With no screen, the action fails at once.
        val listener = listener() ?: return action.fail("No screen to purchase from")
        // Only one action waits at a time; an older one is failed first.
        finishPending("Replaced by a new purchase")
        pendingAction = action
        planToBuy = plan
        current?.showProgress(true)
        // The listener starts the store flow, whose result comes back through setPurchaseResult or
        // resetToNormalState.
        listener.onPurchase(plan, offer)
    }

    fun restore(action: ExecutableAction) {
        val listener = listener() ?: return action.fail("No screen to restore from")
        finishPending("Replaced by a restore")
        pendingAction = action
        current?.showProgress(true)
        listener.onRestore()
    }

    /** Opens the checkout page in the browser and shows the waiting dialog until the store state ends it. */
    fun onWebCheckout(action: ExecutableAction) {
        val checkout = action.action as? PLYPresentationAction.WebCheckout ?: return action.fail("Not a web checkout")
        val activity = currentActivity as? FragmentActivity
        finishPending("Replaced by a web checkout")
        pendingAction = action
        // Appends the client reference id under the checkout's query key and keeps the URL's
        // existing parameters.
        val url = checkout.url.buildUpon().appendQueryParameter(checkout.queryParameterKey, checkout.clientReferenceId).build()
        fun open() {
            try {
                (activity ?: PLYManager.requireContext()).startActivity(Intent(Intent.ACTION_VIEW, url).apply {
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (activity == null) flags = Intent.FLAG_ACTIVITY_NEW_TASK
                })
            } catch (e: Exception) {
                // A failure to open is only logged; the action stays pending.
                PLYLogger.e("Unable to open web checkout $url", e)
            }
        }
        open()
        // No dialog is shown without a FragmentActivity or after its state is saved, since showing
        // a fragment then throws; the action still waits in pendingAction.
        if (activity == null || activity.supportFragmentManager.isStateSaved) return
        val dialog = PLYWebCheckoutDialogFragment().apply {
            // Continue reopens the checkout page; cancel stops the web checkout process and fails
            // the waiting action.
            onContinue = { open() }
            onCancel = {
                PLYManager.webCheckoutManager.cancelProcess()
                resetToNormalState()
            }
        }
        webCheckoutDialog = dialog
        dialog.show(activity.supportFragmentManager, "PLYWebCheckout")
        // Tells the dialog once the purchase state reaches WebCheckoutTransmitting; the wait is
        // cancelled when the action finishes.
        val job = fentenoScope.launch(Dispatchers.Main) {
            Fenteno.purchaseState.first { it is State.WebCheckoutTransmitting }
            dialog.onPurchaseTransmitting()
        }
        action.completion.invokeOnCompletion { job.cancel() }
    }

    fun refreshScreen() {
        listener()?.onRefresh()
    }

    fun onNextFlowStepRequested(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        // Without a flow host, the request is only logged.
        flowListener?.onNextStepRequest(actionId, isConditional, transition)
            ?: PLYLogger.w("No flow is displayed to open step $actionId")
    }

    /** Closes the screen on top, or every Fenteno screen when [all] is true. */
    fun selfClose(all: Boolean) {
        closeAll = all
        // With no listener, close runs directly with no view and goes to the flow host.
        listener()?.selfClose() ?: close(null)
    }

    /** Runs the close asked by [selfClose] once [view] has handled it. */
    fun close(view: PLYPresentationView?) {
        val all = closeAll
        closeAll = false
        // An embedded view reports the collected outcome to its own dismiss callback. A flow view,
        // or no view at all, leaves closing to the flow host with the all-screens flag.
        if (view != null && !view.isInFlow) {
            view.dismiss(takeOutcome())
        } else {
            flowListener?.onCloseRequested(all)
        }
    }
}
