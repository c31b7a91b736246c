/*
 * Lists the one-shot events the view model sends to its view: load failures, alerts, purchases,
 * reloads and closes, plus navigation requests and loading signals. PLYPresentationView acts on
 * LoadFailure, DisplayAlert, Purchase, RefreshPresentation and SelfClose, and ignores every other
 * case.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/** One-shot UI events that [PLYPresentationViewModel] emits to its [PLYPresentationView]. */
internal sealed class PresentationViewState {
    object LoadFailure : PresentationViewState()
    /**
     * onDismiss defaults to a no-op; the view calls it first when the alert closes.
     */
    data class DisplayAlert(val alertMessage: PLYAlertMessage, val onDismiss: () -> Unit = {}) : PresentationViewState()
    data class Purchase(val plan: PLYPlan, val offer: PLYPromoOffer?) : PresentationViewState()
    data class OpenWebView(val title: String?, val url: String) : PresentationViewState()
    data class OpenPDF(val title: String?, val url: String) : PresentationViewState()
    object OpenPromoCode : PresentationViewState()
    object RefreshPresentation : PresentationViewState()
    object SelfClose : PresentationViewState()
    data class OpenPresentation(val id: String?) : PresentationViewState()
    data class OpenPlacement(val id: String?) : PresentationViewState()
    data class OpenExternalDeepLink(val url: String) : PresentationViewState()
    object RestoreState : PresentationViewState()
    object ContainersLoaded : PresentationViewState()
    object DefaultPlanLoaded : PresentationViewState()
}
