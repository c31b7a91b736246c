/*
 * Puts a loaded presentation on screen, either as an embeddable view or by launching the flow
 * activity. buildView merges settings from an optional override, the presentation's own request
 * and the presentation's fields, registers the result with PLYPresentationManager, and hands the
 * request to a PLYPresentationView through a bundle. displayFlow cannot parcel the app's
 * callbacks, so it first installs dismiss and presented closures on the shared PLYFlowManager and
 * then starts PLYFlowActivity with a stripped copy. Both paths report progress through
 * presentation.emitState as Displayed, Error or Dismissed.
 */
package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.os.bundleOf
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.withFallback

/**
 * Has no fields of its own; the state it writes lives in PLYFlowManager, PLYStoreManager and the
 * presentation itself.
 */
internal object PLYPresentationDisplayController {

    /**
     * Builds a PLYPresentationView from a loaded presentation
     */
    fun buildView(
        presentation: PLYPresentationBase.Loaded,
        context: Context,
        displayMode: PLYPresentationDisplayMode,
        requestOverride: PLYPresentationRequest? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
    ): PLYPresentationView? {
        val request = presentation.request
        // Most settings resolve in the order override, then the presentation's request, then the
        // presentation's own field. For example, an override with no placementId and a request
        // placement of "home" gives "home".
        val placementId = requestOverride?.placementId ?: request?.placementId ?: presentation.placementId
        val presentationId = requestOverride?.presentationId ?: request?.presentationId ?: presentation.screenId
        val flowId = requestOverride?.flowId ?: request?.flowId ?: presentation.flow?.vendorId
        val contentId = requestOverride?.contentId ?: request?.contentId ?: presentation.contentId
        val displayCloseButton = presentation.displayCloseButton
        val displayBackButton = presentation.displayBackButton
        // Here the presentation's own handler comes before its request's handler, unlike the other
        // settings.
        val onCloseRequested = requestOverride?.onCloseRequested ?: presentation.onCloseRequested ?: presentation.request?.onCloseRequested
        val onLoaded = requestOverride?.onLoaded ?: request?.onLoaded
        // Taken only from the presentation; it is called from the onLoaded wrapper below, not
        // directly by the view.
        val onPresented = presentation.onPresented
        // Emits the dismissed state, then forwards the outcome to the caller or the default handler
        val dismissCallback: (PLYPresentationOutcome) -> Unit = { outcome ->
            val dismissedOutcome = outcome.copy(presentation = presentation)
            presentation.emitState(
                PLYPresentationState.Dismissed(dismissedOutcome)
            )
            val dismissHandler = callback ?: PLYPresentationViewController.getDefaultCallbackDismissHandler()
            dismissHandler?.invoke(dismissedOutcome)
        }
        // A user colour is formatted as eight upper-case hex digits, alpha first: 0xFF112233 gives
        // "#FF112233". It beats the request's string but loses to an override.
        val backgroundColor = requestOverride?.backgroundColor ?: presentation.userBackgroundColor?.let { String.format("#%08X", it) }
            ?: request?.backgroundColor
            ?: presentation.backgroundColor
        // There is no presentation-level fallback, so the progress colour may stay null.
        val progressColor = requestOverride?.progressColor ?: presentation.userProgressColor?.let { String.format("#%08X", it) } ?: request?.progressColor
        // Defaults to FETCH_CONTROLLER; displayFlow always forces FETCH_DISPLAY instead.
        val displayMethod = requestOverride?.displayMethod ?: request?.displayMethod ?: PresentationDisplayMethod.FETCH_CONTROLLER
        val previousPresentation = requestOverride?.previousPresentation ?: request?.previousPresentation
        val queryOptions = requestOverride?.queryOptions ?: request?.queryOptions ?: emptyMap()
        val isConditionalFlowAction = requestOverride?.isConditionalFlowAction ?: request?.isConditionalFlowAction ?: false
        val flowActionId = requestOverride?.flowActionId ?: request?.flowActionId
        val flow = requestOverride?.flow ?: request?.flow ?: presentation.flow
        val productId = requestOverride?.productId ?: request?.productId
        val planId = requestOverride?.planId ?: request?.planId
        // The caller's onLoaded runs first in the wrapper, and state emission and onPresented come
        // after it.
        val presentationRequest = PLYPresentationRequest(
            placementId = placementId,
            presentationId = presentationId,
            productId = productId,
            planId = planId,
            contentId = contentId,
            displayCloseButton = displayCloseButton,
            displayBackButton = displayBackButton,
            onCloseRequested = onCloseRequested,
            onLoaded = { isLoaded: Boolean ->
                onLoaded?.invoke(isLoaded)
                if (isLoaded) {
                    presentation.emitState(PLYPresentationState.Displayed)
                    onPresented?.invoke(presentation, null)
                } else {
                    // A failed load has no cause available here, so a generic
                    // IllegalStateException is reported and onPresented receives a null
                    // presentation.
                    val error = PLYError.Unknown(IllegalStateException("Failed to load presentation"))
                    presentation.emitState(PLYPresentationState.Error(error))
                    onPresented?.invoke(null, error)
                }
            },
            backgroundColor = backgroundColor,
            progressColor = progressColor,
            flowId = flowId,
            flow = flow,
            flowActionId = flowActionId,
            isConditionalFlowAction = isConditionalFlowAction,
            displayMethod = displayMethod,
            queryOptions = queryOptions,
            previousPresentation = previousPresentation,
        )

        // Only NORMAL and FALLBACK presentations produce a view. Every other type ends in the
        // error branch.
        return when (presentation.type) {
            PLYPresentationType.NORMAL, PLYPresentationType.FALLBACK -> {
                // Forces the ids to those of the presentation actually loaded. If an override asks
                // for presentationId "B" but screenId is "A", the view gets "A", along with the
                // loaded requestId.
                val safeRequest = presentationRequest.copy(
                    placementId = presentation.placementId,
                    presentationId = presentation.screenId,
                    requestId = presentation.requestId,
                )
                // This is assigned as a property after copy rather than passed to it.
                safeRequest.cachedPresentationId = presentation.screenId

                // The content id is set globally before the view is built; a null contentId is
                // passed through unchanged.
                PLYStoreManager.setContentId(safeRequest.contentId)

                // The dismiss callback goes to the manager rather than into the bundle, which
                // carries only the request and the mode name.
                PLYPresentationManager.configureNewPresentation(safeRequest, false, dismissCallback)

                // The display mode travels as its enum name string.
                PLYPresentationView(
                    context,
                    bundleOf(
                        "request" to safeRequest,
                        "displayMode" to displayMode.name,
                    ),
                )
            }
            else -> {
                // This branch logs, emits Error and returns null without building a view.
                PLYLogger.w("buildView: presentation type ${presentation.type} cannot be embedded as a view; no view will be created")
                val error = PLYError.Unknown(
                    IllegalStateException("Presentation of type ${presentation.type} cannot be embedded as a view"),
                )
                presentation.emitState(PLYPresentationState.Error(error))
                // Only an explicit callback hears about this error; the default dismiss handler is
                // not consulted here, unlike in dismissCallback.
                callback?.invoke(
                    PLYPresentationOutcome(presentation, null, null, error = error)
                )
                null
            }
        }
    }

