/*
 * Holds a required subscription id with an optional base plan, offer token and offer id. It can be
 * sent through a Parcel or flattened into a string map.
 */
package io.fenteno.ext.presentation

import android.os.Parcel
import android.os.Parcelable

data class PLYSubscriptionOffer(
    val subscriptionId: String,
    val basePlanId: String? = null,
    val offerToken: String? = null,
    val offerId: String? = null
) : Parcelable {

    /**
     * Field order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(subscriptionId)
        parcel.writeString(basePlanId)
        parcel.writeString(offerToken)
        parcel.writeString(offerId)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<PLYSubscriptionOffer> {
        /**
         * Reads fields in the order writeToParcel wrote them. The !! throws if a parcel holds null
         * where subscriptionId belongs.
         */
        override fun createFromParcel(parcel: Parcel): PLYSubscriptionOffer = PLYSubscriptionOffer(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString()
        )
        override fun newArray(size: Int): Array<PLYSubscriptionOffer?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which Android looks up when unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<PLYSubscriptionOffer> = Creator()
    }

    /**
     * Null optional fields stay in the map as null values instead of being dropped.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "subscriptionId" to this.subscriptionId,
            "basePlanId" to this.basePlanId,
            "offerToken" to this.offerToken,
            "offerId" to this.offerId,
        )
    }
}
