package io.fenteno.managers

import android.app.Activity
import android.content.Context
import coil.ImageLoader
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.common.fentenoScope
import io.fenteno.ext.DistributionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.google.BillingRepository
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.toExpiredSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiClient
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.PLYStorageMigrationHelper
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.toActiveSessionFacts
import io.fenteno.storage.toExpiredSessionFacts
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * The SDK core: the application context, the storage, the backend configuration and products,
 * the backend client, billing, purchase and restore.
 */
internal object PLYManager {

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var configured = false

    /** Google Play billing; only connected when the running mode validates transactions. */
    @Volatile
    var billing: BillingRepository? = null
        private set

    /** Why billing is unavailable, as Google Play reported it. */
    @Volatile
    private var billingError: PLYError? = null

    /** A synchronization asked before billing was ready; run once it is set up. */
    @Volatile
    private var synchronizeOnSetup = false

    val storage = PLYStorage()

    val configuration: PLYConfiguration get() = storage.configuration

    val products: List<PLYProduct> get() = storage.products

    val language: Locale get() = Locale.getDefault()

    @Volatile
    private var api: Pair<String, PLYApiRepository>? = null

    @Volatile
    private var checkout: Pair<PLYApiRepository, WebCheckoutManager>? = null

    /** The backend client for the base URL setting ([PLYApiClient.baseUrl]); built again when it changes. */
    val apiService: PLYApiRepository
        get() = PLYApiClient.baseUrl.let { url ->
            api?.takeIf { it.first == url }?.second ?: PLYApiClient.create(url).also { api = url to it }
        }

    val webCheckoutManager: WebCheckoutManager
        get() = apiService.let { service ->
            checkout?.takeIf { it.first === service }?.second ?: WebCheckoutManager(service).also { checkout = service to it }
        }

    val privacyManager: PLYPrivacyManager by lazy { PLYPrivacyManager(PLYUserDataStorage) }

    val coilImageLoader: ImageLoader by lazy { ImageLoader(requireContext()) }

    // ---- context ----

    fun setContext(context: Context) {
        appContext = context.applicationContext ?: context
        PortHolder.context = appContext
    }

    fun getSafeContext(): Context? = appContext

    @get:JvmName("safeContextOrNull")
    val safeContext: Context? get() = appContext

    fun requireContext(): Context = appContext ?: throw PLYError.Configuration

    val context: Context get() = requireContext()

    // ---- state ----

    /** True once a context is set: storage files can be reached. */
    @get:JvmName("initialized")
    val isInitialized: Boolean get() = appContext != null

    fun isInitialized(): Boolean = isInitialized

    /** True once the backend configuration was fetched. */
    @get:JvmName("configured")
    val isConfigured: Boolean get() = configured

    /** Whether the SDK can work, and if not, what is missing. */
    fun isConfigured(): Pair<Boolean, String?> = when {
        appContext == null -> false to "context"
        Fenteno.apiKey.isNullOrBlank() -> false to "API key"
        !configured -> false to "configuration"
        else -> true to null
    }

    // ---- start ----

    /**
     * Start, in order: ports, storage hooks, migration of old files, privacy choices and stored
     * data, the session, the configuration and products from the backend, then billing when the
     * running mode validates transactions. Throws the first failure as a [PLYError].
     */
    suspend fun start(userId: String?) {
        val context = requireContext()
        PortHolder.loggerPort = PLYManagerLoggerPortAdapter
        PortHolder.storageDependencies = PLYManagerStorageDependenciesAdapter
        PortHolder.networkConfiguration = PLYManagerNetworkContextAdapter
        StorageComponents.sharedStorageProvider = { storage }
        StorageComponents.sessionStorageProvider = { PLYSessionManager.storage }
        StorageComponents.planResolver = { id -> PLYProductsManager.allProducts(false).flatMap { it.plans }.firstOrNull { it.id == id || it.vendorId == id } }
        StorageComponents.subscriptionsReshaper = { subscriptions ->
            StorageComponents.sessionStorageProvider?.invoke()?.apply {
                activeSubscriptionFacts = subscriptions.activeSubscriptions.toActiveSessionFacts()
                expiredSubscriptionFacts = subscriptions.expiredSubscriptions.toExpiredSessionFacts()
            }
        }

        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)
        withContext(Dispatchers.IO) { privacyManager.load() }
        storage.load()
        userId?.let { storage.vendorUserId = it }
        PLYUserDataStorage.load()
        PLYSessionManager.start()

