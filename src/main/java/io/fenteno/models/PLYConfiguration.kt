package io.fenteno.models

import io.fenteno.network.NetworkLimitationInterceptor
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The app's settings from the backend's configuration endpoint. Defaults stand until it is fetched;
 * the threshold default means "not loaded yet" to [NetworkLimitationInterceptor].
 */
@Serializable
internal data class PLYConfiguration(
    @SerialName("offering_max_number") val offeringMaxNumber: Int = 0,
    @SerialName("policy_upgrade") val policyUpgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION,
    @SerialName("policy_downgrade") val policyDowngrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.DEFERRED,
    @SerialName("policy_eqgrade") val policyEqgrade: PLYPlanUpdatePolicy = PLYPlanUpdatePolicy.IMMEDIATE_WITH_TIME_PRORATION,
    /** Milliseconds within which a repeat of the same restricted call is refused. */
    @SerialName("request_limitation_threshold") val requestLimitationThreshold: Double = NetworkLimitationInterceptor.DEFAULT_REQUEST_THRESHOLD,
    /** Seconds between two web checkout receipt checks. */
    @SerialName("web_checkout_receipt_status_polling_frequency") val webCheckoutReceiptStatusPollingFrequency: Int = 5,
    /** Number of web checkout receipt checks before giving up. */
    @SerialName("web_checkout_receipt_validation_timeout") val webCheckoutReceiptValidationTimeout: Int = 60
)
