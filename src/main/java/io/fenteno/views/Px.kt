package io.fenteno.views

import android.content.res.Resources

/** Density-independent pixels to screen pixels. */
fun px(dp: Number): Float = dp.toFloat() * Resources.getSystem().displayMetrics.density

/** This many density-independent pixels, in screen pixels. */
val Float.px: Float get() = px(this)
