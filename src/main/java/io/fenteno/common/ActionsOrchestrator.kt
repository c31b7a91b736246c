/*
 * Runs the actions a presentation requests one at a time, through an unbounded channel read by a
 * single coroutine on the main dispatcher. Callers either enqueue and suspend until their job's
 * CompletableDeferred settles, or post and do not wait. For each job, process first lets a
 * registered interceptor handle the action and runs the built-in behaviour only when the result is
 * NOT_HANDLED. Purchase, restore and web checkout can return a Deferred completion, which keeps
 * the queue blocked until that signal settles. Interceptor failures reach the job's completion as
 * ActionFailedException, while cancellation cancels the completion and ends the reading loop.
 */
package io.fenteno.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal object ActionsOrchestrator {

    /**
     * Unit of work in the queue. The reading loop settles completion in one of three ways: it
     * completes it when process returns, completes it exceptionally when process throws, or
     * cancels it when the coroutine is cancelled.
     */
    data class Job(
        val action: PLYPresentationAction,
        val properties: PresentationProperties?,
        val skipInterceptor: Boolean = false,
        val completion: CompletableDeferred<Unit> = CompletableDeferred(),
    )

    /**
     * With UNLIMITED capacity, send never suspends for lack of space, so enqueue waits only on the
     * job's completion and trySend in post never fails for capacity.
     */
    val actionQueue = Channel<Job>(Channel.UNLIMITED)


    internal suspend fun enqueue(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
        skipInterceptor: Boolean = false,
    ) {
        /**
         * The job is created here so this caller holds its completion; await rethrows whatever
         * exception process raised for this job, such as ActionFailedException.
         */
        val job = Job(action, properties, skipInterceptor)
        actionQueue.send(job)
        job.completion.await()
    }

    internal fun post(action: PLYPresentationAction, properties: PresentationProperties?) {
        // Fire and forget: the trySend result is ignored and nobody awaits the job's completion,
        // so failures of a posted action are not reported to the caller.
        actionQueue.trySend(Job(action, properties))
    }

    // Processes queued actions one after another on the main thread
    init {
        // Main.immediate avoids a redispatch when already on the main thread; the for loop
        // suspends while the channel is empty and handles jobs strictly in send order.
        fentenoScope.launch(Dispatchers.Main.immediate) {
            for (job in actionQueue) {
                try {
                    process(job)
                    job.completion.complete(Unit)
                } catch (e: CancellationException) {
                    // The completion is cancelled so an awaiting enqueue caller does not hang, and
                    // the rethrow ends this loop, so no later job is processed.
                    job.completion.cancel()
                    throw e
                } catch (t: Throwable) {
                    // Any other throwable is handed to the waiting caller and the loop moves on to
                    // the next job.
                    job.completion.completeExceptionally(t)
                }
            }
        }
    }

    @Throws(ActionFailedException::class)
    suspend fun process(job: Job) {
        val action = job.action
        val properties = job.properties
        // With skipInterceptor set, no interceptor is looked up and the built-in behaviour in
        // execute always runs.
        val result = if (job.skipInterceptor) {
            PLYInterceptResult.NOT_HANDLED
        } else {
            runInterceptor(action, properties)
        }

        when (result) {
            // The interceptor already performed the action, so only the progress indicator is
            // hidden and the outcome is recorded as if the SDK had done the work.
            PLYInterceptResult.SUCCESS -> {
                PLYPresentationViewController.hideProgress()
                recordHandledPurchaseOutcome(action)
            }
            PLYInterceptResult.FAILED -> {
                PLYPresentationViewController.hideProgress()
                // This exception propagates to the reading loop, which completes the job
                // exceptionally.
                throw ActionFailedException("Action ${action.value} failed in interceptor")
            }
            PLYInterceptResult.NOT_HANDLED -> {
                // Built-in path: a Deferred completion suspends the reading loop here, so no other
                // queued action starts until the purchase, restore or web checkout signals.
                val completion = execute(action, properties)
                if (completion is ActionCompletion.Deferred) {
                    completion.signal.await()
                }
            }
        }

        // In Observer mode, an interceptor-handled purchase or restore is followed by a
        // synchronize call, since the SDK did not process that transaction itself.
        if (result == PLYInterceptResult.SUCCESS &&
            Fenteno.runningMode == PLYRunningMode.Observer &&
            (action is PLYPresentationAction.Purchase || action is PLYPresentationAction.Restore)) {
            Fenteno.synchronize()
        }
    }

    fun recordHandledPurchaseOutcome(action: PLYPresentationAction) {
        // With no presentation shown, there is no outcome to record.
        if (PLYPresentationViewController.current == null) return

        when (action) {
            is PLYPresentationAction.Purchase -> {
                PLYPresentationViewController.updateOutcome(
                    PLYPresentationOutcome(
                        purchaseResult = PLYPurchaseResult.PURCHASED,
                        plan = action.plan
                    )
                )
            }
            PLYPresentationAction.Restore -> {
                // Restore clears any earlier outcome before it stores RESTORED, whereas Purchase
                // stores PURCHASED with its plan without clearing.
                PLYPresentationViewController.clearOutcome()
                PLYPresentationViewController.updateOutcome(
                    PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.RESTORED)
                )
            }
            else -> Unit
        }
    }

    suspend fun runInterceptor(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
    ): PLYInterceptResult {
        // When no interceptor is registered for this action, NOT_HANDLED sends process to execute.
        val interceptor = PLYPresentationViewController.getInterceptor(action)
            ?: return PLYInterceptResult.NOT_HANDLED

        val info = PLYInterceptorInfo(
            activity = PLYPresentationViewController.currentActivity,
            contentId = PLYStoreManager.contentId,
            presentation = properties?.presentation?.toPublic()
        )

        // Exceptions thrown by the interceptor are logged and turned into FAILED, which process
        // converts into ActionFailedException. Cancellation is rethrown so it is not reported as a
        // failure.
        return try {
            interceptor.invoke(info, action)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PLYLogger.e("Interceptor for ${action.value} threw exception: ${e.message}")
            PLYInterceptResult.FAILED
        }
    }

    /**
     * Executes the action on the main thread without running the interceptor.
     */
    suspend fun execute(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
    ): ActionCompletion = withContext(Dispatchers.Main) {
        // Every branch returns Immediate except purchase, restore and web checkout, which return
        // Deferred unless their precondition fails.
        when (action) {
            is PLYPresentationAction.Close -> {
                // A close reason is recorded only while a presentation is current. The close
                // itself happens either way, with selfClose(false) here and selfClose(true) for
                // CloseAll.
                if (PLYPresentationViewController.current != null) {
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(closeReason = action.closeReason)
                    )
                }
                PLYPresentationViewController.selfClose(false)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.CloseAll -> {
                if (PLYPresentationViewController.current != null) {
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(closeReason = action.closeReason)
                    )
                }
                PLYPresentationViewController.selfClose(true)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.Login -> {
                login()
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.Navigate -> {
                navigate(action.title, action.url)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.OpenPresentation -> {
                PLYPresentationViewController.notifyOpenPresentation()
                openPresentation(action.presentationId, action.flowTransition, properties)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.OpenPlacement -> {
                PLYPresentationViewController.notifyOpenPlacement()
                openPlacement(action.placementId, action.flowTransition, properties)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.PromoCode -> {
                openPromoCode()
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.OpenFlowStep -> {
                openNextFlowStep(action.flowActionId, action.isConditionalFlowAction, action.flowTransition)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.Purchase ->
                purchase(action.plan, action.offer, properties)
            is PLYPresentationAction.Restore ->
                restore(properties)
            is PLYPresentationAction.WebCheckout ->
                openWebCheckout(action.url, action.clientReferenceId, action.queryParameterKey, action.webCheckoutProvider)
        }
    }

    // Starts the intent from the current activity, or from the application context in a new task
    fun launchIntent(intent: Intent, errorInfo: String? = null) {
        // The current activity is preferred. Otherwise the application context is used, which
        // needs FLAG_ACTIVITY_NEW_TASK; assigning flags replaces any flags already set on the
        // intent. Every throwable is logged and not rethrown.
        try {
            val activity = PLYPresentationViewController.currentActivity
            if (activity != null) {
                activity.startActivity(intent)
                return
            }
            val context = PLYManager.requireContext()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        } catch (e: Throwable) {
            PLYLogger.e("Unable to open $errorInfo", e)
        }
    }

    // Login and refresh current screen
    fun login() {
        // The host app's login handler must have called userLogin first; if the user is still
        // anonymous, only an error is logged and the screen is not refreshed.
        if (Fenteno.isAnonymous()) {
            PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
        } else {
            PLYPresentationViewController.refreshScreen()
        }
    }

    // Open Url
    fun navigate(title: String?, url: Uri) {
        // The order of the checks matters. A URL containing "pdf" anywhere, in any case, is sent
        // to the PDF opener, even an http one. Any other URL starting with "http" goes to the web
        // view, and the rest, for example "tel:123", go to an ACTION_VIEW intent.
        val context = PLYPresentationViewController.currentActivity ?: PLYManager.requireContext()
        when {
            url.toString().contains("pdf", true) -> context.openPDFUrl(url.toString())
            url.toString().startsWith("http") -> openWebView(context, title, url.toString())
            else -> launchIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())), url.toString())
        }
    }

    /**
     * Forwards to the view controller; the action still reports Immediate to the queue.
     */
    fun openNextFlowStep(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        PLYPresentationViewController.onNextFlowStepRequested(actionId, isConditional, transition)
    }

    fun openPlacement(id: String, transition: PLYTransition? = null, properties: PresentationProperties?) {
        // The event is recorded before the fetch starts, so it is logged even if the fetch fails.
        PLYEventManager.newEvent(PLYEvent.PlacementOpened(id))
        PLYPresentationViewController.notifyOpenPlacement()

        // Not awaited, so the action reports Immediate and the queue moves on before the fetch
        // finishes. On Main: it resets the screen's progress view.
        fentenoScope.launch(Dispatchers.Main) {
            // The transition type value is sent as an opening hint and stays null when no
            // transition was given.
            val transitionType = transition?.type?.value // may be null
            val request = PLYPresentationRequest(
                placementId = id,
                backgroundColor = properties?.presentation?.backgroundColor(),
                closeButtonColor = properties?.presentation?.closeButtonColor(),
                baseController = properties?.presentation?.toPublic(),
                openingTransition = transitionType, // hint for transition selection
            )
            try {
                // Any result other than Loaded makes the cast throw, which the catch below handles
                // by resetting the UI and logging.
                val presentation = Fenteno.fetchAsyncPresentationInternal(request) as PLYPresentationBase.Loaded
                PLYPresentationViewController.resetToNormalState(properties) // Restore UI state once on successful fetch
                presentation.display(
                    PLYPresentationViewController.currentActivity ?: PLYManager.requireContext(),
                    transition
                )
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                // Restore UI on error to prevent frozen UI
                PLYPresentationViewController.resetToNormalState(properties)
                PLYLogger.e("Error fetching presentation for openPlacement action", throwable)
            }
        }
    }

    /**
     * Same flow as openPlacement but fetched by presentation vendor id, with no opening transition
     * hint and no resetToNormalState call on success or failure.
     */
    fun openPresentation(id: String, transition: PLYTransition?, properties: PresentationProperties?) {
        PLYEventManager.newEvent(PLYEvent.PresentationOpened(id))
        PLYPresentationViewController.notifyOpenPresentation()

        // Launched without being awaited, so the fetch and display finish after the queue has
        // moved on.
        fentenoScope.launch(Dispatchers.Main) {
            try {
                val presentation = Fenteno.fetchAsyncPresentationInternal(PLYPresentationRequest(
                    presentationVendorId = id,
                    backgroundColor = properties?.presentation?.backgroundColor(),
                    closeButtonColor = properties?.presentation?.closeButtonColor(),
                    baseController = properties?.presentation?.toPublic(),
                )) as PLYPresentationBase.Loaded
                presentation.display(
                    PLYPresentationViewController.currentActivity ?: PLYManager.requireContext(),
                    transition
                )
            } catch (e: CancellationException) {
                throw e
            } catch (throwable: Throwable) {
                PLYLogger.e("Error displaying presentation ${id}", throwable)
            }
        }
    }

    // Open promo code input in store
    fun openPromoCode() {
        // The store's promo code URL is opened with ACTION_VIEW, and launchIntent logs a failure
        // if nothing can handle it.
        launchIntent(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(PLYStoreManager.getPromoCodeUrl())
            ),
            "store for promo code"
        )
    }

    fun openWebCheckout(url: Uri, clientReferenceId: String, queryParameterKey: String, provider: PLYWebCheckoutProvider): ActionCompletion {
        // With an unsupported provider, Immediate is returned, so the queue continues without
        // waiting for a checkout.
        if (!provider.isSupported) {
            PLYLogger.log("Web checkout provider is not Stripe, cannot proceed with web checkout action", logLevel = LogLevel.ERROR)
            return ActionCompletion.Immediate
        }

        // client_reference_id is added to the URL, and if toUri returns null the unmodified url is
        // used.
        val finalUrl = url.toString()
            .toUri("client_reference_id" to clientReferenceId)
            ?: url

        // The checkout state, including the final URL, is stored before polling starts.
        PLYStoreManager.updateState(State.WebCheckoutStarted(provider.value, clientReferenceId, finalUrl.toString()))
        PLYManager.webCheckoutManager.startPolling()
        // The completion of this fresh ExecutableAction becomes the Deferred signal that process
        // awaits, so the queue stays blocked until onWebCheckout's handling completes it.
        val action = ExecutableAction(PLYPresentationAction.WebCheckout(url, clientReferenceId, queryParameterKey, provider))
        PLYPresentationViewController.onWebCheckout(action)
        return ActionCompletion.Deferred(action.completion)
    }

    // Open URL in a web view
    fun openWebView(
        context: Context,
        title: String?,
        url: String
    ) {
        try {
            // Play Store links are opened externally with ACTION_VIEW, and
            // ActivityNotFoundException falls back to the in-app web view. Titles fall back to the
            // URL host, then to an empty string.
            if (url.startsWith("https://play.google.com")) {
                try {
                    launchIntent(Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(url)
                    })
                } catch (e: ActivityNotFoundException) {
                    PLYLogger.e("No activity found to handle url: $url", e)
                    launchIntent(
                        PLYWebViewActivity.newIntent(
                            context,
                            url,
                            title
                                ?: Uri.parse(url).host ?: ""
                        ), url
                    )
                }
            } else {
                //always open internal web link with an internal web view
                val intent = if (context.isTV()) PLYTVLinkActivity.newIntent(
                    context, url, title
                        ?: Uri.parse(url).host ?: ""
                )
                else PLYWebViewActivity.newIntent(
                    context,
                    url,
                    title
                        ?: Uri.parse(url).host ?: ""
                )
                // TV devices get PLYTVLinkActivity instead of PLYWebViewActivity.
                launchIntent(intent, url)
            }
        } catch (e: ActivityNotFoundException) {
            PLYLogger.e("Unable to display $url", e)
        }
    }

    fun purchase(
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        properties: PresentationProperties?,
    ): ActionCompletion {
        // Purchases need a running mode that validates transactions. Otherwise the UI is reset so
        // the pending progress state clears, and Immediate lets the queue continue.
        if (!Fenteno.runningMode.checkCanValidateTransaction()) {
            PLYLogger.e("You are currently in ${Fenteno.runningMode.name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\nYou should do one of the following:\n- use the interceptor and handle the purchase actions\n- set Fenteno to handle transactions by using .runningMode(PLYRunningMode.Full) in Fenteno.Builder")
            PLYPresentationViewController.resetToNormalState(properties)
            return ActionCompletion.Immediate
        }
        // The wrapped action carries only the plan, while the offer goes to the controller
        // separately; the action's completion is what process awaits.
        val action = ExecutableAction(PLYPresentationAction.Purchase(plan))
        PLYPresentationViewController.purchase(plan, offer, action)
        return ActionCompletion.Deferred(action.completion)
    }

    fun restore(properties: PresentationProperties?): ActionCompletion {
        // Same guard as purchase, but it fails without logging an error.
        if (!Fenteno.runningMode.checkCanValidateTransaction()) {
            PLYPresentationViewController.resetToNormalState(properties)
            return ActionCompletion.Immediate
        }
        val action = ExecutableAction(PLYPresentationAction.Restore)
        PLYPresentationViewController.restore(action)
        return ActionCompletion.Deferred(action.completion)
    }
}
