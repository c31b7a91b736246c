package io.fenteno.models.presentation

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.Flow
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.WriteWith

/**
 * What to fetch and how to show it: a placement or a presentation (by [presentationVendorId] or
 * [presentationId]), with display options. The callbacks live in this process only: parcelling
 * drops them.
 */
@Parcelize
data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val presentationVendorId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val requestId: String? = null,
    val flowId: String? = null,
    val flow: Flow? = null,
    val flowActionId: String? = null,
    val isConditionalFlowAction: Boolean? = null,
    val displayCloseButton: Boolean = true,
    val displayBackButton: Boolean = true,
    val backgroundColor: String? = null,
    val closeButtonColor: String? = null,
    val progressColor: String? = null,
    val displayMethod: PresentationDisplayMethod? = null,
    val displayModeOverride: String? = null,
    /** The transition type the screen is opened with, a hint for the display mode. */
    val openingTransition: String? = null,
    val previousPresentation: PLYPresentationBase.Loaded? = null,
    /** The presentation whose action asked for this one. */
    val baseController: PLYPresentationBase.Loaded? = null,
    val queryOptions: Map<String, String>? = null,
    var cachedPresentationId: String? = null,
    val onCloseRequested: @WriteWith<CloseCallbackParceler> (() -> Unit)? = null,
    val onLoaded: @WriteWith<LoadedCallbackParceler> ((Boolean) -> Unit)? = null,
) : Parcelable {

    internal object CloseCallbackParceler : Parceler<(() -> Unit)?> {
        override fun create(parcel: Parcel): (() -> Unit)? = null
        override fun (() -> Unit)?.write(parcel: Parcel, flags: Int) = Unit
    }

    internal object LoadedCallbackParceler : Parceler<((Boolean) -> Unit)?> {
        override fun create(parcel: Parcel): ((Boolean) -> Unit)? = null
        override fun ((Boolean) -> Unit)?.write(parcel: Parcel, flags: Int) = Unit
    }
}
