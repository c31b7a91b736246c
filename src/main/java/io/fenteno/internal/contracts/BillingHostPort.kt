package io.fenteno.internal.contracts

import android.content.Context
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

/**
 * Narrow view onto the consumer-facing data the billing layer needs to
 * perform a purchase: the product catalog, user identity, the
 * `Context`, the init flag, the plan update policies and the pending
 * purchase tokens.
 *
 * Keeping it as a flat interface keeps the surface between the billing
 * layer and its host auditable.
 */
internal interface BillingHostPort {
    /**
     * Product catalog the purchase is looked up in; it may be empty.
     */
    val products: List<PLYProduct>
    /**
     * Nullable counterpart of requireContext(), for callers that can cope without a context.
     */
    val safeContext: Context?
    val vendorUserId: String?
    val isInitialized: Boolean

    /**
     * Three separate policies, one per kind of plan change, so each can be set independently.
     */
    val policyUpgrade: PLYPlanUpdatePolicy
    val policyDowngrade: PLYPlanUpdatePolicy
    val policyEqgrade: PLYPlanUpdatePolicy

    /** Purchase tokens saved for a later re-validation pass. */
    val pendingTokens: List<String>

    /**
     * Returns the active [Context] for callers that have no meaningful
     * fallback.
     */
    fun requireContext(): Context

    /**
     * Persist a purchase token for a deferred re-validation pass.
     */
    fun savePendingToken(token: String)

    /**
     * Suspending network call to refresh the user's subscriptions.
     *
     * Returns the freshly fetched subscriptions, or throws
     * [PLYError.Network] on transport failure.
     */
    @Throws(PLYError.Network::class)
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData>
}
