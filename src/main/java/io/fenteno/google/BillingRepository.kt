/*
 * Wraps the Google Play BillingClient and reports every connection, purchase and restore outcome
 * as a State value on one shared StateFlow. connect() builds the client and starts the connection,
 * and onBillingSetupFinished answers by publishing Setup and calling the optional BillingListener.
 * launchBillingFlow opens the Play purchase sheet, and its result comes back later through
 * onPurchasesUpdated, which turns each purchase into a ValidatePurchase state. restore and
 * synchronizePurchases query owned purchases on the IO dispatcher and switch to Main before
 * touching state. billingClient is lateinit, so connect() must run before any method that reads it
 * except disconnect and isReady.
 */
package io.fenteno.google

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.queryPurchasesAsync
import io.fenteno.R
import io.fenteno.common.plyString
import io.fenteno.common.sha256
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYPurchaseReceipt
import io.fenteno.models.PricingInfo
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.math.pow

/**
 * The repository is its own PurchasesUpdatedListener and BillingClientStateListener, so the same
 * instance is handed to the client builder and to startConnection. As a CoroutineScope, everything
 * it launches runs on Main by default and is a child of job.
 */
class BillingRepository(private val context: Context) : PurchasesUpdatedListener, BillingClientStateListener, CoroutineScope {

    /**
     * Connection callbacks. onSetup follows a successful setup, onBillingNotAvailable follows
     * BILLING_UNAVAILABLE, and onDisconnected follows a service disconnect, after which the
     * listener is dropped.
     */
    interface BillingListener {
        fun onDisconnected()
        fun onSetup()
        fun onBillingNotAvailable(error: PLYError)
    }

    /**
     * A getter rather than a stored value, so job is read at call time and is already initialized
     * even though it is declared below.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Parent of every coroutine started through this scope, including the jobs returned by restore
     * and synchronizePurchases.
     */
    private val job = Job()

    /**
     * Assigned only in connect(). Reading it earlier throws UninitializedPropertyAccessException,
     * which is why disconnect and isReady check isInitialized first.
     */
    private lateinit var billingClient: BillingClient

    private var listener: BillingListener? = null

    /**
     * Starts as Disconnected. StateFlow does not re-emit a value equal to the current one, so two
     * AlreadyPurchased results in a row reach collectors once.
     */
    private val mutableState: MutableStateFlow<State> = MutableStateFlow(State.Disconnected)

    val state: StateFlow<State>
        get() = mutableState.asStateFlow()

    /**
     * A null argument keeps the previously stored listener. When the client is already ready,
     * nothing else happens and onSetup is not called again. Otherwise a new client replaces any
     * earlier one, and the outcome arrives in onBillingSetupFinished.
     */
    fun connect(billingListener: BillingListener? = null) {
        billingListener?.let {
            this.listener = billingListener
        }
        if (!isReady()) {
            billingClient = instantiateBillingClient()
            billingClient.startConnection(this)
        }
    }

    /**
     * The listener is cleared before the connection ends, so onDisconnected is not sent to it from
     * here. The isInitialized guard makes calling this before connect() harmless.
     */
    fun disconnect() {
        PLYLogger.d("[GooglePlay] Store is disconnected")
        listener = null
        mutableState.value = State.Disconnected
        if (this::billingClient.isInitialized) {
            billingClient.endConnection()
        }
    }

    fun removeListener() {
        listener = null
    }

    /**
     * Lets outside code replace the current state. Collectors treat it like any transition made
     * inside this class.
     */
    fun updateState(newState: State) {
        mutableState.value = newState
    }

    /**
     * Only starts the flow. The purchase result is delivered later to onPurchasesUpdated, and the
     * BillingResult returned by launchBillingFlow is not inspected here.
     */
    fun launchBillingFlow(purchaseParams: PurchaseParameters) {
        // Activity reference is passed with the "purchaseParams"
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(purchaseParams.productDetails).apply {
                    // The offer token is set only when an offer was chosen. Without one, the
                    // builder receives just the ProductDetails.
                    purchaseParams.offer?.let {
                        setOfferToken(it.offerToken)
                    }
                }
                .build(),
        )


        // The account id sent to Play is the SHA-256 of the anonymous user id, never the raw id.
        val billingFlowParamsBuilder = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(
                productDetailsParamsList,
            )
            .setObfuscatedAccountId(Fenteno.anonymousUserId.sha256())

