package io.fenteno.ext

import com.android.billingclient.api.BillingClient.BillingResponseCode
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPurchaseReceipt

/**
 * The store and purchase state. Stateful states are plain classes, so a repeated state is still a
 * new value for a StateFlow.
 */
sealed class State {
    object Disconnected : State()
    object Setup : State()
    object NotAvailable : State()
    object Empty : State()
    object AlreadyPurchased : State()
    object WebCheckoutTransmitting : State()

    class WebCheckoutStarted(val provider: String, val clientReferenceId: String, val url: String) : State()

    /** A store purchase waiting to be validated by the backend. */
    class ValidatePurchase(val receipt: PLYPurchaseReceipt, val isRestoration: Boolean = false) : State()

    class PurchaseComplete(val plan: PLYPlan? = null) : State()

    /** A purchase the store accepted without a purchase yet (e.g. a deferred plan change). */
    class PurchaseDeferred(val planVendorId: String? = null, val offerVendorId: String? = null) : State()

    /** A failed purchase; the error is set with [setError] before the state is published. */
    object PurchaseFailed : State() {
        private var lastError: PLYError = PLYError.Unknown()
        val error: PLYError get() = lastError

        fun setError(error: PLYError) {
            lastError = error
        }
    }

    /** A store error for a billing response code; [error] is its SDK error, null for OK. */
    class Error(val responseCode: Int, val message: String? = null) : State() {
        val error: PLYError? = when (responseCode) {
            BillingResponseCode.OK -> null
            BillingResponseCode.USER_CANCELED -> PLYError.PaymentCancelled
            BillingResponseCode.ITEM_UNAVAILABLE -> PLYError.ProductNotFound
            BillingResponseCode.BILLING_UNAVAILABLE -> PLYError.StoreProductNotAvailable
            else -> PLYError.Unknown().also { it.message = message ?: "Store error $responseCode" }
        }
    }

    class RestorationComplete(val plan: PLYPlan? = null, val isSilent: Boolean = false) : State()
    class RestorationFailed(val error: PLYError?, val isSilent: Boolean = false) : State()
    class RestorationNoProducts(val isSilent: Boolean = false) : State()

    /** A purchase the backend validated but could not consume. */
    class ConsumedError(val message: String?) : State()
}
