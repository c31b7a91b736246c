package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan shown by a presentation, from backend JSON (`plan_vendor_id`, `store_product_id`,
 * `offer_id`): what an app needs to buy it itself in Observer mode.
 */
@Serializable
@Parcelize
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id") val planVendorId: String? = null,
    @SerialName("store_product_id") val storeProductId: String? = null,
    @SerialName("offer_id") val offerId: String? = null,
) : Parcelable
