/*
 * Holds a set of selectable string options that kotlinx.serialization reads from data and that
 * Android's Parcelable lets pass between components. writeToParcel and Creator.createFromParcel
 * must use the same field order (id, min, options, then default) because a Parcel is read back
 * strictly in sequence.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SelectOption(
    val id: String? = null,
    val min: Int = 1,
    val options: List<String> = emptyList(),
    @SerialName("default")
    val default: Boolean = false
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelectOption> = Creator()
    }

    class Creator : Parcelable.Creator<SelectOption> {
        override fun createFromParcel(parcel: Parcel) =
            SelectOption(
                parcel.readString(),
                parcel.readInt(),
                parcel.createStringArrayList(),
                parcel.readInt() != 0
            )

        override fun newArray(size: Int): Array<SelectOption?> =
            arrayOfNulls(size)
    }
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(min)
        dest.writeStringList(options)
        // The flag is written as an int, 1 for true and 0 for false, and createFromParcel treats
        // any non-zero value as true.
        dest.writeInt(if (default) 1 else 0)
    }
}
