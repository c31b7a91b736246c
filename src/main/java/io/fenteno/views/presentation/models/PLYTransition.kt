package io.fenteno.views.presentation.models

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
