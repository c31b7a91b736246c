/*
 * Bottom sheet variant that defaults to a 0.6 screen-height ratio. Its factories store either a
 * loaded presentation or a request, plus an optional transition, under the argument keys the base
 * class reads.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition

class PLYFlowDrawerFragment : PLYFlowBottomSheetFragment() {

    override val defaultHeightRatio = DEFAULT_HEIGHT_RATIO
    /**
     * A null transition or an unset flag counts as dismissible; only an explicit false disables
     * swiping.
     */
    override val isDismissible: Boolean by lazy { transition?.dismissible != false }

    companion object {
        const val DEFAULT_HEIGHT_RATIO = 0.6f

        fun newInstance(presentation: PLYPresentationBase.Loaded, transition: PLYTransition? = null) = PLYFlowDrawerFragment().apply {
            arguments = bundleOf("presentation" to presentation, "transition" to transition)
        }
        fun newInstance(request: PLYPresentationRequest, transition: PLYTransition? = null) = PLYFlowDrawerFragment().apply {
            arguments = bundleOf("request" to request, "transition" to transition)
        }
    }
}