        fetchConfiguration()
        PLYProductsManager.allProducts(fetch = true)
        PLYUserSubscriptionsStorage.load()

        if (Fenteno.runningMode.checkCanValidateTransaction()) connectBilling(context)
    }

    /** Fetches the configuration again; false (logged) when it fails. */
    suspend fun configure(): Boolean = try {
        fetchConfiguration()
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        PLYLogger.e("Fetching the configuration failed: ${e.message}", e)
        false
    }

    private suspend fun fetchConfiguration() {
        storage.configuration = network { apiService.getConfiguration() }.bodyOrThrow()
        configured = true
    }

    private suspend fun connectBilling(context: Context) = withContext(Dispatchers.Main) {
        val repository = billing ?: BillingRepository(context).also { billing = it }
        PLYStoreManager.observe(repository)
        repository.connect(object : BillingRepository.BillingListener {
            override fun onSetup() {
                billingError = null
                // An asked synchronization sends every purchase; otherwise only the tokens saved
                // when a validation failed are sent again.
                if (synchronizeOnSetup || storage.pendingTokens.isNotEmpty()) {
                    repository.synchronizePurchases(!synchronizeOnSetup, null)
                }
                synchronizeOnSetup = false
                fentenoScope.launch(Dispatchers.Main) { loadStoreProducts(repository) }
            }

            override fun onDisconnected() {
                BillingRepository.RetryPolicies.connectionRetryPolicy { repository.connect(this) }
            }

            override fun onBillingNotAvailable(error: PLYError) {
                billingError = error
            }
        })
    }

    /** Attaches Google Play's product details to the plans (their prices, the TV screen's plan list). */
    private suspend fun loadStoreProducts(repository: BillingRepository) {
        products.flatMap { it.plans }.groupBy {
            if (it.type == DistributionType.RENEWING_SUBSCRIPTION) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        }.forEach { (type, plans) ->
            val ids = plans.mapNotNull { it.storeProductId?.substringBefore(":") }.distinct()
            val details = runCatching { repository.queryProductsDetails(type, ids) }.getOrDefault(emptyList())
            plans.forEach { plan -> plan.storeProduct = details.firstOrNull { it.productId == plan.storeProductId?.substringBefore(":") } }
        }
    }

    // ---- network ----

    /**
     * Runs a backend call off the main thread. A transport failure is thrown as [PLYError.Network];
     * an answer with an error status is returned for the caller to read.
     */
    @Throws(PLYError.Network::class)
    suspend fun <T> network(call: suspend () -> Response<T>): Response<T> = try {
        withContext(Dispatchers.IO) { call() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: PLYError) {
        throw e
    } catch (e: Exception) {
        throw PLYError.Network(-1, e.message)
    }

    /** The body of a successful answer, or a [PLYError.Network] with the backend's message. */
    suspend fun <T> Response<T>.bodyOrThrow(): T {
        val body = body()
        if (isSuccessful && body != null) return body
        val message = withContext(Dispatchers.IO) { runCatching { errorBody()?.string() }.getOrNull() }
        throw PLYError.Network(code(), PLYApiErrorResponse.parseError(message)?.format() ?: message)
    }

    // ---- subscriptions ----

    @Throws(PLYError.Network::class)
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> {
        val purchases = network { apiService.getUserSubscriptions() }.bodyOrThrow()
        PLYUserSubscriptionsStorage.setActiveSubscriptions(purchases.toSubscriptionData())
        PLYUserSubscriptionsStorage.setExpiredSubscriptions(purchases.toExpiredSubscriptionData())
        return PLYUserSubscriptionsStorage.subscriptions.activeSubscriptions
    }

    // ---- purchase and restore ----

    /**
     * Buys [plan] through Google Play. Failures before the store sheet opens end in
     * [State.PurchaseFailed]; the store's answer reaches [PLYStoreManager] through billing.
     */
    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        fentenoScope.launch(Dispatchers.Main) {
            val repository = billing
            if (repository == null || !repository.isReady()) {
                PLYLogger.e("Google Play billing is not available")
                PLYStoreManager.updateState(State.PurchaseFailed.apply {
                    setError(billingError ?: PLYError.InvalidStoreVersion("Google Play billing is not available"))
                })
                return@launch
            }
            try {
                val storeIds = plan.storeProductId?.split(":") ?: throw PLYError.StoreProductNotAvailable
                val productType = if (plan.type == DistributionType.RENEWING_SUBSCRIPTION) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
                val details = repository.queryProductsDetails(productType, listOf(storeIds[0])).firstOrNull()
                    ?: throw PLYError.StoreProductNotAvailable
                val offers = details.subscriptionOfferDetails?.filter { storeIds.size < 2 || it.basePlanId == storeIds[1] }
                val offerDetails = offers?.firstOrNull { offer?.storeOfferId != null && it.offerId == offer.storeOfferId }
                    ?: offers?.firstOrNull { it.offerId == null } ?: offers?.firstOrNull()

                // A subscription to another plan of the same product is replaced, with the policy
                // the configuration gives for this kind of change.
                val previous = if (productType == BillingClient.ProductType.SUBS) previousSubscription(repository, plan) else null
                val policy = previous?.let { (_, previousPlan) -> planChangePolicy(plan, previousPlan) }
                Fenteno.mutableDataPurchase.value = plan
                PLYSessionManager.lastPurchasedActionPresentation = PLYPresentationViewController.current?.properties?.presentation?.toPublic()
                repository.launchBillingFlow(
                    BillingRepository.PurchaseParameters(
                        activity = activity,
                        offer = offerDetails,
                        productDetails = details,
                        previousPurchase = previous?.first,
                        previousPurchaseToken = previous?.first?.purchaseToken,
                        prorationMode = policy,
                    )
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                PLYLogger.e("Purchase of ${plan.vendorId} failed: ${e.message}", e)
                PLYStoreManager.updateState(State.PurchaseFailed.apply {
                    setError(e as? PLYError ?: PLYError.StoreProductNotAvailable)
                })
            }
        }
    }

    /** The configuration's policy for changing from [previousPlan] to [plan]: up, down or same level. */
    fun planChangePolicy(plan: PLYPlan, previousPlan: PLYPlan?): PLYPlanUpdatePolicy? {
        val level = plan.level ?: 0
        val previousLevel = previousPlan?.level ?: 0
        return when {
            level > previousLevel -> configuration.policyUpgrade
            level < previousLevel -> configuration.policyDowngrade
            else -> configuration.policyEqgrade
        }
    }

    /** The store purchase of another plan of the same product group, with its plan if known. */
    private suspend fun previousSubscription(repository: BillingRepository, plan: PLYPlan): Pair<Purchase, PLYPlan?>? {
        val product = products.firstOrNull { it.plans.any { p -> p.id == plan.id } } ?: return null
        val productIds = product.plans.mapNotNull { it.storeProductId?.substringBefore(":") }
        val purchase = repository.queryPurchasesAsync().firstOrNull { purchase -> purchase.products.any { it in productIds } }
            ?: return null
        val previousPlan = product.plans.firstOrNull { it.storeProductId?.substringBefore(":") in purchase.products }
        return if (previousPlan?.id == plan.id) null else purchase to previousPlan
    }

    /**
     * Sends the store's purchases to the backend. In Observer mode billing is connected for it on
     * first use, and the synchronization runs once it is set up.
     */
    fun synchronize() {
        val repository = billing
        if (repository != null && repository.isReady()) {
            repository.synchronizePurchases(false, null)
            return
        }
        synchronizeOnSetup = true
        val context = getSafeContext() ?: return
        fentenoScope.launch { connectBilling(context) }
    }

    /** Restores Google Play purchases; a silent restore shows no alert for its result. */
    fun restorePurchases(isSilent: Boolean) {
        val repository = billing
        if (repository == null || !repository.isReady()) {
            val error = billingError ?: PLYError.InvalidStoreVersion("Google Play billing is not available")
            PLYEventManager.newEvent(PLYEvent.RestoreFailed(error, null))
            PLYStoreManager.updateState(State.RestorationFailed(error, isSilent))
            return
        }
        repository.restore(null, isSilent)
    }
}
