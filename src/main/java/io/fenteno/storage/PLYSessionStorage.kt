package io.fenteno.storage

import io.fenteno.common.fentenoScope
import io.fenteno.internal.util.getCurrentDate
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.internal.saveWhenReady
import io.fenteno.storage.userData.PLYEventFacts
import kotlinx.serialization.Serializable

/** What [PLYSessionStorage] keeps in `filesDir/fenteno/session.json`. */
@Serializable
internal data class PLYSessionData(
    val numberOfAppSessions: Int = 0,
    val lastAppSessionAt: String? = null,
    val currentAppSessionAt: String? = null,
)

/**
 * Session facts: the session count and dates (kept on disk), the subscription facts and the facts
 * of the last event of each name (kept in memory). Privacy revocation drops the restricted ones.
 */
internal class PLYSessionStorage {
    @Volatile
    private var data = PLYSessionData()

    private val file by lazy {
        JsonFileStorage("session.json", StorageJson.json, PLYSessionData.serializer(), fentenoScope)
    }

    @Volatile
    internal var activeSubscriptionFacts: SubscriptionSessionFacts? = null

    @Volatile
    internal var expiredSubscriptionFacts: SubscriptionSessionFacts? = null

    /** Facts of the last event sent under each name. */
    internal val eventFacts = java.util.concurrent.ConcurrentHashMap<String, PLYEventFacts>()

    val numberOfAppSessions: Int get() = data.numberOfAppSessions
    val lastAppSessionAt: String? get() = data.lastAppSessionAt
    val currentAppSessionAt: String? get() = data.currentAppSessionAt

    internal suspend fun load() {
        file.load(createIfMissing = true)?.let { data = it }
    }

    /** Counts a new app session: the current session date becomes the last one. */
    internal fun newSession() = change {
        it.copy(numberOfAppSessions = it.numberOfAppSessions + 1, lastAppSessionAt = it.currentAppSessionAt, currentAppSessionAt = getCurrentDate())
    }

    /** Drops the facts derived from purchases, so they are rebuilt from the next answer. */
    internal fun clear() {
        activeSubscriptionFacts = null
        expiredSubscriptionFacts = null
    }

    internal fun clearForPrivacy(attributes: Collection<BuiltInAttribute>) {
        if (BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT in attributes) change { it.copy(currentAppSessionAt = null) }
        if (BuiltInAttribute.Consent.LAST_APP_SESSION_AT in attributes) change { it.copy(lastAppSessionAt = null) }
        if (BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD in attributes) activeSubscriptionFacts = null
        if (BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN in attributes) expiredSubscriptionFacts = null
        if (BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED in attributes) eventFacts.clear()
    }

    private fun change(block: (PLYSessionData) -> PLYSessionData) {
        synchronized(this) { data = block(data) }
        file.saveWhenReady { data }
    }
}
