package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import com.android.billingclient.api.ProductDetails
import io.fenteno.ext.DistributionType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A plan of a product, from backend JSON (`id`, `vendor_id`, `public_id`, `name`, `level`, `type`,
 * `is_visible`, `store_product_id`, `promo_offers`). [storeProductId] is the store's product id,
 * followed by `:basePlanId` for a subscription. Parcelled by hand (actions write it inline and read it
 * through [CREATOR]); [storeProduct] stays in memory only.
 */
@Serializable
data class PLYPlan(
    val id: String? = null,
    @SerialName("vendor_id") val vendorId: String? = null,
    @SerialName("public_id") val publicId: String? = null,
    val name: String? = null,
    val level: Int? = null,
    val type: DistributionType? = null,
    @SerialName("is_visible") val isVisible: Boolean = true,
    @SerialName("store_product_id") val storeProductId: String? = null,
    @SerialName("promo_offers") val promoOffers: List<PLYPromoOffer> = emptyList(),
) : Parcelable {

    /** The store's product details once they were queried; null when the store is unavailable. */
    @Transient
    var storeProduct: ProductDetails? = null

    fun getPromoOffer(offerId: String): PLYPromoOffer? = promoOffers.firstOrNull { it.vendorId == offerId }

    /** The store's formatted regular price (the base plan's last pricing phase for a subscription). */
    fun localizedFullPrice(): String? {
        val details = storeProduct ?: return null
        details.oneTimePurchaseOfferDetails?.let { return it.formattedPrice }
        val basePlanId = storeProductId?.substringAfter(':', "")?.takeIf { it.isNotEmpty() }
        return details.subscriptionOfferDetails
            ?.firstOrNull { it.offerId == null && (basePlanId == null || it.basePlanId == basePlanId) }
            ?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(vendorId)
        dest.writeString(publicId)
        dest.writeString(name)
        dest.writeValue(level)
        dest.writeString(type?.name)
        dest.writeInt(if (isVisible) 1 else 0)
        dest.writeString(storeProductId)
        dest.writeInt(promoOffers.size)
        promoOffers.forEach { dest.writeParcelable(it, flags) }
    }

    companion object CREATOR : Parcelable.Creator<PLYPlan> {
        override fun createFromParcel(parcel: Parcel): PLYPlan {
            val loader = PLYPlan::class.java.classLoader
            return PLYPlan(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readValue(loader) as Int?,
                parcel.readString()?.let { DistributionType.valueOf(it) },
                parcel.readInt() != 0,
                parcel.readString(),
                List(parcel.readInt()) { parcel.readParcelable<PLYPromoOffer>(loader)!! },
            )
        }

        override fun newArray(size: Int): Array<PLYPlan?> = arrayOfNulls(size)
    }
}
