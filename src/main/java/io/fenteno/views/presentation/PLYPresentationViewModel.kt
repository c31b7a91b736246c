/*
 * Runs one presentation screen. It registers as a listener on PLYPresentationViewController and
 * turns each callback into a PresentationViewState emitted on `state`. It also watches
 * Fenteno.purchaseState and maps each result to alerts, events and progress resets. All coroutines
 * run on the main dispatcher under one SupervisorJob, so one failing child does not cancel the
 * others. The caller sets the three public properties after construction and must call destroy,
 * which cancels that job and unregisters the listener.
 */
package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import io.fenteno.common.getActivity
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.PLYPresentationViewProperties
import io.fenteno.ext.PLYProductViewResult
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYInternalPresentation
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The context is used in three places: it finds the hosting activity, it formats the renewal date,
 * and its application context is handed to PLYManager during configuration.
 */
internal class PLYPresentationViewModel(
    private val context: Context
) : PLYPresentationViewController.Listener, CoroutineScope {

    // Coroutines
    private val job = SupervisorJob()

    /**
     * The getter builds Main + job on each access, so every launch made here is cancelled by
     * job.cancel() in destroy, including the endless purchase-state collection.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job // to run code in Main(UI) Thread

    /**
     * destroy reads this to pick which cached presentations to evict, and properties() returns it
     * to the controller.
     */
    var properties: PresentationProperties? = null
    var presentation: PLYInternalPresentation? = null
    /**
     * getPresentation passes this on, and its presentationId decides whether purchase-state
     * changes belong to this screen.
     */
    var viewProperties: PLYPresentationViewProperties? = null

    /**
     * This uses the default SharedFlow settings, with no replay and no buffer. Each emit suspends
     * until every current collector has taken the value, and a value emitted while nothing
     * collects is lost.
     */
    private val _state = MutableSharedFlow<PresentationViewState>()
    val state: SharedFlow<PresentationViewState> = _state.asSharedFlow()

    init {
        // This registration is undone only by removeListener in destroy.
        PLYPresentationViewController.addListener(this)

        launch {
            // Reset the purchase state, then wait before observing purchase state changes
            PLYStoreManager.updateState(State.Empty)

            // Collection starts only after this one-second pause, so the Empty state set just
            // above is handled, if at all, after the wait.
            delay(1000)

            // collect does not return, so this coroutine lives until the job is cancelled.
            Fenteno.purchaseState.collect { onPurchaseStateChanged(it) }
        }
    }

    suspend fun getPresentation(
        template: String? = null,
        displayMode: PLYPresentationDisplayMode
    ): PLYInternalPresentation? {
        // Only PLYError is caught; any other exception reaches the caller. On failure the view
        // first gets LoadFailure, then an error alert with an empty callback, and the result is
        // null.
        return try {
            PLYPresentationManager.getPresentation(viewProperties, displayMode, template)
        } catch (error: PLYError) {
            _state.emit(PresentationViewState.LoadFailure)
            PLYLogger.e("Error fetching presentation ${error.message}", error)
            _state.emit(
                PresentationViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(error),
                    { }
                )
            )
            null
        }
    }

    private suspend fun onPurchaseStateChanged(state: State) {
        val presentationVendorId = PLYPresentationViewController.current?.presentation?.vendorId
        // This filters out purchase results for other screens. If both IDs are null they compare
        // equal and the state is still handled; a vendorId of "a" against a presentationId of "b"
        // ignores the state.
        if (presentationVendorId != viewProperties?.presentationId) return

        when (state) {
            is State.PurchaseComplete -> {
                PLYPresentationViewController.setPurchaseResult(PLYProductViewResult.PURCHASED)
                PLYPresentationViewController.planToBuy = state.plan
                // When a vendor user ID is stored the plain success alert is shown; otherwise the
                // unauthentified variant is shown.
                val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppSuccess
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified
                }

                _state.emit(
                    PresentationViewState.DisplayAlert(
                        alertMessage,
                        { }
                    )
                )
            }
            is State.PurchaseDeferred -> {
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptValidated(
                        state.planVendorId,
                        state.offerVendorId
                    )
                )

                // A deferred purchase looks up the product whose plans include planToBuy, then a
                // stored subscription on one of that product's plans. If any step finds nothing,
                // the renewal date is null and the alert is still shown.
                val product = PLYManager.storage.products.firstOrNull { product ->
                    product.plans.any { it.id == PLYPresentationViewController.planToBuy?.id }
                }

                val subscription = product?.let {
                    PLYManager.storage.subscriptions.firstOrNull { subscriptionUser ->
                        product.plans.map { plan -> plan.id }.contains(subscriptionUser.plan.id)
                    }
                }

                val formattedRenewalDate = subscription?.data?.getFormattedRenewalDate(context)

                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppOptionChangedSuccess(
                            formattedRenewalDate
                        ),
                        { }
                    )
                )

                // Here progress is reset only when no uiListener is set. The Error and
                // AlreadyPurchased branches always reset it.
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.RestorationComplete -> {
                PLYPresentationViewController.setPurchaseResult(PLYProductViewResult.RESTORED)
                PLYPresentationViewController.planToBuy = state.plan
                // A silent restoration still records RESTORED and the plan, but shows no alert.
                if (state.isSilent) return

                val alertMessage = if (PLYManager.storage.vendorUserId != null) {
                    PLYAlertMessage.InAppRestorationSuccess
                } else {
                    PLYAlertMessage.InAppSuccessUnauthentified
                }

                _state.emit(
                    PresentationViewState.DisplayAlert(alertMessage, { })
                )
            }
            is State.Error -> {
                // A cancelled payment and these cloud service errors produce no alert. A null
                // error produces none either, and a missing product gets its alert below.
                if (state.error != null &&
                    state.error != PLYError.PaymentCancelled &&
                    state.error != PLYError.ProductNotFound &&
                    state.error != PLYError.CloudServiceNetworkConnectionFailed &&
                    state.error != PLYError.CloudServicePermissionDenied &&
                    state.error != PLYError.CloudServiceRevoked) {
                    _state.emit(
                        PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error))
                    )
                }
                // A cancelled payment shows no alert and only logs a PurchaseCancelled event.
                if (state.error == PLYError.PaymentCancelled) {
                    PLYEventManager.newEvent(PLYEvent.PurchaseCancelled())
                }

                // ProductNotFound is left out of the general check above, so it gets exactly one
                // alert, from here.
                if (state.error == PLYError.ProductNotFound) {
                    _state.emit(
                        PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error))
                    )
                }

                hideProgress()
            }
            is State.ConsumedError -> {
                // A consumed error is shown as a ValidationFailed error that carries the state's
                // message.
                val error = PLYError.ValidationFailed().also { it.message = state.message }
                _state.emit(PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(error)))

                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.AlreadyPurchased -> {
                hideProgress()
            }
            is State.RestorationFailed -> {
                // A silent failure returns before the alert and also before any progress reset.
                if (state.isSilent) return
                _state.emit(
                    PresentationViewState.DisplayAlert(PLYAlertMessage.InAppRestorationError(state.error))
                )
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.RestorationNoProducts -> {
                if (state.isSilent) return
                _state.emit(
                    PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(PLYError.NoProductsToRestore))
                )
                if (Fenteno.uiListener == null) hideProgress()
            }
            is State.PurchaseFailed -> {
                // An unavailable store product also logs a fetch-failed event before the usual
                // error alert.
                if (state.error == PLYError.StoreProductNotAvailable) {
                    PLYEventManager.newEvent(PLYEvent.StoreProductFetchFailed(PLYError.StoreProductNotAvailable.message))
                }
                _state.emit(
                    PresentationViewState.DisplayAlert(PLYAlertMessage.InAppError(state.error))
                )
                if (Fenteno.uiListener == null) hideProgress()
            }
            else -> {}
        }
    }

    // ---------------------------------
    // ----- Presentation listener -----
    // ---------------------------------
    override fun onPurchase(plan: PLYPlan, offer: PLYPromoOffer?) {
        // In preview mode the purchase is refused and the progress state is cleared, so the view
        // does not stay busy.
        if (PLYPresentationViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }

        launch {
            _state.emit(PresentationViewState.Purchase(plan, offer))
        }
    }

    override fun onOpenWebView(title: String?, url: String) {
        launch {
            _state.emit(PresentationViewState.OpenWebView(title, url))
        }
    }

    override fun onOpenPdfFile(title: String?, url: String) {
        launch {
            _state.emit(PresentationViewState.OpenPDF(title, url))
        }
    }

    override fun onRestore() {
        // The same preview guard applies to restores. Otherwise RestoreStarted is logged before
        // the restore is started.
        if (PLYPresentationViewController.current?.presentation?.preview == true) {
            PLYLogger.e("You cannot make purchases in preview mode")
            hideProgress()
            return
        }
        PLYEventManager.newEvent(PLYEvent.RestoreStarted())
        PLYManager.restorePurchases(false)
    }

    override fun onOpenPromoCode() {
        launch {
            _state.emit(PresentationViewState.OpenPromoCode)
        }
    }

    override fun onRefresh() {
        launch {
            _state.emit(PresentationViewState.RefreshPresentation)
        }
    }

    override fun selfClose() {
        launch {
            // readyToPurchase is awaited before SelfClose is emitted, so the store manager is
            // updated before the view reacts.
            PLYStoreManager.readyToPurchase()
            _state.emit(PresentationViewState.SelfClose)
        }
    }

    // ----------------------------
    // ----- View action -----
    // ----------------------------
    override fun hideProgress() {
        // Every progress reset in this class, including the ones in purchase-state handling, goes
        // through this controller call.
        PLYPresentationViewController.resetToNormalState()
    }

    override fun onOpenPresentation(id: String?) {
        launch {
            _state.emit(PresentationViewState.OpenPresentation(id))
        }
    }

    override fun onOpenPlacement(id: String?) {
        launch {
            _state.emit(PresentationViewState.OpenPlacement(id))
        }
    }

    override fun onOpenExternalDeepLink(url: String) {
        launch {
            _state.emit(PresentationViewState.OpenExternalDeepLink(url))
        }
    }

    override fun restoreState() {
        launch {
            _state.emit(PresentationViewState.RestoreState)
        }
    }

    override fun onDisplayError(alertMessage: PLYAlertMessage) {
        launch {
            _state.emit(PresentationViewState.DisplayAlert(alertMessage))
        }
    }

    override fun onContainersLoaded() {
        // Wait briefly off the main thread, then continue on the main thread
        launch(Dispatchers.IO) {
            // The fixed 100 ms wait delays ContainersLoaded; the emit itself is switched back to
            // the main dispatcher.
            delay(100)
            withContext(Dispatchers.Main) { _state.emit(PresentationViewState.ContainersLoaded) }
        }
    }

    override fun onDefaultPlanLabelDisplayed() {
        launch {
            _state.emit(PresentationViewState.DefaultPlanLoaded)
        }
    }

    /**
     * This returns null when the context is not tied to an activity, and preparePurchase treats
     * that as a cancellation.
     */
    override fun getActivity(): Activity? = context.getActivity()

    override fun presentation(): PLYInternalPresentation? = presentation

    override fun properties(): PresentationProperties? = properties

    /**
     * The returned Job runs on the main dispatcher. When the activity is null, onCancelled runs
     * and no purchase is attempted.
     */
    internal fun preparePurchase(
        activity: Activity?,
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        onCancelled: (() -> Unit)? = null
    ) = launch {
        if (activity == null) {
            onCancelled?.invoke()
            return@launch
        }
        purchase(activity, plan, offer)
    }

    internal fun purchase(
        activity: Activity,
        plan: PLYPlan,
        offer: PLYPromoOffer? = null,
    ) {
        // planToBuy is stored before the purchase starts so that the PurchaseDeferred branch can
        // find the product and subscription for it.
        PLYPresentationViewController.planToBuy = plan
        PLYManager.purchase(
            activity,
            plan,
            offer
        )
    }

    /**
     * This returns true only when an API key is set and PLYManager is configured, configuring it
     * once if needed. Each failure emits LoadFailure, logs, shows an alert and returns false.
     */
    suspend fun verifyConfiguration(): Boolean {
        if (Fenteno.apiKey.isNullOrBlank()) {
            // Even when the key is missing, the manager is given the application context if it has
            // none yet.
            if (!PLYManager.isInitialized()) PLYManager.setContext(context.applicationContext)
            _state.emit(PresentationViewState.LoadFailure)
            PLYLogger.e("SDK configuration failed : API Key not set")
            _state.emit(
                PresentationViewState.DisplayAlert(
                    PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : API Key not set")),
                    { }
                )
            )
            return false
        }
        // isConfigured returns a pair: first says whether configuration is complete and second
        // names what was missing, which goes into the message. A single configure attempt is made
        // before checking again.
        if (!PLYManager.isConfigured().first) {
            PLYManager.setContext(context.applicationContext)
            PLYManager.configure()
            if (!PLYManager.isConfigured().first) {
                _state.emit(PresentationViewState.LoadFailure)
                PLYLogger.e("SDK configuration failed : ${PLYManager.isConfigured().second} not found")
                _state.emit(
                    PresentationViewState.DisplayAlert(
                        PLYAlertMessage.InAppError(PLYError.Application("SDK configuration failed : ${PLYManager.isConfigured().second} not found")),
                        { }
                    )
                )
                return false
            }
        }
        return true
    }

    fun destroy() {
        // Only the current listener cleans up the presentation; any other only stops
        if (!PLYPresentationViewController.isCurrent(this)) {
            job.cancel()
            PLYPresentationViewController.removeListener(this)
            return
        }

        // Only cached entries whose vendorId and placementId both match this screen's presentation
        // are removed. If properties is null, entries with null IDs are the ones that match.
        PLYPresentationManager.cachedPresentations.removeAll {
            it.vendorId == properties?.presentation?.vendorId && it.placementId == properties?.presentation?.placementId
        }

        PLYEventManager.newEvent(PLYEvent.PresentationClosed())

        // The controller's current presentation is torn down before the job is cancelled and the
        // listener is removed.
        PLYPresentationViewController.current?.onDestroy()
        job.cancel()
        PLYPresentationViewController.removeListener(this)
    }
}
