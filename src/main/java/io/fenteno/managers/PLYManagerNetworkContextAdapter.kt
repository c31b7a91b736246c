/*
 * Gives NetworkContextPort the current language, session, store and presentation-handler facts by
 * reading several singletons on each access. Store types are mapped to StoreKind, and intercepted
 * action classes are turned into a stable list of names.
 */
package io.fenteno.managers

import io.fenteno.ext.StoreType
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Locale

/**
 * [NetworkContextPort] backed by [PLYManager], [PLYSessionManager],
 * [PLYStoreManager] and [PLYPresentationViewController] singletons.
 */
internal object PLYManagerNetworkContextAdapter : NetworkContextPort {
    override val language: Locale
        get() = PLYManager.language

    override val sessionId: String?
        get() = PLYSessionManager.sessionId?.toString()

    /**
     * Any other store type, including null, gives null.
     */
    override val storeKind: StoreKind?
        get() = when (PLYStoreManager.getStoreType()) {
            StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
            StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
            StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
            else -> null
        }

    /**
     * Uses the enum constant's name, so it is non-null for every known store type, even one that
     * storeKind maps to null.
     */
    override val storeName: String?
        get() = PLYStoreManager.getStoreType()?.name

    override val hasDefaultCallbackDismissHandler: Boolean
        get() = PLYPresentationViewController.getDefaultCallbackDismissHandler() != null

    /**
     * Classes without a simpleName are dropped. Locale.ROOT keeps uppercasing independent of the
     * device locale, and sorting makes the order stable, for example [Purchase, Close] becomes
     * ["CLOSE", "PURCHASE"].
     */
    override val interceptedActionNames: List<String>
        get() = PLYPresentationViewController.interceptedActions()
            .mapNotNull { it.simpleName?.uppercase(Locale.ROOT) }
            .let { if (it.size > 1) it.sorted() else it }

    /**
     * This is the same singleton instance that the storage adapter exposes.
     */
    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter
}
