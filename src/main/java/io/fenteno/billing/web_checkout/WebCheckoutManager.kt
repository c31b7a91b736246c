/*
 * Verifies a web-checkout purchase by sending a receipt to the backend, then polling the receipt's
 * validation status until it resolves or the poll budget runs out. getClientReferenceId sends the
 * receipt and, for supported providers, prepares a lazy polling coroutine that only runs once
 * startPolling is called. Each poll waits, pauses while the app is in the background, calls
 * checkReceipt, and passes the receipt to verifyReceiptStatus on the main thread, which updates
 * store state, storage and events. pollingJob and pollingContinuation are the shared state:
 * cancelProcess clears both, and onStart resumes a parked continuation when the process returns to
 * the foreground.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.getCurrentDate
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage

import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import retrofit2.Response

/**
 * Handles web checkout receipt verification:
 *  1. Sending the web checkout receipt.
 *  2. Polling the receipt status.
 *  3. Handling errors and updating app state
 */
internal class WebCheckoutManager(
    private val apiService: PLYApiRepository,
) : PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * Overrides the scope's job with a SupervisorJob, so a failing child coroutine does not cancel
     * its siblings.
     */
    override val job = SupervisorJob()

    /**
     * Lifecycle observers must be added and removed on the main thread, so those calls are posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The lazy polling coroutine; it is replaced on each prepareReceiptPolling and nulled by
     * cancelProcess.
     */
    private var pollingJob: Job? = null
    /**
     * Holds the continuation parked while the app is in the background; onStart and cancelProcess
     * each take it with getAndSet(null), so it is resumed or cancelled at most once.
     */
    private val pollingContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)

    /**
     * Suspends until the app comes back to the foreground, cancelling the process after 20 minutes.
     */
    private suspend fun awaitForegroundIfNeeded() {
        // In the foreground, polling continues at once and no observer is registered.
        if (isAppInForeground()) {
            return
        }

        try {
            // On timeout the continuation is cancelled, so invokeOnCancellation removes the
            // observer before the catch block runs.
            withTimeout(20.minutes) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    pollingContinuation.set(continuation)
                    // The continuation is stored before the observer is added, and an observer
                    // added to an already started lifecycle receives onStart immediately. A return
                    // to the foreground just before this post still resumes the wait.
                    mainHandler.post {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(this@WebCheckoutManager)
                    }
                    continuation.invokeOnCancellation {
                        mainHandler.post {
                            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@WebCheckoutManager)
                        }
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // Cancels the whole process, including the polling coroutine that called this method.
            cancelProcess()
        }
    }

    private fun isAppInForeground(): Boolean {
        return PLYSessionManager.isApplicationVisible
    }

    /**
     * Builds the body from the last presented action; with no action every field is null except
     * contentId, which falls back to PLYEvent.contentId.
     */
    private suspend fun sendReceipt(webCheckoutProvider: PLYWebCheckoutProvider): Response<PLYReceiptResponse> {
        val action = PLYSessionManager.lastPurchasedActionPresentation

        val body = PLYWebCheckoutReceiptBody(
            action?.internalAbTestId,
            action?.internalAbTestVariantId,
            action?.internalId,
            action?.internalPlacementId,
            action?.internalCampaignId,
            action?.flow?.id,
            action?.flow?.stepId,
            action?.contentId ?: PLYEvent.contentId,
            action?.internalAudienceId
        )

        return PLYManager.network {
            apiService.verifyWebCheckout(
                webCheckoutProvider.value,
                body
            )
        }
    }

    /**
     * errorBody() is read on Dispatchers.Default because string() reads the stream. A null
     * response, or an IOException while reading, yields null.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>?): String? {
        return try {
            withContext(Dispatchers.Default) {
                response?.errorBody()?.string().also {
                    PLYLogger.d("Network Error $it")
                }
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }


    private fun prepareReceiptPolling(
        receipt: PLYReceipt,
        provider: PLYWebCheckoutProvider,
        url: String
    ) {
        // Cancels any earlier poll so that only one polling coroutine exists at a time.
        pollingJob?.cancel()

        // Coroutine Used for the Polling Mechanism
        pollingJob = launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            PLYEventManager.newEvent(
                PLYEvent.ReceiptCreated(
                    null,
                    null,
                    PLYSessionManager.lastPurchasedActionPresentation
                )
            )
            // counter is the number of seconds between polls and is read once when the coroutine
            // starts.
            var counter: Int =
                PLYManager.configuration.webCheckoutReceiptStatusPollingFrequency
            // timeout counts the polls left, not a time. For example, a frequency of 5 and a
            // timeout of 60 gives up to 60 polls with 300 s of delay, plus request time and any
            // background wait. A configured timeout of 0 skips polling and fails at once.
            var timeout: Long =
                PLYManager.configuration.webCheckoutReceiptValidationTimeout.toLong()

            // Will run until the receipt is present, a timeout is received, or the process is canceled.
            while (isActive && timeout > 0) {
                // The delay comes before the request, so the first status check happens one
                // interval after start.
                delay(TimeUnit.SECONDS.toMillis(counter.toLong()))
                // The count is decremented before the request, so the poll that brings it to 0
                // still runs.
                timeout--
                awaitForegroundIfNeeded()

                // Check the receipt status
                val result = PLYManager.network {
                    PLYManager.apiService.checkReceipt(receipt.id, provider.value)
                }
                // An unsuccessful response or a body without a receipt changes nothing, and the
                // loop simply polls again.
                withContext(Dispatchers.Main) {
                    val results = result.body()
                    if (result.isSuccessful && results != null) {
                        results.receipt?.let { receipt ->
                            verifyReceiptStatus(receipt, results.purchases, provider, url)
                        }
                    }
                }
            }

            // Case of Timeout, Failing the Receipt
            if (timeout == 0L) {
                withContext(Dispatchers.Main) {
                    PLYLogger.w("Receipt validation timeout")
                    val error = PLYError.ReceiptValidationTimeOut
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptFailed(
                            error,
                            null,
                            PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )
                    PLYStoreManager.updateState(
                        State.PurchaseFailed.apply { setError(error) }
                    )
                    PLYEventManager.newEvent(
                        PLYEvent.WebCheckoutTimedOut(
                            provider.name,
                            url,
                            "Receipt validation timeout"
                        )
                    )
                }
                // Cancels this polling coroutine itself after the failure is reported.
                cancel()
            }
        }
    }

    /**
     * Handles received receipt status, processing subscriptions, and updating internal states.
     * @param receipt The receipt object to verify
     * @param purchases Optional purchases data from receipt response
     * @param provider The web checkout provider associated with the receipt
     * @param url The web checkout URL used in the transaction
     */
    private suspend fun verifyReceiptStatus(
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse?,
        provider: PLYWebCheckoutProvider,
        url: String
    ) = withContext(Dispatchers.Main) {
        // Terminal statuses call cancelProcess to stop polling. VERIFYING and TRANSMITTING let the
        // loop continue.
        when (receipt.validationStatus) {
            PLYReceiptStatus.COMPLETED -> {
                try {
                    // Clears the pending purchase data, notifies the purchase callback with a null
                    // error, and marks the user as having purchased.
                    Fenteno.mutableDataPurchase.value = null
                    PLYStoreManager.purchaseResultHandler?.let { it(null) }
                    PLYManager.storage.hasPurchased = true
                    PLYSessionManager.clearStorage()

                    // && binds tighter than ||, so subscriptions are refetched when purchases is
                    // null or when all three lists are empty. Otherwise the returned lists are
                    // stored directly.
                    if (purchases == null ||
                        purchases.subscriptions.isEmpty() &&
                        purchases.nonConsumables.isEmpty() &&
                        purchases.expiredSubscriptions.isEmpty()
                    ) {
                        // The refetch runs as a child of this withContext block.
                        launch {
                            Fenteno.userSubscriptions(true)
                        }
                    } else {
                        val activeSubscriptions = purchases.toSubscriptionData()
                        val expiredSubscriptions = purchases.toExpiredSubscriptionData()
                        PLYUserSubscriptionsStorage.setActiveSubscriptions(activeSubscriptions)
                        PLYUserSubscriptionsStorage.setExpiredSubscriptions(expiredSubscriptions)
                    }

                    // The event is sent before the action presentation is cleared, so it still
                    // carries that action.
                    PLYEventManager.newEvent(
                        PLYEvent.ReceiptValidated(
                            null,
                            null,
                            PLYSessionManager.lastPurchasedActionPresentation
                        )
                    )

                    PLYSessionManager.lastPurchasedActionPresentation?.let { action ->
                        // Update Converted Screen Entity
                        if (action.internalId != null) {
                            PLYUserDataStorage.updateConvertedScreenEntity(
                                action.internalId!!,
                                action.internalPlacementId,
                                getCurrentDate()
                            )
                        }
                    }

                    PLYStoreManager.updateState(
                        State.PurchaseComplete()
                    )
                    // The content id and the action are cleared only after every step above has
                    // read them.
                    PLYEvent.contentId = null

                    PLYSessionManager.clearLastPurchasedActionPresentation()

                    cancelProcess()
                } catch (e: Throwable) {
                    webCheckoutFailed(provider, url)
                    cancelProcess()
                }
            }

            PLYReceiptStatus.FAILED -> {
                val error = PLYError.ValidationFailed()
                // The backend's error message replaces the default one when present.
                error.message = receipt.errorMessage ?: error.message
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptFailed(
                        error,
                        null,
                        PLYSessionManager.lastPurchasedActionPresentation
                    )
                )
                PLYSessionManager.clearLastPurchasedActionPresentation()
                PLYLogger.w("Receipt verification failed ${error.message}")
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            PLYReceiptStatus.VERIFYING -> {
                // The receipt is still being verified, so no state changes and the next poll runs.
                return@withContext
            }

            PLYReceiptStatus.TRANSMITTING -> {
                // Only the state is updated; the loop keeps polling.
                PLYStoreManager.updateState(State.WebCheckoutTransmitting)
            }

            PLYReceiptStatus.PENDING -> {
                // A PENDING receipt is treated as a failure and stops polling.
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            else -> {
                // Any other status is handled as a missing receipt.
                PLYSessionManager.clearLastPurchasedActionPresentation()
                PLYLogger.w("No receipt found")
                webCheckoutFailed(provider, url)
                cancelProcess()
            }
        }
    }

    /**
     * Updates store and event state after a web checkout failure.
     */
    private fun webCheckoutFailed(
        provider: PLYWebCheckoutProvider,
        url: String
    ) {
        // Whatever the cause, the store gets a ValidationFailed error and the event carries the
        // AbsentReceipt message.
        PLYStoreManager.updateState(
            State.PurchaseFailed.apply {
                setError(PLYError.ValidationFailed())
            }
        )

        PLYEventManager.newEvent(
            PLYEvent.WebCheckoutError(
                provider.name,
                url,
                PLYError.AbsentReceipt.message
            )
        )
    }

    /**
     * Cancels any active polling process and removes lifecycle observers.
     */
    fun cancelProcess() {
        // May be called from inside the polling coroutine, through verifyReceiptStatus or
        // awaitForegroundIfNeeded. In that case it cancels its own caller, and that coroutine's
        // next suspension point throws CancellationException.
        pollingJob?.cancel()
        pollingJob = null

        // getAndSet keeps a concurrent onStart from resuming the same continuation.
        val continuation = pollingContinuation.getAndSet(null)
        continuation?.cancel()

        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
        }
    }

    /**
     * Initializes receipt verification and polling.
     * @param provider The web checkout provider to verify against
     * @param url The web checkout URL used in the transaction
     * @return The client reference ID for the receipt
     * @throws PLYError.Network if the receipt verification fails
     */
    suspend fun getClientReferenceId(
        provider: PLYWebCheckoutProvider,
        url: String?
    ): String? {
        // A null or blank URL fails the purchase without any network call.
        if (url.isNullOrBlank()) {
            PLYStoreManager.updateState(State.PurchaseFailed.apply {
                setError(PLYError.Unknown().apply { message = "Web URL is null or blank" })
            })
            return null
        }

        val result = sendReceipt(provider)

        // The receipt id returned here is the client reference id; a successful response with no
        // receipt yields null.
        val receipt: PLYReceipt? = if (result.isSuccessful) {
            result.body()?.receipt
        } else {
            PLYLogger.d("Network Error $result")
            // The error combines the HTTP code with the formatted API error parsed from the error
            // body.
            val error = PLYError.Network(
                result.code(),
                PLYApiErrorResponse.parseError(this.getErrorMessage(result))?.format(),
            )
            PLYLogger.w("Send receipt error $error")
            // Only supported providers fail the purchase and throw; an unsupported provider
            // returns null with no state change.
            if (provider.isSupported) {
                webCheckoutFailed(provider, url)
                throw error
            }
            null
        }
        // An already completed receipt marks the purchase complete, then throws instead of
        // returning an id, so no polling is prepared.
        if(receipt?.validationStatus == PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(
                State.PurchaseComplete()
            )
            throw IllegalStateException("Web checkout receipt ${receipt.id} is already completed with (status=${receipt.validationStatus})")
        }
        val clientReferenceId = receipt?.id
        // Polling is only prepared here; the caller must call startPolling to begin it.
        if (receipt != null && provider.isSupported) {
            prepareReceiptPolling(receipt, provider, url)
        }
        return clientReferenceId
    }

    override fun onStart(owner: LifecycleOwner) {
        // Fires when the process returns to the foreground; the parked continuation is taken once
        // and resumed only if it is still active.
        pollingContinuation.getAndSet(null)?.let { continuation ->
            if (continuation.isActive) {
                continuation.resumeWith(Result.success(Unit))
            }
        }
    }

    /**
     * Starts the prepared receipt polling, if any.
     */
    fun startPolling() {
        // Does nothing if there is no job; start() also has no effect on a job that is already
        // started or cancelled.
        pollingJob?.start()
    }
}
