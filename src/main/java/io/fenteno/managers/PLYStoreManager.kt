package io.fenteno.managers

import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.google.BillingRepository
import io.fenteno.managers.PLYManager.bodyOrThrow
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Owns the purchase [State] stream the screens follow. Google Play states arrive from
 * [BillingRepository.state]; a purchase to validate is sent to the backend here and ends in
 * PurchaseComplete / RestorationComplete or in a failure. Web checkout states arrive through
 * [updateState].
 */
internal object PLYStoreManager {

    // Every state is delivered, even one equal to the previous (PurchaseFailed is one object).
    private val mutableState = MutableSharedFlow<State>(replay = 1, extraBufferCapacity = 64)

    val state: SharedFlow<State> = mutableState.asSharedFlow()

    /** Told the result of a purchase: null on success, the error otherwise. */
    @Volatile
    var purchaseResultHandler: ((PLYError?) -> Unit)? = null

    /** Whether the restore running now was asked silently. */
    @Volatile
    var restoreIsSilent = false

    @Volatile
    private var currentContentId: String? = null

    /** The app's content id given with the presentation on screen. */
    val contentId: String? get() = currentContentId

    private var billingJob: Job? = null

    fun setContentId(contentId: String?) {
        currentContentId = contentId
        PLYEvent.contentId = contentId
    }

    fun updateState(state: State) {
        mutableState.tryEmit(state)
    }

    /** Follows the states of [billing] for as long as the SDK runs. */
    fun observe(billing: BillingRepository) {
        billingJob?.cancel()
        billingJob = fentenoScope.launch(Dispatchers.Main) {
            billing.state.collect { state ->
                updateState(state)
                if (state is State.ValidatePurchase) validate(billing, state)
            }
        }
    }

    /** Ends a purchase flow so the next screen starts from an empty state; reconnects billing if it dropped. */
    fun readyToPurchase() {
        updateState(State.Empty)
        Fenteno.mutableDataPurchase.value = null
        PLYManager.billing?.takeIf { !it.isReady() }?.connect()
    }

    fun getPromoCodeUrl(): String = "https://play.google.com/redeem"

    /** The first store the app declared, else Google Play once billing is connected. */
    fun getStoreType(): StoreType? =
        Fenteno.stores.firstOrNull()?.type ?: StoreType.GOOGLE_PLAY_STORE.takeIf { PLYManager.billing != null }

    /** Sends purchases to the backend in the background, with no state change; failures keep their tokens. */
    suspend fun synchronize(receipts: List<PLYPurchaseReceipt>) = receipts.forEach { receipt ->
        try {
            PLYManager.network { PLYManager.apiService.validatePurchase(receipt) }.bodyOrThrow()
            PLYManager.storage.removePendingToken(receipt.purchaseToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.w("Synchronizing ${receipt.productId} failed: ${e.message}")
            PLYManager.storage.savePendingToken(receipt.purchaseToken)
        }
    }

    /**
     * Sends a store purchase to the backend. The answer's purchases become the user's
     * subscriptions; a consumable is consumed once validated. A failed send keeps the token for
     * the next synchronization.
     */
    private suspend fun validate(billing: BillingRepository, state: State.ValidatePurchase) {
        val receipt = state.receipt
        val plan = PLYManager.products.flatMap { it.plans }
            .firstOrNull { it.storeProductId?.substringBefore(":") == receipt.productId }
        try {
            val purchases = PLYManager.network { PLYManager.apiService.validatePurchase(receipt) }.bodyOrThrow()
            PLYManager.storage.removePendingToken(receipt.purchaseToken)
            PLYManager.storage.hasPurchased = true
            // The facts of the old purchases are dropped before the answer's purchases rebuild them.
            PLYSessionManager.clearStorage()
            PLYUserSubscriptionsStorage.setActiveSubscriptions(purchases.toSubscriptionData())
            PLYUserSubscriptionsStorage.setExpiredSubscriptions(purchases.toExpiredSubscriptionData())
            if (plan?.type == DistributionType.CONSUMABLE) billing.consume(receipt.purchaseToken)
            Fenteno.mutableDataPurchase.value = null
            purchaseResultHandler?.invoke(null)
            PLYSessionManager.clearLastPurchasedActionPresentation()
            updateState(if (state.isRestoration) State.RestorationComplete(plan, restoreIsSilent) else State.PurchaseComplete(plan))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Purchase validation failed: ${e.message}", e)
            if (e is PLYError.Network) PLYManager.storage.savePendingToken(receipt.purchaseToken)
            val error = e as? PLYError ?: PLYError.ValidationFailed()
            purchaseResultHandler?.invoke(error)
            updateState(if (state.isRestoration) State.RestorationFailed(error, restoreIsSilent) else State.PurchaseFailed.apply { setError(error) })
        }
    }
}
