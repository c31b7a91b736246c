package io.fenteno.common

import android.net.Uri
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.internal.presentation.models.Action
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.concurrent.CancellationException

/** Runs [run] on each action in order; a failed action stops the ones after it. */
internal suspend fun List<Action>.executeActions(run: suspend (Action) -> Unit) {
    for (action in this) {
        try {
            run(action)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Action ${action.type?.name} failed; the actions after it are skipped", e)
            return
        }
    }
}

/** Queues this action on [ActionsOrchestrator] and suspends until it has run; throws if it failed. */
internal suspend fun Action.start() {
    val action = toPresentationAction() ?: throw ActionFailedException("Action ${type?.name} lacks a value it needs")
    ActionsOrchestrator.enqueue(action, null)
}

/** The executable form of this action, or null when a value it needs is missing. */
internal suspend fun Action.toPresentationAction(): PLYPresentationAction? = when (type) {
    ActionType.close -> PLYPresentationAction.Close(PLYCloseReason.BUTTON)
    ActionType.close_all -> PLYPresentationAction.CloseAll(PLYCloseReason.BUTTON)
    ActionType.login -> PLYPresentationAction.Login
    ActionType.promo_code -> PLYPresentationAction.PromoCode
    ActionType.restore -> PLYPresentationAction.Restore
    ActionType.navigate -> url?.let { PLYPresentationAction.Navigate(Uri.parse(it), title) }
    ActionType.open_presentation -> presentationVendorId?.let { PLYPresentationAction.OpenPresentation(it, transition) }
    ActionType.open_placement -> placementVendorId?.let { PLYPresentationAction.OpenPlacement(it, transition) }
    ActionType.open_flow_step -> actionId?.let { PLYPresentationAction.OpenFlowStep(it, transition, conditional) }
    ActionType.purchase -> planVendorId?.let { Fenteno.plan(it) }?.let { plan ->
        PLYPresentationAction.Purchase(plan, offer = offerVendorId?.let { plan.getPromoOffer(it) })
    }
    ActionType.web_checkout -> url?.let { url ->
        // The backend's receipt id is the reference the provider sends back with the payment.
        val provider = PLYWebCheckoutProvider.fromString(webCheckoutProvider)
        // The receipt is attributed to the screen on top, as PLYManager.purchase does for a store purchase.
        PLYSessionManager.lastPurchasedActionPresentation = PLYPresentationViewController.current?.properties?.presentation?.toPublic()
        PLYManager.webCheckoutManager.getClientReferenceId(provider, url)?.let {
            PLYPresentationAction.WebCheckout(Uri.parse(url), it, webCheckoutQueryParameter ?: "client_reference_id", provider)
        }
    }
    null -> null
}
