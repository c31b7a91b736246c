/*
 * Holds one action parsed from JSON, with snake_case keys mapped by SerialName, and lets it travel
 * through Android Parcels. writeToParcel writes the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order. Each nullable enum or nested object
 * is preceded by an int flag, 0 for null and 1 for present, so the reader knows whether a payload
 * follows. Adding or reordering a field means changing both methods the same way.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so JSON without a key still decodes.
 */
@Serializable
public data class Action(
    val type: ActionType? = null,
    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,
    @SerialName("promo_offer_vendor_id")
    val offerVendorId: String? = null,
    @SerialName("presentation_vendor_id")
    val presentationVendorId: String? = null,
    @SerialName("placement_vendor_id")
    val placementVendorId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val select: SelectOption? = null,
    @SerialName("action_id")
    val actionId: String? = null,
    val conditional: Boolean = false,
    val transition: PLYTransition? = null,
    @SerialName("provider")
    val webCheckoutProvider: String? = null,
    @SerialName("query_parameter")
    val webCheckoutQueryParameter: String? = null,
) : Parcelable {

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<Action> = object : Parcelable.Creator<Action> {
            override fun createFromParcel(parcel: Parcel): Action {
                return Action(
                    if (parcel.readInt() == 0) null else ActionType.valueOf(parcel.readString()!!),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else SelectOption.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    if (parcel.readInt() == 0) null else PLYTransition.CREATOR.createFromParcel(parcel),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Action?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Returning 0 declares that no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(type.name)
        }
        dest.writeString(planVendorId)
        dest.writeString(offerVendorId)
        dest.writeString(presentationVendorId)
        dest.writeString(placementVendorId)
        dest.writeString(title)
        dest.writeString(url)
        if (select == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            select.writeToParcel(dest, flags)
        }
        dest.writeString(actionId)
        // The Boolean is stored as 1 or 0, and the reader treats any nonzero value as true.
        dest.writeInt(if (conditional) 1 else 0)
        if (transition == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            transition.writeToParcel(dest, flags)
        }
        // These two strings are written last, so they must also stay last in createFromParcel.
        dest.writeString(webCheckoutProvider)
        dest.writeString(webCheckoutQueryParameter)
    }
}
