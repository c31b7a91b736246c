/*
 * Serves BillingHostPort by reading PLYManager, its storage and its configuration. Every property
 * is a getter evaluated on each access, so callers see current state and nothing is cached here.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

/**
 * [BillingHostPort] backed by [PLYManager]'s state.
 */
internal object PLYManagerBillingHostAdapter : BillingHostPort {
    override val isInitialized: Boolean
        get() = PLYManager.isInitialized

    /**
     * May be null, while requireContext is the non-null variant. Its behaviour when no context
     * exists is decided by PLYManager.
     */
    override val safeContext: Context?
        get() = PLYManager.safeContext

    override val products: List<PLYProduct>
        get() = PLYManager.products

    override fun requireContext(): Context = PLYManager.requireContext()

    /**
     * The token goes to PLYManager.storage, which is also where pendingTokens reads from.
     */
    override fun savePendingToken(token: String) {
        PLYManager.storage.savePendingToken(token)
    }

    override val pendingTokens: List<String>
        get() = PLYManager.storage.pendingTokens

    override val vendorUserId: String?
        get() = PLYManager.storage.vendorUserId

    /**
     * Network failures surface to the caller as PLYError.Network.
     */
    @Throws(PLYError.Network::class)
    override suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> =
        PLYManager.getInternalUserSubscriptions()

    /**
     * The three policies are read from configuration on each access, so configuration changes show
     * up on later reads.
     */
    override val policyDowngrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyDowngrade

    override val policyUpgrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyUpgrade

    override val policyEqgrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyEqgrade
}
