package io.fenteno.managers

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.storage.PLYSessionStorage
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks app sessions: a new session (id and count) at start and each time the app comes back to
 * the foreground, as seen by [ProcessLifecycleOwner].
 */
internal object PLYSessionManager : DefaultLifecycleObserver {

    val storage = PLYSessionStorage()

    @Volatile
    var sessionId: UUID? = null
        private set

    @Volatile
    var isApplicationVisible = false
        private set

    /** The presentation whose purchase or web checkout is running, for the receipt's attribution. */
    @Volatile
    var lastPurchasedActionPresentation: PLYPresentationBase.Loaded? = null

    val numberOfAppSessions: Int get() = storage.numberOfAppSessions

    private var wentToBackground = false

    suspend fun start() {
        storage.load()
        newSession()
        withContext(Dispatchers.Main) {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            isApplicationVisible = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.removeObserver(this@PLYSessionManager)
            lifecycle.addObserver(this@PLYSessionManager)
        }
    }

    private fun newSession() {
        sessionId = UUID.randomUUID()
        storage.newSession()
    }

    override fun onStart(owner: LifecycleOwner) {
        isApplicationVisible = true
        if (wentToBackground) newSession()
        wentToBackground = false
    }

    override fun onStop(owner: LifecycleOwner) {
        isApplicationVisible = false
        wentToBackground = true
    }

    fun clearLastPurchasedActionPresentation() {
        lastPurchasedActionPresentation = null
    }

    /** Drops the purchase-derived session facts after a purchase, to be rebuilt from the next answer. */
    fun clearStorage() = storage.clear()

    fun clearForPrivacy(attributes: List<BuiltInAttribute>) = storage.clearForPrivacy(attributes)
}