        // A hashed profile id is added only for a non-null, non-empty vendor user id. An empty
        // string is skipped.
        PLYManager.storage.vendorUserId?.let { vendorUserId ->
            if (vendorUserId.isNotEmpty()) {
                billingFlowParamsBuilder.setObfuscatedProfileId(vendorUserId.sha256())
            }
        }

        // A plan change needs both previousPurchase and previousPurchaseToken to be non-null.
        // previousPurchase is only checked for presence, and the token alone is sent as the old
        // purchase.
        purchaseParams.previousPurchase?.let {
            purchaseParams.previousPurchaseToken?.let { purchaseToken ->
                val updateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(purchaseToken)


                // Maps the app's policy to the Play proration mode. A null policy falls back to
                // IMMEDIATE_WITH_TIME_PRORATION, so a plan change always carries a mode.
                val prorationMode = when (purchaseParams.prorationMode) {
                    PLYPlanUpdatePolicy.IMMEDIATE_WITHOUT_PRORATION -> BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION
                    PLYPlanUpdatePolicy.IMMEDIATE_AND_CHARGE_PRORATED_PRICE -> BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE
                    PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION, null -> BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION
                    PLYPlanUpdatePolicy.DEFERRED -> BillingFlowParams.ProrationMode.DEFERRED
                    PLYPlanUpdatePolicy.IMMEDIATE_AND_CHARGE_FULL_PRICE -> BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_FULL_PRICE
                }
                updateParams.setReplaceProrationMode(prorationMode)

                billingFlowParamsBuilder.setSubscriptionUpdateParams(updateParams.build())
            }
        }

