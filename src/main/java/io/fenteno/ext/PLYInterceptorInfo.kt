package io.fenteno.ext

import android.app.Activity
import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Contains all the information of the [Action] about to be intercepted
 *
 * @params
 * activity is the current activity
 * contentId is the placementId or the productId associated
 * presentation is the loaded presentation
 */
data class PLYInterceptorInfo(
    val activity: Activity? = null,
    val contentId: String? = null,
    val presentation: PLYPresentationBase.Loaded? = null
)
