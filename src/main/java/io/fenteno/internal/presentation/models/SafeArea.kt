/*
 * Source-only annotation limiting an Int to one of the four listed safe-area flag values.
 */
package io.fenteno.internal.presentation.models

import androidx.annotation.IntDef

@Retention(AnnotationRetention.SOURCE)
@IntDef(value = [
    /** 0b0000_0000 */
    SAFE_AREA_NONE,
    /** 0b0000_0001 */
    SAFE_AREA_TOP,
    /** 0b0000_0010 */
    SAFE_AREA_BOTTOM,
    /** 0b0000_0011 */
    SAFE_AREA_BOTH])
annotation class SafeArea
