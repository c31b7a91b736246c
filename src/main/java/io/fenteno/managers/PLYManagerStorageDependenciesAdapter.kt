/*
 * Gives storage code live access to PLYManager, session and product state through
 * StorageDependenciesPort. Each getter is re-read on every access. planIdentifiers reduces the
 * full product catalogue to the public and vendor ids of its plans and offers.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.OfferIdentifiers
import io.fenteno.internal.contracts.PlanIdentifiers
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependenciesPort

/**
 * [StorageDependenciesPort] backed by [PLYManager], [PLYSessionManager]
 * and [PLYProductsManager] singletons.
 */
internal object PLYManagerStorageDependenciesAdapter : StorageDependenciesPort {
    override val safeContext: Context?
        get() = PLYManager.safeContext

    /**
     * isInitialized and isConfigured are separate PLYManager flags; configure is the suspending
     * call that performs configuration and returns its outcome.
     */
    override fun isInitialized(): Boolean = PLYManager.isInitialized

    override val offeringMaxNumber: Int
        get() = PLYManager.configuration.offeringMaxNumber

    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override fun isConfigured(): Boolean = PLYManager.isConfigured

    override val numberOfAppSessions: Int
        get() = PLYSessionManager.numberOfAppSessions

    override suspend fun configure(): Boolean = PLYManager.configure()

    /**
     * fetch is passed on to allProducts. Example: products A (plans p1, p2) and B (plan p3) give
     * [p1, p2, p3] in that order, each with only its promo offers' public and vendor ids.
     */
    override suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers> =
        PLYProductsManager.allProducts(fetch)
            .flatMap { it.plans }
            .map { plan ->
                PlanIdentifiers(
                    publicId = plan.publicId,
                    vendorId = plan.vendorId,
                    offers = plan.promoOffers.map { offer ->
                        OfferIdentifiers(
                            publicId = offer.publicId,
                            vendorId = offer.vendorId,
                        )
                    },
                )
            }
}
