package io.fenteno.models

/**
 * The SDK's errors. [message] can be replaced after creation (for example with the backend's
 * explanation); the singleton errors should not be changed that way.
 */
sealed class PLYError(override var message: String?, cause: Throwable? = null) : Exception(message, cause) {
    class Unknown(cause: Throwable? = null) : PLYError(cause?.message ?: "Unknown error", cause)
    class ValidationFailed : PLYError("The purchase could not be validated")
    /** A backend call failed: [code] is the HTTP status (-1 when no answer came). */
    class Network(val code: Int, error: String? = null) : PLYError(error ?: "Network error ($code)")
    class InvalidStoreVersion(debugMessage: String?) : PLYError("The store is not available: $debugMessage")
    class RestorationFailedWithError(error: Throwable) : PLYError("Restoration failed: ${error.message}", error)
    class Application(message: String) : PLYError(message)
    object Configuration : PLYError("The SDK is not configured: a context is required")
    object PaymentCancelled : PLYError("The payment was cancelled")
    object CloudServiceNetworkConnectionFailed : PLYError("The store could not be reached")
    object CloudServicePermissionDenied : PLYError("The store refused the request")
    object CloudServiceRevoked : PLYError("The store access was revoked")
    object ProductNotFound : PLYError("The product was not found")
    object NoProductsToRestore : PLYError("There are no purchases to restore")
    object StoreProductNotAvailable : PLYError("The product is not available in the store")
    object AbsentReceipt : PLYError("No receipt was found")
    object ReceiptValidationTimeOut : PLYError("The receipt validation timed out")
}
