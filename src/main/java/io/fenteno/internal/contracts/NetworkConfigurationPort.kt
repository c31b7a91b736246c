package io.fenteno.internal.contracts

import java.util.Locale

/**
 * What the HTTP layer turns into request headers. Read on every request, so a value changed
 * after start is sent with the next call.
 */
interface NetworkConfigurationPort {
    val language: Locale
    val sessionId: String?
    val storeKind: StoreKind?
    val storeName: String?
    val hasDefaultCallbackDismissHandler: Boolean
    val interceptedActionNames: List<String>
    val privacyGates: PrivacyGates

    companion object {
        /** Used before wiring: device locale, no session or store, fail-closed privacy gates. */
        val noOp: NetworkConfigurationPort = object : NetworkConfigurationPort {
            override val language: Locale get() = Locale.getDefault()
            override val sessionId: String? = null
            override val storeKind: StoreKind? = null
            override val storeName: String? = null
            override val hasDefaultCallbackDismissHandler: Boolean = false
            override val interceptedActionNames: List<String> = emptyList()
            override val privacyGates: PrivacyGates get() = FailClosedPrivacyGates
        }
    }
}

/** The [NetworkConfigurationPort] backed by the SDK core; wired into [PortHolder.networkConfiguration] at start. */
interface NetworkContextPort : NetworkConfigurationPort
