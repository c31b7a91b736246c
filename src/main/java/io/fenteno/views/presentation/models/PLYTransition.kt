package io.fenteno.views.presentation.models

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.internal.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How a screen is shown: pushed full screen, as a drawer (bottom sheet) or as a modal sheet. */
@Serializable
enum class PLYTransitionType(val value: String) {
    @SerialName("push") PUSH("push"),
    @SerialName("fullscreen") FULLSCREEN("fullscreen"),
    @SerialName("drawer") DRAWER("drawer"),
    @SerialName("modal") MODAL("modal"),
}

/**
 * A display mode / transition from the backend. Parcelled by hand (fields inline, nullable ones
 * behind a 0/1 presence int) because actions write it inline and read it through [CREATOR].
 */
@Serializable
data class PLYTransition(
    val type: PLYTransitionType = PLYTransitionType.PUSH,
    val width: PLYTransitionDimension? = null,
    val height: PLYTransitionDimension? = null,
    @SerialName("height_percentage") val heightPercentage: Float? = null,
    @SerialName("background_colors") val backgroundColors: Colors? = null,
    val dismissible: Boolean = true,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeParcelable(width, flags)
        dest.writeParcelable(height, flags)
        dest.writeValue(heightPercentage)
        dest.writeParcelable(backgroundColors, flags)
        dest.writeInt(if (dismissible) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<PLYTransition> {
        override fun createFromParcel(parcel: Parcel): PLYTransition {
            val loader = PLYTransition::class.java.classLoader
            return PLYTransition(
                PLYTransitionType.valueOf(parcel.readString()!!),
                parcel.readParcelable(loader),
                parcel.readParcelable(loader),
                parcel.readValue(loader) as Float?,
                parcel.readParcelable(loader),
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<PLYTransition?> = arrayOfNulls(size)
    }
}

/**
 * The effective height dimension, preferring the `height` field, falling back to
 * `heightPercentage` as a percentage dimension.
 */
internal fun PLYTransition?.effectiveHeight(): PLYTransitionDimension? {
    // An explicit height wins even when heightPercentage is also set.
    this?.height?.let { return it }
    return this?.heightPercentage?.let { PLYTransitionDimension(type = PLYDimensionType.PERCENTAGE, value = it) }
}

internal fun PLYTransition?.effectiveWidth(): PLYTransitionDimension? {
    return this?.width
}

/**
 * The resolved height in pixels.
 * Falls back to [defaultRatio] of [screenHeightPx] when no height is set.
 */
internal fun PLYTransition?.resolveHeightPx(screenHeightPx: Int, defaultRatio: Float): Int {
    // The height is capped at the screen height. With no height, 2000px and ratio 0.5 give 1000.
    return this?.effectiveHeight()?.toPixels(screenHeightPx, screenHeightPx) ?: (screenHeightPx * defaultRatio).toInt()
}

/**
 * This transition with any unset field taken from [fallback].
 * `dismissible` always comes from [fallback].
 */
fun PLYTransition.withFallback(fallback: PLYTransition?): PLYTransition {
    // With no fallback, dismissible keeps this transition's own value.
    if (fallback == null) return this
    return copy(
        width = width ?: fallback.width,
        height = height ?: fallback.height,
        heightPercentage = heightPercentage ?: fallback.heightPercentage,
        backgroundColors = backgroundColors ?: fallback.backgroundColors,
        dismissible = fallback.dismissible,
    )
}
