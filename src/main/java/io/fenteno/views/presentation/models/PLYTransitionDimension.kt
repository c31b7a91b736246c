/*
 * A transition size in pixels or as a fraction of available space, which toPixels converts to
 * clamped whole pixels.
 */
package io.fenteno.views.presentation.models

import android.os.Parcelable
import io.fenteno.views.px
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

@Parcelize
@Serializable
data class PLYTransitionDimension(
    val type: PLYDimensionType = PLYDimensionType.PERCENTAGE,
    val value: Float = 0f,
) : Parcelable {
    internal fun toPixels(availablePx: Int, maxPx: Int): Int {
        val raw = when (type) {
            PLYDimensionType.PIXEL -> value.px.roundToInt()
            // The value is used directly as a fraction, so 0.5 of 2000 gives 1000.
            PLYDimensionType.PERCENTAGE -> (availablePx * value).roundToInt()
        }
        // Clamps into 0..maxPx, so 1000 with maxPx 800 gives 800.
        return raw.coerceAtMost(maxPx).coerceAtLeast(0)
    }
}
