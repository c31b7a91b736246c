package io.fenteno.storage.userSubscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.internal.saveWhenReady
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Holds the user's subscriptions, kept in `filesDir/fenteno/user_subscriptions_storage.json`. Each
 * change is handed to [StorageComponents.subscriptionsReshaper] (wired at start to refresh the
 * session facts) and marks the shared storage as purchased when an active subscription exists.
 */
internal object PLYUserSubscriptionsStorage {
    @Volatile
    var subscriptions = PLYUserSubscriptions()
        private set

    /** Whether the subscriptions were fetched or set since start. */
    @Volatile
    var isLoaded = false
        private set

    private val file by lazy {
        JsonFileStorage("user_subscriptions_storage.json", StorageJson.json, PLYUserSubscriptions.serializer(), fentenoScope)
    }

    /** Reads the stored subscriptions, their plans resolved again from the current products. */
    suspend fun load() {
        val stored = file.load(createIfMissing = true) ?: return
        val resolve = StorageComponents.planResolver
        suspend fun List<PLYSubscriptionData>.resolved() = map { sub ->
            sub.plan.id?.let { resolve?.invoke(it) }?.let { sub.copy(plan = it) } ?: sub
        }
        if (!isLoaded) subscriptions = PLYUserSubscriptions(stored.activeSubscriptions.resolved(), stored.expiredSubscriptions.resolved())
    }

    fun setActiveSubscriptions(list: List<PLYSubscriptionData>) = update(subscriptions.copy(activeSubscriptions = list))

    fun setExpiredSubscriptions(list: List<PLYSubscriptionData>) = update(subscriptions.copy(expiredSubscriptions = list))

    private fun update(value: PLYUserSubscriptions) {
        subscriptions = value
        isLoaded = true
        file.saveWhenReady { subscriptions }
        if (value.activeSubscriptions.isNotEmpty()) {
            StorageComponents.sharedStorageProvider?.invoke()?.takeIf { !it.hasPurchased }?.hasPurchased = true
        }
        // Started at once, so the facts follow the changes in their order.
        StorageComponents.subscriptionsReshaper?.let { reshape -> fentenoScope.launch(start = CoroutineStart.UNDISPATCHED) { reshape(value) } }
    }
}
