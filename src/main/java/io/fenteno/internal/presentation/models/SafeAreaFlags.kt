/*
 * Bit flags for top and bottom safe areas, where both is their union.
 */
package io.fenteno.internal.presentation.models

/** 0b0000_0000 */
internal const val SAFE_AREA_NONE = 0
/** 0b0000_0001 */
internal const val SAFE_AREA_TOP = 1 shl 0
/** 0b0000_0010 */
internal const val SAFE_AREA_BOTTOM = 1 shl 1
/** 0b0000_0011 */
internal const val SAFE_AREA_BOTH = SAFE_AREA_TOP or SAFE_AREA_BOTTOM

/**
 * True when every bit of flag is set in the receiver, so SAFE_AREA_BOTH (3 and 1 = 1) contains
 * SAFE_AREA_TOP, and any value contains SAFE_AREA_NONE.
 */
internal infix fun @receiver:SafeArea Int.contains(@SafeArea flag: Int) = (this and flag) == flag
