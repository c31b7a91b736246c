package io.fenteno.views.debug

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * All fields are nullable; presentation accepts only the loaded state.
 */
data class DebugData(
    val sdkVersion: String?,
    val userId:String?,
    val anonymousId:String?,
    val presentation: PLYPresentationBase.Loaded?,
)

/** The SDK's version (the Maven project version), shown on the debug sheet. */
internal const val SDK_VERSION = "1.0-SNAPSHOT"
