package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A promotional offer of a plan, from backend JSON (`public_id`, `vendor_id`, `store_offer_id`). */
@Serializable
@Parcelize
data class PLYPromoOffer(
    @SerialName("public_id") val publicId: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    /** The offer id in the store (Google Play's offer id). */
    @SerialName("store_offer_id") val storeOfferId: String? = null,
) : Parcelable
