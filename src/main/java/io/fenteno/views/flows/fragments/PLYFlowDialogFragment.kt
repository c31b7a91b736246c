package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.presentation.models.PLYTransition

/** A modal step: a tall sheet that only the screen's own actions close. */
class PLYFlowDialogFragment : PLYFlowBottomSheetFragment() {

    override val defaultHeightRatio = 0.9f

    override val isDismissible: Boolean = false

    companion object {
        fun newInstance(presentation: PLYPresentationBase.Loaded, transition: PLYTransition? = null) = PLYFlowDialogFragment().apply {
            arguments = bundleOf("presentation" to presentation, "transition" to transition)
        }
    }
}
