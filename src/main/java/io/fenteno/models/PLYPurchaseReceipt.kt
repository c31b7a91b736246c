package io.fenteno.models

import io.fenteno.ext.PLYPurchaseState
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Price and quantity of a store purchase, as JSON (`price`, `quantity`). */
@Serializable
data class PricingInfo(
    val price: Double = 0.0,
    val quantity: Int = 1,
)

/**
 * A store purchase sent to the backend for validation, as JSON (`product_id`, `purchase_token`,
 * `pricing_info`, `state`).
 */
@Serializable
data class PLYPurchaseReceipt(
    @SerialName("product_id") val productId: String,
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("pricing_info") val pricingInfo: PricingInfo? = null,
    val state: PLYPurchaseState = PLYPurchaseState.UNKNOWN,
)
