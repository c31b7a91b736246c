package io.fenteno.ext

import android.content.Context
import android.net.Uri
import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPrivacyManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.reflect.KClass

/**
 * The SDK's entry point. [Builder] records the settings, [start] brings the SDK up.
 */
object Fenteno {

    @Volatile
    var apiKey: String? = null
        private set

    /** Full validates and sends Google Play purchases; Observer leaves transactions to the app. */
    @Volatile
    @get:JvmName("currentRunningMode")
    var runningMode: PLYRunningMode = PLYRunningMode.Full
        private set

    internal var userId: String? = null
    internal var stores: List<Store> = emptyList()
    internal var themeMode: PLYThemeMode? = null

    /** An app-provided UI delegate; while none is set the SDK ends progress states itself. */
    @Volatile
    internal var uiListener: Any? = null

    /** The plan of the purchase running now, null once it ended. */
    internal val mutableDataPurchase = MutableStateFlow<PLYPlan?>(null)

    /** Every purchase, restore and web checkout state, as they happen. */
    val purchaseState: Flow<State> get() = PLYStoreManager.state

    /** The id of this install's user, kept across restarts. */
    val anonymousUserId: String get() = PLYManager.storage.anonymousUserId

    /** The user's privacy choices: the purposes they disallow, kept across restarts. */
    val privacyManager: PLYPrivacyManager get() = PLYManager.privacyManager

    fun getRunningMode(): PLYRunningMode = runningMode

    fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId.isNullOrEmpty()

    /**
     * Starts the SDK with the settings of the last [Builder.build]. Without a context
     * [onInitialized] gets [PLYError.Configuration]; any failure of the start reaches it as a
     * [PLYError] on the main thread.
     */
    fun start(onInitialized: ((PLYError) -> Unit)? = null) {
        if (PLYManager.getSafeContext() == null) {
            PLYLogger.e("Fenteno SDK cannot start: no context")
            onInitialized?.invoke(PLYError.Configuration)
            return
        }
        fentenoScope.launch {
            try {
                PLYManager.start(userId)
                PLYLogger.i("Fenteno SDK started", null, false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                PLYLogger.e("Fenteno SDK start failed: ${e.message}", e)
                withContext(Dispatchers.Main) { onInitialized?.invoke(e.toPLYError()) }
            }
        }
    }

    /** Sends the Google Play purchases to the backend (used in Observer mode after the app's own purchase). */
    fun synchronize() {
        PLYManager.synchronize()
    }

    /** The user's active subscriptions, fetched again when [invalidate] is true or none were fetched. */
    suspend fun userSubscriptions(invalidate: Boolean = false): List<PLYSubscriptionData> {
        if (!invalidate && PLYUserSubscriptionsStorage.isLoaded) return PLYUserSubscriptionsStorage.subscriptions.activeSubscriptions
        return try {
            PLYManager.getInternalUserSubscriptions()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.e("Fetching user subscriptions failed: ${e.message}", e)
            PLYUserSubscriptionsStorage.subscriptions.activeSubscriptions
        }
    }

    /** The plan with this id or vendor id, or null. */
    suspend fun plan(id: String): PLYPlan? =
        runCatching { PLYProductsManager.allProducts(false) }.getOrDefault(PLYManager.products)
            .flatMap { it.plans }.firstOrNull { it.vendorId == id || it.id == id }

    /** Closes every Fenteno screen. */
    fun closeAllScreens() {
        PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(closeReason = PLYCloseReason.PROGRAMMATIC))
        PLYPresentationViewController.selfClose(true)
    }

    /** Lets the app run the actions of type [action] itself ([callback] answers SUCCESS, FAILED or NOT_HANDLED); null removes it. */
    fun setActionInterceptor(action: KClass<out PLYPresentationAction>, callback: PLYActionInterceptorCallback?) {
        PLYPresentationViewController.setInterceptor(action, callback)
    }

    /** Gives the app's own screen (view or fragment) for each CLIENT presentation a flow shows. */
    fun setCustomScreenProvider(provider: ((PLYPresentationBase.Loaded) -> PLYCustomScreen?)?) {
        PLYFlowManager.customScreenProvider = provider
    }

    class Builder(private val context: Context) {
        private var apiKey = ""
        private var userId: String? = null
        private var stores: List<Store> = emptyList()
        private var logLevel = LogLevel.ERROR
        private var logcatEnabled = true
        private var allowDeeplink = true
        private var allowCampaigns = true
        private var automaticDeeplinkHandling = true
        private var deeplink: Uri? = null
        private var themeMode: PLYThemeMode? = null
        private var runningMode: PLYRunningMode = PLYRunningMode.Full

        fun apiKey(apiKey: String) = apply { this.apiKey = apiKey }
        fun userId(userId: String?) = apply { this.userId = userId }
        fun stores(stores: List<Store>) = apply { this.stores = stores }
        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }
        fun logcatEnabled(enabled: Boolean) = apply { this.logcatEnabled = enabled }
        fun allowDeeplink(allow: Boolean) = apply { this.allowDeeplink = allow }
        fun allowCampaigns(allow: Boolean) = apply { this.allowCampaigns = allow }
        fun automaticDeeplinkHandling(enabled: Boolean) = apply { this.automaticDeeplinkHandling = enabled }
        fun handleDeeplink(uri: Uri?) = apply { this.deeplink = uri }
        fun themeMode(mode: PLYThemeMode) = apply { this.themeMode = mode }
        fun runningMode(mode: PLYRunningMode) = apply { this.runningMode = mode }

        /**
         * Hands the settings to [Fenteno]; nothing runs until [Fenteno.start]. The deeplink and
         * campaign settings are accepted for the builder's callers; nothing in the SDK reads them.
         */
        fun build(): Fenteno {
            PLYManager.setContext(context)
            PLYLogger.logLevel = logLevel
            PLYLogger.logcatEnabled = logcatEnabled
            Fenteno.apiKey = apiKey
            Fenteno.userId = userId
            Fenteno.stores = stores
            Fenteno.themeMode = themeMode
            Fenteno.runningMode = runningMode
            return Fenteno
        }
    }
}