    /**
     * Returns false only when no context can be found. A true result means the activity start was
     * requested; the actual display is reported later through presentedCallback.
     */
    fun displayFlow(
        presentation: PLYPresentationBase.Loaded,
        context: Context?,
        resolvedRequest: PLYPresentationRequest,
        transition: PLYTransition? = null
    ): Boolean {
        // With no transition, the presentation's own display mode is used unchanged.
        val presentationDisplayMode = transition?.withFallback(presentation.displayMode) ?: presentation.displayMode

        // Falls back to PLYManager.safeContext when the caller passes no context.
        val windowContext = context ?: PLYManager.safeContext
        if (windowContext == null) {
            PLYLogger.e("Cannot display presentation: no context available")
            return false
        }

        val onCloseRequested = presentation.onCloseRequested
        val displayCloseButton = presentation.displayCloseButton
        val displayBackButton = presentation.displayBackButton

        // closeCallback is one shared slot, so each call replaces it. The three branches decide
        // what becomes of the previous occupant.
        val existingCallback = PLYFlowManager.closeCallback
        when {
            // Trace: A, which has onDismissed, is showing, and B arrives without one. On close, B
            // is marked Dismissed, then A's closure tags the outcome with A, emits A's Dismissed
            // and runs A.onDismissed.
            existingCallback != null && presentation.onDismissed == null -> {
                // New presentation has no onDismissed: keep the existing callback so that
                // the older presentation's onDismissed still fires.
                PLYLogger.d("displayFlow: keeping existing closeCallback — new presentation has no onDismissed")
                PLYFlowManager.closeCallback = { outcome ->
                    presentation.emitState(
                        PLYPresentationState.Dismissed(
                            outcome.copy(presentation = presentation)
                        )
                    )
                    existingCallback.invoke(outcome)
                }
            }
            // The previous closure is dropped here, so the older presentation gets no Dismissed
            // state and its onDismissed never runs.
            existingCallback != null -> {
                // Both have dismiss callbacks — the new one overrides the previous one.
                PLYLogger.w("A presentation is already being displayed. The new presentation's callback will override the previous one's.")
                PLYFlowManager.closeCallback = { outcome ->
                    val dismissedOutcome = outcome.copy(presentation = presentation)
                    presentation.emitState(
                        PLYPresentationState.Dismissed(dismissedOutcome)
                    )
                    val dismissHandler = presentation.onDismissed ?: PLYPresentationViewController.getDefaultCallbackDismissHandler()
                    dismissHandler?.invoke(dismissedOutcome)
                }
            }
            else -> {
                // With no earlier callback, the body is the same as the override branch; the two
                // branches differ only in logging.
                PLYFlowManager.closeCallback = { outcome ->
                    val dismissedOutcome = outcome.copy(presentation = presentation)
                    presentation.emitState(
                        PLYPresentationState.Dismissed(dismissedOutcome)
                    )
                    val dismissHandler = presentation.onDismissed ?: PLYPresentationViewController.getDefaultCallbackDismissHandler()
                    dismissHandler?.invoke(dismissedOutcome)
                }
            }
        }
        // If both presented and error are null, no state is emitted but onPresented is still called.
        PLYFlowManager.presentedCallback = { presented, error ->
            if (error == null && presented != null) {
                // Displayed is emitted only when something was presented and no error came back.
                presentation.emitState(PLYPresentationState.Displayed)
            } else if (error != null) {
                // An error wins even if presented is non-null.
                presentation.emitState(PLYPresentationState.Error(error))
            }
            // presented is the activity's copy of this presentation: the app is handed its own instance.
            presentation.onPresented?.invoke(presented?.let { presentation }, error)
        }

        // The presentation's buttons and user colours override the resolved request. Its
        // onCloseRequested wins only when it is non-null, and displayModeOverride takes the
        // effective mode's type value when there is one.
        val request: PLYPresentationRequest = resolvedRequest.copy(
            displayCloseButton = displayCloseButton,
            displayBackButton = displayBackButton,
            onCloseRequested = onCloseRequested ?: resolvedRequest.onCloseRequested,
            backgroundColor = presentation.userBackgroundColor?.let { String.format("#%08X", it) } ?: resolvedRequest.backgroundColor,
            progressColor = presentation.userProgressColor?.let { String.format("#%08X", it) } ?: resolvedRequest.progressColor,
            displayMethod = PresentationDisplayMethod.FETCH_DISPLAY,
            displayModeOverride = presentationDisplayMode?.type?.value ?: resolvedRequest.displayModeOverride
        )

        // The closures above capture the original presentation, which keeps its callbacks; only
        // the copy passed to the activity is stripped.
        val intent = PLYFlowActivity.newIntent(
            windowContext,
            // Without the app's callbacks, as parcelling leaves it: it reports through PLYFlowManager.
            presentation = presentation.copy(request = request).apply { onPresented = null; onDismissed = null },
            presentationDisplayMode = presentationDisplayMode
        )
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context
        // such as the application context.
        if (windowContext !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        windowContext.startActivity(intent)

        return true
    }
}