        // If the client has dropped its connection, the flow is retried after a reconnect attempt
        // rather than failing at once.
        RetryPolicies.taskExecutionRetryPolicy(billingClient, this, this) {
            billingClient.launchBillingFlow(purchaseParams.activity, billingFlowParamsBuilder.build())
        }

    }

    /**
     * A singleton, so retryCounter is shared by every repository in the process.
     */
    object RetryPolicies {
        internal const val maxRetry = 5
        /**
         * Starts at 1 and is put back to 1 only by resetConnectionRetryPolicyCounter, which a
         * successful setup calls.
         */
        internal var retryCounter: AtomicInteger = AtomicInteger(1)
        internal const val baseDelayMillis = 500
        private const val taskDelay = 2000L

        fun resetConnectionRetryPolicyCounter() {
            retryCounter.set(1)
        }

        /**
         * Each call uses its own scope, outside the repository's job, so cancelling the repository
         * does not stop a pending retry. Tracing the delays: counter 1 waits 2^1×500 = 1000 ms,
         * then 2000, 4000 and 8000 ms. Counter 5 fails the < 5 test, so block runs at most four
         * times between resets.
         */
        fun connectionRetryPolicy(block: () -> Unit) {
            CoroutineScope(Job() + Dispatchers.Main).launch {
                // Exponential backoff until maxRetry attempts are reached
                val counter = retryCounter.getAndIncrement()
                if (counter < maxRetry) {
                    delay(2.0.pow(counter).toLong() * baseDelayMillis)
                    block()
                }
            }
        }

        /**
         * When the client is not ready, startConnection reports to the repository's setup
         * callback. The task is then posted to the main looper after 2000 ms whether or not the
         * connection has succeeded by then. When the client is ready, the task runs at once on the
         * calling thread.
         */
        fun taskExecutionRetryPolicy(billingClient: BillingClient, listener: BillingRepository, scope: CoroutineScope, task: () -> Unit) {
            if (!billingClient.isReady) {
                billingClient.startConnection(listener)
                Handler(Looper.getMainLooper()).postDelayed(
                    { task() },
                    taskDelay,
                )
            } else {
                task()
            }
        }
    }

    /**
     * Play calls this after launchBillingFlow. It maps the response code to a State, and any
     * response code not listed leaves the state unchanged.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // When the running mode forbids validation, the result is dropped without any state
        // change.
        if (!Fenteno.runningMode.checkCanValidateTransaction()) {
            PLYLogger.d("Purchase ignored from Google Play Store because Fenteno cannot validate transaction")
            return
        }

        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                // An OK result with a null or empty list is published as PurchaseDeferred instead
                // of a purchase.
                if (!purchases.isNullOrEmpty()) {
                    processPurchases(purchases)
                } else {
                    mutableState.value = State.PurchaseDeferred()
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                mutableState.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.ERROR -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                mutableState.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
            // The detailed configuration hint only goes to the log. The state carries a localized
            // string resource in place of Play's debug message.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                val message = String.format("[GooglePlay] %s %s %s",
                    "Your app's configuration may be incorrect. Review in the Google PlayConsole. ",
                    "Possible causes of this error include: APK is not signed with ",
                    "release key; SKU productId mismatch or users subscriptions not able to change due to waiting plan migration.")

                PLYLogger.e(message)

                mutableState.value = State.Error(billingResult.responseCode, PLYManager.context.plyString(R.string.ply_in_app_client_invalid_error))
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // item already owned
                mutableState.value = State.AlreadyPurchased
                PLYLogger.d("[GooglePlay] Product already bought")
            }
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                mutableState.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                mutableState.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                PLYLogger.e("[GooglePlay] Purchase error : ${billingResult.responseCode} ${billingResult.debugMessage}")
                mutableState.value = State.Error(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * The listener is notified once and then cleared, so a later setup reaches a listener only if
     * connect() is called again with one. No reconnection is attempted here.
     */
    override fun onBillingServiceDisconnected() {
        mutableState.value = State.Disconnected
        listener?.onDisconnected()
        listener = null
        PLYLogger.d("[GooglePlay] Store is disconnected")
    }

    /** callbacks for [BillingClientStateListener] **/
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Only OK publishes Setup and resets the connection retry counter. BILLING_UNAVAILABLE
        // publishes NotAvailable, emits an event and notifies the listener. The other listed codes
        // are logged only, so the state keeps its previous value.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                PLYLogger.e("[GooglePlay] Billing is not available on this device. ${billingResult.debugMessage}")
                mutableState.value = State.NotAvailable
                val error = IllegalStateException(billingResult.debugMessage)
                PLYEventManager.newEvent(PLYEvent.InAppNotAvailable(error))
                listener?.onBillingNotAvailable(PLYError.InvalidStoreVersion(billingResult.debugMessage))
            }

            BillingClient.BillingResponseCode.OK -> {
                // The BillingClient is ready.
                PLYLogger.d("[GooglePlay] Store is connected")
                mutableState.value = State.Setup
                listener?.onSetup()
                RetryPolicies.resetConnectionRetryPolicyCounter()
            }

            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                PLYLogger.e("[GooglePlay] Billing setup has failed with code: ${billingResult.responseCode} with message ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Registers this instance for purchase updates. enablePendingPurchases lets Play deliver
     * PENDING purchases, which processPurchases maps to PLYPurchaseState.PENDING.
     */
    private fun instantiateBillingClient(): BillingClient {
        return BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()
    }

    /**
     * activity hosts the purchase sheet. offer supplies the offer token. previousPurchase and
     * previousPurchaseToken must both be set to turn the purchase into a plan change. A null
     * prorationMode means time proration.
     */
    data class PurchaseParameters(
        val activity: Activity,
        val offer: ProductDetails.SubscriptionOfferDetails? = null,
        val productDetails: ProductDetails,
        val previousPurchase: Purchase? = null,
        val previousPurchaseToken: String? = null,
        val prorationMode: PLYPlanUpdatePolicy? = null,
    )

    /**
     * Each purchase replaces the state in turn. With two purchases in one callback, a collector
     * that is not running yet observes only the second ValidatePurchase. The receipt takes the
     * first product id of the purchase, a price of 0.0 and the purchase quantity.
     */
    private fun processPurchases(purchases: List<Purchase>, isRestoration: Boolean = false) {
        purchases.forEach { purchase: Purchase ->
            val purchaseState = when (purchase.purchaseState) {
                // UNSPECIFIED_STATE and any unrecognized value both become UNKNOWN.
                Purchase.PurchaseState.PURCHASED -> PLYPurchaseState.PURCHASED
                Purchase.PurchaseState.PENDING -> PLYPurchaseState.PENDING
                Purchase.PurchaseState.UNSPECIFIED_STATE -> PLYPurchaseState.UNKNOWN
                else -> PLYPurchaseState.UNKNOWN
            }
            mutableState.value = State.ValidatePurchase(
                PLYPurchaseReceipt(
                    productId = purchase.products.first(),
                    purchaseToken = purchase.purchaseToken,
                    pricingInfo = PricingInfo(0.0, quantity = purchase.quantity),
                    state = purchaseState,
                ),
                isRestoration,
            )
        }
    }

    /**
     * Returns the job so the caller can wait for or cancel the restore. A non-empty result goes to
     * restoreProducts on Main, and an empty one publishes RestorationNoProducts there.
     */
    fun restore(triedToPurchaseProductId: String?, isSilent: Boolean): Job {
        return launch(Dispatchers.IO) {
            PLYLogger.d("Restoring purchases")
            var purchases: List<Purchase>? = null
            try {
                purchases = queryPurchasesAsync()
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    restoreFailure(isSilent, exception)
                }
                PLYEventManager.newEvent(PLYEvent.RestoreFailed(PLYError.RestorationFailedWithError(exception), null))
            }

            if (!purchases.isNullOrEmpty()) {
                PLYLogger.d("[GooglePlay] Products purchased found: ${purchases.joinToString("," ) { restorePurchaseToString(it) }}")
                withContext(Dispatchers.Main) {
                    restoreProducts(purchases, isSilent, triedToPurchaseProductId)
                }
            } else {
                withContext(Dispatchers.Main) {
                    restoreEmpty(isSilent)
                }
            }

        }
    }

    /**
     * Unlike restore, this never changes the state. An exception reaches the callback on the IO
     * thread, and an empty purchase list ends the job silently.
     */
    fun synchronizePurchases(auto: Boolean, callback: ((PLYError) -> Unit)?): Job {
        return launch(Dispatchers.IO) {
            PLYLogger.d("Synchronize purchases")
            var purchases: List<Purchase>? = null
            try {
                purchases = queryPurchasesAsync()
            } catch (exception: Exception) {
                callback?.invoke(PLYError.RestorationFailedWithError(exception))
            }

            if (!purchases.isNullOrEmpty()) {
                PLYLogger.d("[GooglePlay] Products purchased found: ${purchases.joinToString("," ) { synchronizePurchaseToString(it) }}")

                withContext(Dispatchers.Main) {
                    synchronizeProducts(purchases, auto)
                }
            }
        }
    }

    /**
     * Subscriptions are queried only when the feature is supported, while in-app purchases are
     * always queried. Subscription purchases come first: 1 subscription and 2 in-app purchases
     * give a list of 3, starting with the subscription. Any exception is logged and turned into an
     * empty list, so callers see a failure the same way as having no purchases.
     */
    suspend fun queryPurchasesAsync(): List<Purchase> {
        return try {
            val subsResult = if (isSubscriptionSupported()) {
                val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                billingClient.queryPurchasesAsync(params.build())
            } else null
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
            val inAppResult = billingClient.queryPurchasesAsync(params.build())
            val purchasesList = subsResult?.purchasesList?.toMutableList() ?: mutableListOf()
            if (inAppResult.purchasesList.isNotEmpty()) purchasesList.addAll(inAppResult.purchasesList)
            purchasesList
        } catch (exception: Exception) {
            PLYLogger.e("[GooglePlay] Unable to fetch purchases", exception)
            emptyList()
        }
    }

    /**
     * Builds one product entry per id, all with the same product type. A non-OK response throws
     * IllegalAccessException with the message "code - debugMessage". A null details list comes
     * back as an empty list.
     */
    @Throws(IllegalAccessException::class)
    suspend fun queryProductsDetails(productType: String, skuList: List<String>): List<ProductDetails> {
        val products = skuList.map {
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(it)
                .setProductType(productType)
                .build()
        }
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build()

        val result = withContext(Dispatchers.IO) {
            billingClient.queryProductDetails(params)
        }
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            PLYLogger.d("[GooglePlay] Fetch products failed with response: ${result.billingResult.responseCode}")
            throw IllegalAccessException("${result.billingResult.responseCode} - ${result.billingResult.debugMessage}")
        }
        PLYLogger.d("[GooglePlay] Products found: ${result.productDetailsList?.joinToString("," ) { productDetailsToString(it) }}")

        return result.productDetailsList ?: listOf()
    }

    /**
     * A non-OK response throws IllegalStateException with the message "code - debugMessage". A
     * null record list comes back as empty.
     */
    suspend fun getHistory(productType: String): List<PurchaseHistoryRecord> {
        val result = withContext(Dispatchers.IO) {
            val params = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build()
            billingClient.queryPurchaseHistory(params)
        }

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            throw IllegalStateException("${result.billingResult.responseCode} - ${result.billingResult.debugMessage}")
        }

        return result.purchaseHistoryRecordList ?: listOf()
    }

    /**
     * Resumes with true only for an OK response and with false for any other code. If Play does
     * not answer within 5000 ms, withTimeout throws TimeoutCancellationException, and a later
     * resume on the cancelled continuation is ignored.
     */
    suspend fun consume(purchaseToken: String): Boolean {
        return withTimeout(5000L) {
            suspendCancellableCoroutine { continuation ->
                billingClient.consumeAsync(
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build(),
                ) { billingResult, _ ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        continuation.resume(true)
                    } else {
                        continuation.resume(false)
                    }
                }
            }
        }
    }

    /**
     * Check if Billing Library supports subscriptions
     */
    private fun isSubscriptionSupported(): Boolean {
        // Besides answering the question, an unsupported result publishes State.Error with that
        // code. This can happen in the middle of a restore or sync.
        val subResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (subResult.responseCode != BillingClient.BillingResponseCode.OK) {
            PLYLogger.w("[GooglePlay] Subscription is not supported by user : ${subResult.responseCode}")
            mutableState.value = State.Error(subResult.responseCode)
        }

        return (subResult.responseCode == BillingClient.BillingResponseCode.OK)
    }

    /**
     * Returns false before connect() has created a client, so callers can probe without triggering
     * the lateinit exception.
     */
    fun isReady(): Boolean {
        return if (::billingClient.isInitialized) {
            billingClient.isReady
        } else {
            false
        }
    }

    private fun restoreFailure(isSilent: Boolean, exception: Exception) {
        PLYLogger.e("[GooglePlay] Restoration failed", exception)
        mutableState.value = State.RestorationFailed(PLYError.RestorationFailedWithError(exception), isSilent)
    }

    private fun restoreEmpty(isSilent: Boolean) {
        PLYLogger.d("[GooglePlay] No purchase to restore")
        mutableState.value = State.RestorationNoProducts(isSilent)
    }

    /**
     * Each purchase goes to validation as a restoration; when a purchase of the product the user
     * tried to buy is among them, only that one is restored.
     */
    private fun restoreProducts(purchases: List<Purchase>, isSilent: Boolean, triedToPurchaseProductId: String?) {
        // Stored before any ValidatePurchase state is published, so it is already set when those
        // restoration states are emitted.
        PLYStoreManager.restoreIsSilent = isSilent
        // Tracing the filter: with purchases A and B and a tried id matching B, only B is
        // restored. With an id matching neither, or a null id, both A and B are restored.
        val tried = purchases.filter { triedToPurchaseProductId != null && it.products.contains(triedToPurchaseProductId) }
        processPurchases(tried.ifEmpty { purchases }, isRestoration = true)
    }

    /** Sends the purchases to the backend without changing the state; [auto] limits it to tokens waiting for validation. */
    private fun synchronizeProducts(purchases: List<Purchase>, auto: Boolean) {
        // In auto mode, only purchases whose token is in the stored pending tokens are sent. For
        // example, purchases with tokens t1 and t2 and pending tokens {t2} send only t2.
        val pending = PLYManager.storage.pendingTokens
        val toSend = if (auto) purchases.filter { it.purchaseToken in pending } else purchases
        // Runs on Main under the repository job. PENDING purchases are sent as PENDING, and every
        // other state, including unspecified, is sent as PURCHASED.
        launch {
            PLYStoreManager.synchronize(toSend.map {
                PLYPurchaseReceipt(productId = it.products.first(), purchaseToken = it.purchaseToken, pricingInfo = PricingInfo(0.0, quantity = it.quantity), state = if (it.purchaseState == Purchase.PurchaseState.PENDING) PLYPurchaseState.PENDING else PLYPurchaseState.PURCHASED)
            })
        }
    }

    /**
     * Log text listing the product ids, the numeric purchase state and the order id.
     */
    private fun restorePurchaseToString(purchase: Purchase): String =
        "${purchase.products} (state ${purchase.purchaseState}, order ${purchase.orderId})"

    private fun synchronizePurchaseToString(purchase: Purchase): String = restorePurchaseToString(purchase)

    /**
     * Log text. A null offer list, such as for in-app products, prints as 0 offers.
     */
    private fun productDetailsToString(details: ProductDetails): String =
        "${details.productId} (${details.productType}, ${details.subscriptionOfferDetails?.size ?: 0} offers)"
}
