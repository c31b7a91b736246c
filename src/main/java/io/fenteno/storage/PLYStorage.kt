package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.internal.saveWhenReady
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import java.util.UUID
import kotlinx.serialization.Serializable

/** What [PLYStorage] keeps in `filesDir/fenteno/user_purchases.json`. */
@Serializable
internal data class PLYStorageData(
    val anonymousUserId: String? = null,
    val vendorUserId: String? = null,
    val hasPurchased: Boolean = false,
    val pendingTokens: List<String> = emptyList(),
)

/**
 * The SDK's shared state: the user ids, purchase facts and tokens waiting for validation (kept on
 * disk), plus the configuration and products fetched at start (kept in memory).
 */
internal class PLYStorage {
    private val lock = Any()

    @Volatile
    private var data = PLYStorageData()

    private val file by lazy {
        JsonFileStorage("user_purchases.json", StorageJson.json, PLYStorageData.serializer(), fentenoScope)
    }

    @Volatile
    var configuration: PLYConfiguration = PLYConfiguration()
        internal set

    @Volatile
    var products: List<PLYProduct> = emptyList()
        internal set

    /** The user's active subscriptions, as last fetched or validated. */
    val subscriptions: List<PLYSubscriptionData>
        get() = PLYUserSubscriptionsStorage.subscriptions.activeSubscriptions

    /** Created once and kept, so the user stays the same across restarts until a new install. */
    val anonymousUserId: String
        get() = data.anonymousUserId ?: synchronized(lock) {
            data.anonymousUserId ?: UUID.randomUUID().toString().also { id -> change { it.copy(anonymousUserId = id) } }
        }

    var vendorUserId: String?
        get() = data.vendorUserId
        set(value) = change { it.copy(vendorUserId = value) }

    var hasPurchased: Boolean
        get() = data.hasPurchased
        set(value) = change { it.copy(hasPurchased = value) }

    val pendingTokens: List<String>
        get() = data.pendingTokens

    fun savePendingToken(token: String) = change { it.copy(pendingTokens = (it.pendingTokens - token) + token) }

    internal fun removePendingToken(token: String) = change { it.copy(pendingTokens = it.pendingTokens - token) }

    /** Reads the file at start; values set before it win over the stored ones. */
    internal suspend fun load() {
        val stored = file.load(createIfMissing = true) ?: return
        synchronized(lock) {
            data = PLYStorageData(
                anonymousUserId = stored.anonymousUserId ?: data.anonymousUserId,
                vendorUserId = data.vendorUserId ?: stored.vendorUserId,
                hasPurchased = data.hasPurchased || stored.hasPurchased,
                pendingTokens = (stored.pendingTokens + data.pendingTokens).distinct(),
            )
        }
        file.saveWhenReady { data }
    }

    private fun change(block: (PLYStorageData) -> PLYStorageData) {
        synchronized(lock) { data = block(data) }
        file.saveWhenReady { data }
    }
}
